/*
 * Builds a two-row lookup file and checks what GeneLookup reports for a found gene and for a
 * missing one. Column 5 holds "symbol;name", or just the name when there is no ';'. The ontology
 * text is reduced to its outer parenthesised terms, each followed by "; ". An ID listed in a later
 * column finds its row, and a miss leaves every field empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Looking genes up in a tab-delimited lookup file.
 */
public class GeneLookupTest extends TestSupport {

    private GeneLookup lookup() throws Exception {
        // Row A2 carries the second ID B2 in its fourth column.
        File file = write(tmp.newFile("lookup.txt"),
            "ID\tAlt\tX\tY\tZ\tName\tA\tB\tC\tOntology\n"
            + "A1\t-\t-\t-\t-\tSYM1;Kinase one\t-\t-\t-\tGO (ATP binding (metal)) and (transport)\n"
            + "A2\t-\t-\tB2\t-\tPlain name\t-\t-\t-\tno parentheses here\n");
        return new GeneLookup(file.getPath());
    }

    @Test
    public void findsAGeneAndReadsItsNameSymbolAndOntology() throws Exception {
        GeneLookup lookup = lookup();
        assertTrue(lookup.lookForGene("A1"));
        assertEquals("SYM1", lookup.getSymbol());
        assertEquals("Kinase one", lookup.getName());
        // Only the outer parentheses split terms; the inner "(metal)" stays part of its term.
        assertEquals("ATP binding (metal); transport; ", lookup.getOntology());
    }

    @Test
    public void readsANameWithoutSymbolAnIdInALaterColumnAndMissesAnUnknownId() throws Exception {
        GeneLookup lookup = lookup();
        assertTrue(lookup.lookForGene("B2"));
        assertEquals("", lookup.getSymbol());
        assertEquals("Plain name", lookup.getName());
        // Text without parentheses is returned as it is.
        assertEquals("no parentheses here", lookup.getOntology());

        assertFalse(lookup.lookForGene("A9"));
        assertEquals("", lookup.getName());
        assertEquals("", lookup.getSymbol());
        assertEquals("", lookup.getOntology());
    }
}
