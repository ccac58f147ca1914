/*
 * Orders BHSortElement items by ascending original index, which restores input order after sorting
 * by adjusted p-value.
 */
import java.util.Comparator;

public class OrigIndexComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
	UtilityFunctions.BHSortElement el1 = (UtilityFunctions.BHSortElement)o1;
	UtilityFunctions.BHSortElement el2 = (UtilityFunctions.BHSortElement)o2;
	return el1.origIdx.compareTo(el2.origIdx);
    }
}
