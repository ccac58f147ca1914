/*
 * Orders BHSortElement items by adjusted p-value, largest first, by negating the natural
 * comparison of their adjPValue fields.
 */
import java.util.Comparator;

class BHPValueComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
	UtilityFunctions.BHSortElement el1 = (UtilityFunctions.BHSortElement)o1;
	UtilityFunctions.BHSortElement el2 = (UtilityFunctions.BHSortElement)o2;
	int returnValue = el1.adjPValue.compareTo(el2.adjPValue);
	
	//Reverse the order -- largest first
	returnValue = returnValue * -1;
	
	return returnValue;
    }
}
