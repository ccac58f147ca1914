/*
 * End-to-end runs through the GUI. Each test writes a data file and settings, accepts the inputs,
 * and draws profiles or picks comparisons in the profile window. It then clicks Run, waits for the
 * log and checks the files GeneProcessor wrote. The data rows UP, DOWN and FLAT come from
 * TestSupport; in these runs UP genes land in the rising profile or comparison, DOWN genes in the
 * falling one, and FLAT genes are rejected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Runs of the analysis from the profile window's Run button, and what GeneProcessor writes.
 */
public class AnalysisRunTest extends TestSupport {

    /**
     * Files are placed in the test's temporary folder.
     */
    private File out(String name) {
        return new File(tmp.getRoot(), name);
    }

    /** Start on the data with these settings, accept the inputs, and return the profile window */
    private JFrame startOn(String data, File output, int boots, int maxBoots, boolean mdFdr) throws Exception {
        File input = write(tmp.newFile(), data);
        // Every test uses 4 groups of 3 samples; the two bootstrap counts and mdFdr vary per test.
        writeSettings(input.getPath(), output.getPath(), 4, "3,3,3,3", boots, maxBoots, 0.05, 17, 0, false, mdFdr);
        startAndAcceptInputs();
        return profileWindow();
    }

    /**
     * Skips the heading row. Cells 2 and 4 hold the gene ID and its profile number, so a row
     * becomes something like "g1:1".
     */
    private String geneIds(List<String> rows) {
        StringBuilder ids = new StringBuilder();
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\t");
            ids.append(cells[2]).append(":").append(cells[4]).append(" ");
        }
        return ids.toString().trim();
    }

    @Test
    public void timeCourseRunWritesTheSelectedGenesAndOpensTheResultsViewer() throws Exception {
        File output = out("tc.txt");
        // Three rising, three falling and four flat genes against an up profile and a down profile
        // give 6 selected and 4 rejected.
        JFrame profiles = startOn(dataRows(new double[][] {UP, UP, UP, DOWN, DOWN, DOWN, FLAT, FLAT, FLAT, FLAT}),
            output, 50, 200, false);
        addProfile(profiles, 10, 20, 30, 40);
        addProfile(profiles, 40, 30, 20, 10);
        String log = runAndWait(profiles);
        assertTrue(log, log.contains("6 genes selected, 4 rejected"));

        List<String> rows = results(output);
        assertEquals("g1:1 g2:1 g3:1 g4:2 g5:2 g6:2", geneIds(rows));
        assertEquals("Q Value", rows.get(0).split("\t")[6]);
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\t");
            double qValue = Double.parseDouble(cells[6]);
            assertTrue(qValue > 0 && qValue <= 1);
            // fitted means follow the profile
            double first = Double.parseDouble(cells[7]);
            double last = Double.parseDouble(cells[10]);
            assertEquals(cells[4].equals("1"), first < last);
        }
        // The heading plus the 4 flat genes.
        assertEquals(5, results(out("tc(RejectedGenes).txt")).size());
        assertTrue(read(out("tc(Raw).txt")).startsWith("Gene ID\tProfile #\tPt1\tPt1\tPt1\tPt2"));
        // The raw file has one heading line plus the 6 selected genes; the heading repeats each
        // time point once per sample.
        assertEquals(7, read(out("tc(Raw).txt")).split("\n").length);

        // The viewer opens after the log line, so the test waits for it.
        waitFor("the Results Viewer", () -> viewerOf(output) != null);
        JTabbedPane tabs = all(viewerOf(output), JTabbedPane.class).get(0);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Profile #1", tabs.getTitleAt(0));
        assertEquals("Profile #2", tabs.getTitleAt(1));
    }

    @Test
    public void pairwiseRunWritesTheGroupNamesAndAColumnTripleForEachComparison() throws Exception {
        File output = out("md.txt");
        double[] peak = {1, 1, 3, 1};
        JFrame profiles = startOn(dataRows(new double[][] {FLAT, UP, peak, FLAT, UP, FLAT}), output, 50, 200, true);
        List<JTextField> names = new ArrayList<JTextField>();
        // Only the group name fields are editable; the input fields at the top are read-only.
        for (JTextField field : all(profiles, JTextField.class)) {
            if (field.isEditable()) {
                names.add(field);
            }
        }
        setText(names.get(0), "Ctrl");
        setText(names.get(2), "High");
        final List<JComboBox> combos = all(profiles, JComboBox.class);
        // Combo 0 picks the first group and combo 1 the second; this sets up group 1 against group
        // 3.
        onEdt(() -> combos.get(1).setSelectedItem(Integer.valueOf(3)));
        click(button(profiles, "Add Comparison"));
        onEdt(() -> {
            combos.get(0).setSelectedItem(Integer.valueOf(2));
            combos.get(1).setSelectedItem(Integer.valueOf(4));
        });
        click(button(profiles, "Add Comparison"));
        // Rising genes g2 and g5 differ in both comparisons, and the peak gene g3 differs only in
        // 1 vs 3; the three flat genes are rejected.
        assertTrue(runAndWait(profiles).contains("3 genes selected, 3 rejected"));

        // Names left unedited default to "Group" plus their number.
        assertTrue(read(output).contains("Group Naming:\n\tGroup 1:\tCtrl\n\tGroup 2:\tGroup2\n"
            + "\tGroup 3:\tHigh\n\tGroup 4:\tGroup4\nProfile Selections:\n\tCtrl vs High\n\tGroup2 vs Group4\n"));
        List<String> rows = results(output);
        assertTrue(rows.get(0).startsWith("Index\tInput File Index\tGene ID\tUser Desc\t"
            + "1 vs 3 Significant\t1 vs 3 pValue\t1 vs 3 FoldChange\t"
            + "2 vs 4 Significant\t2 vs 4 pValue\t2 vs 4 FoldChange\tSig. Profiles\t"));
        // sorted by the Sig. Profiles column
        String[] order = new String[rows.size() - 1];
        for (int i = 1; i < rows.size(); i++) {
            order[i - 1] = rows.get(i).split("\t")[2] + "=" + rows.get(i).split("\t")[10];
        }
        assertEquals("[g3=Ctrl<High, g2=Ctrl<High,Group2<Group4, g5=Ctrl<High,Group2<Group4]",
            java.util.Arrays.toString(order));
        assertNull(viewerOf(output));
    }

    @Test
    public void stopProcessingWithYesEndsTheRunEarly() throws Exception {
        // Three hundred flat genes with 20000 bootstraps keep the run going long enough to press
        // Stop.
        double[][] many = new double[300][];
        for (int i = 0; i < many.length; i++) {
            many[i] = FLAT;
        }
        File output = out("stop.txt");
        JFrame profiles = startOn(dataRows(many), output, 20000, 40000, false);
        addProfile(profiles, 10, 20, 30, 40);
        click(button(profiles, "Run"));
        waitFor("the progress window", () -> showing(ProgressWindow.class) != null);
        later(button(showing(ProgressWindow.class), "Stop Processing"));
        // The text shown must be the question that confirmStop asks.
        assertEquals("Stop processing?", answerDialog(JOptionPane.YES_OPTION));
        waitFor("the end of the run", () -> log(profiles).contains("stopped by the user"));
        // Only the heading row remains.
        assertEquals(1, results(output).size());
        assertNull(viewerOf(output));
    }

    @Test
    public void transposedFileTickedAfterAChangeOfInputsGivesTheSameResults() throws Exception {
        String rows = dataRows(new double[][] {UP, UP, DOWN, DOWN, FLAT, FLAT, FLAT});
        JFrame profiles = startOn(rows, out("rows.txt"), 50, 200, false);
        addProfile(profiles, 10, 20, 30, 40);
        addProfile(profiles, 40, 30, 20, 10);
        runAndWait(profiles);

        // The same genes written as columns; once Transpose is ticked they must give the same
        // results as the rows.
        File columns = write(tmp.newFile("columns.txt"), transpose(rows));
        click(button(profiles, "Change Inputs..."));
        JFrame inputs = frame("-- Inputs");
        setText(field(inputs, "Input File Name"), columns.getPath());
        setText(field(inputs, "Output File Name"), out("columns_out.txt").getPath());
        click(button(inputs, "Transpose input file"));
        click(button(inputs, "OK"));
        assertFalse(inputs.isShowing());
        assertEquals("7", field(profiles, "Number of genes").getText());
        // Two rising and two falling genes are selected; the three flat genes are rejected.
        assertTrue(runAndWait(profiles).contains("4 genes selected, 3 rejected"));

        assertEquals(results(out("rows.txt")), results(out("columns_out.txt")));
    }

    @Test
    public void unusableGenesGoToErrorsAndEachRejectedGeneKeepsItsOwnLine() throws Exception {
        // Cells 2 to 4 hold the samples of time point 1. g5 loses one of them, g6 gets a negative
        // value, g7 loses two, and g8 has its last cell emptied.
        String[] lines = dataRows(new double[][] {UP, UP, UP, FLAT, FLAT, FLAT, FLAT, FLAT}).split("\n");
        String[] missingOne = lines[5].split("\t");
        missingOne[2] = ".";
        lines[5] = String.join("\t", missingOne);
        String[] negative = lines[6].split("\t");
        negative[13] = "-1.0";
        lines[6] = String.join("\t", negative);
        String[] tooFew = lines[7].split("\t");
        tooFew[2] = ".";
        tooFew[3] = ".";
        lines[7] = String.join("\t", tooFew);
        // an empty last cell: the description column does not stand in for the missing value
        lines[8] = lines[8].substring(0, lines[8].lastIndexOf('\t') + 1);
        File output = out("err.txt");
        JFrame profiles = startOn(String.join("\n", lines) + "\n", output, 50, 200, false);
        addProfile(profiles, 10, 20, 30, 40);
        runAndWait(profiles);

        String errors = read(out("Errors.txt"));
        assertTrue(errors.contains("Cannot have negative values if taking log, Gene = g6"));
        assertTrue(errors.contains("Not enough data was provided at gene g7 at time point 1"));
        assertTrue(errors.contains("The format of the input file at Gene #8 does not conform"));
        // One missing sample still leaves g5 usable, so no error is written for it.
        assertFalse(errors.contains("g5"));

        List<String> rejected = results(out("err(RejectedGenes).txt"));
        Set<String> inputIndexes = new HashSet<String>();
        for (String row : rejected.subList(1, rejected.size())) {
            String[] cells = row.split("\t");
            // Set.add returns false for a repeat, so each input index may appear only once.
            assertTrue(inputIndexes.add(cells[1]));
            // Rows longer than the short error form must have a number in cell 6.
            if (cells.length > 4) {
                Double.parseDouble(cells[6]);
            }
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("4", "5", "6", "7", "8")), inputIndexes);
        // A gene without enough data keeps only its index, ID and description.
        assertTrue(rejected.contains("7\t7\tg7\tgene 7\t"));

        // the missing value is left out of the raw mean of gene 5
        String[] g5 = rejected.get(2).split("\t");
        assertEquals("g5", g5[2]);
        // The mean of the natural logs of the two remaining samples, to three decimals, must match
        // the raw mean in cell 11.
        String mean = new DecimalFormat("0.000").format(
            (Math.log(Double.parseDouble(missingOne[3])) + Math.log(Double.parseDouble(missingOne[4]))) / 2);
        assertEquals(mean, g5[11]);
    }
}
