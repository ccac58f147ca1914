/*
 * Covers the Benjamini-Hochberg selection and the re-sorting of a pairwise results file. applyBH
 * marks elements and reorders the list it is given, and resortOutputFile rewrites the file in
 * place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Benjamini-Hochberg selection and the re-sorting of the pairwise results file.
 */
public class MdFdrCalculatorTest extends TestSupport {

    @Test
    public void applyBHSelectsUpToTheLargestPValueUnderItsRankedThreshold() {
        // Ranked by ascending p, the thresholds are rank*0.05/8: 0.001 is under 0.00625 and 0.008
        // is under 0.0125. At rank 3, 0.039 is above 0.01875, and no higher rank passes, so 2 are
        // selected.
        double[] pValues = {0.041, 0.001, 0.205, 0.039, 0.008, 0.06, 0.042, 0.074};
        List<UtilityFunctions.BHSortElement> elements = new ArrayList<UtilityFunctions.BHSortElement>();
        for (int i = 0; i < pValues.length; i++) {
            elements.add(new UtilityFunctions.BHSortElement(i + 1, pValues[i], null));
        }
        List<?> selected = UtilityFunctions.applyBH(elements, 0.05);

        assertEquals(2, selected.size());
        StringBuilder flags = new StringBuilder();
        for (UtilityFunctions.BHSortElement element : elements) {
            flags.append(element.origIdx + (element.isSelected ? "+" : "-") + " ");
        }
        // sorted largest first; only 0.008 (rank 2, under 0.0125) and 0.001 are selected
        assertEquals("3- 8- 6- 7- 1- 4- 5+ 2+ ", flags.toString());
    }

    @Test
    public void resortOutputFileOrdersTheRowsBySigProfilesAndKeepsTheHeadings() throws Exception {
        String headings = "ORIOGEN Version 4.01\nProfile Selections:\n\tA vs B\nResults:\n"
            + "Index\tInput File Index\tGene ID\tUser Desc\t1 vs 2 Significant\t1 vs 2 pValue\t"
            + "1 vs 2 FoldChange\tSig. Profiles\tRaw Mean 1\t\n";
        // The keys "(none)", "A<B" and "A>B" sort in that order because '(' < 'A' and '<' < '>'.
        // g1 and g4 share a key and keep their input order.
        File file = write(tmp.newFile("md.txt"), headings
            + "1\t1\tg1\t\ttrue\t0.0\t2.0\tA<B\t1.0\t\n"
            + "2\t2\tg2\t\tfalse\t0.5\t1.0\t(none)\t1.0\t\n"
            + "3\t3\tg3\t\ttrue\t0.0\t-2.0\tA>B\t1.0\t\n"
            + "4\t4\tg4\t\ttrue\t0.0\t2.0\tA<B\t1.0\t\n");

        assertTrue(new mdFdrCalculator().resortOutputFile(file.getPath()));

        assertEquals(headings
            + "2\t2\tg2\t\tfalse\t0.5\t1.0\t(none)\t1.0\t\n"
            + "1\t1\tg1\t\ttrue\t0.0\t2.0\tA<B\t1.0\t\n"
            + "4\t4\tg4\t\ttrue\t0.0\t2.0\tA<B\t1.0\t\n"
            + "3\t3\tg3\t\ttrue\t0.0\t-2.0\tA>B\t1.0\t\n", read(file));
    }
}
