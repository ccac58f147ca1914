/**
 * Pairs two 1-based group positions for a pairwise comparison, orders pairs by first and then
 * second position, and renders them with group names. validate rejects a pair of equal positions
 * and otherwise swaps the positions so the smaller comes first. equals and hashCode both use the
 * two positions, so normalised pairs can serve as set or map keys.
 */
public class MdFdrComparisonItem 
{
    Integer timePt1;
    Integer timePt2;

    public MdFdrComparisonItem(int t1, int t2)
    {
        timePt1 = t1;
        timePt2 = t2;
    }

    public int compareTo(Object o) 
    {
        MdFdrComparisonItem item2 = (MdFdrComparisonItem) o;

        int returnValue = 0;
        
        returnValue = timePt1.compareTo(item2.timePt1);
        if (returnValue==0)
        {
            returnValue = timePt2.compareTo(item2.timePt2);
        }

        return returnValue;
    }

    @Override
    public String toString()
    {
        return String.valueOf(timePt1) + " vs " + String.valueOf(timePt2);
    }

    public String toOutputString(String[] groupNames, double foldChange)
    {
        // Group names are indexed at position minus one. A negative fold change prints the first
        // group as the larger: with names {A, B}, positions 1 and 2, and a fold change of -0.5,
        // the output is A>B.
        if (foldChange < 0) // FClog means 1 vs 2 produces negative fold change
        {
            return groupNames[timePt1-1] + ">" + groupNames[timePt2-1];
        }
        else
        {
            return groupNames[timePt1-1] + "<" + groupNames[timePt2-1];
        }      
    }

    public String toDisplayString(String[] groupNames)
    {
        return groupNames[timePt1-1] + " vs " + groupNames[timePt2-1];
    }
   
    public boolean validate()
    {
        boolean returnValue = true;
        if (timePt1.equals(timePt2))
        {
            returnValue = false;
        }
        else if (timePt1>timePt2)
        {
            Integer tmp = timePt2;
            timePt2 = timePt1;
            timePt1 = tmp;
        }
        return returnValue;
    }

    @Override
    public boolean equals(Object obj) 
    {
        boolean returnValue = false;

        MdFdrComparisonItem o2 = (MdFdrComparisonItem) obj;

        if (o2.timePt1.equals(timePt1) &&
            o2.timePt2.equals(timePt2))
        {
            returnValue = true;
        }
        
        return returnValue;
    }

    @Override
    public int hashCode() 
    {
        int hash = 3;
        hash = 79 * hash + (this.timePt1 != null ? this.timePt1.hashCode() : 0);
        hash = 79 * hash + (this.timePt2 != null ? this.timePt2.hashCode() : 0);
        return hash;
    }
    
}
