/*
 * Tests ResultsViewer on small results files written in the layout of HEAD followed by MEANS, with
 * one file that has a Q Value column and one that does not. The rows the viewer kept are read from
 * its private list through reflection, and the profiles it drew are read from the titles of its
 * tabs. The main test opens the viewer through its main method and file dialog, switches between
 * fitted and raw means, saves a JPEG and opens a second file. Other tests cover a file with no
 * rows, the graph help window and getDoubleValue on plain, grouped and unreadable numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Results Viewer on results files with and without the Q Value column.
 */
public class ResultsViewerTest extends TestSupport {

    /**
     * Three time points and three listed profiles come before "Results:". The heading row starts
     * with "Index" and holds the columns before the optional Q Value.
     */
    private static final String HEAD = "Dose groups/Time points\t3\nProfile Selections:\n"
        + "1\tIncreasing profile\n2\tDecreasing profile\n3\tUmbrella profile, downturn at 2\nResults:\n"
        + "Index\tInput File Index\tGene ID\tUser Desc\tProfile #\tP Value";
    /**
     * Three fitted means, three raw means and three standard errors, one of each per time point,
     * then the bootstrap count.
     */
    private static final String MEANS = "\tFitted Mean 1\tFitted Mean 2\tFitted Mean 3"
        + "\tRaw Mean 1\tRaw Mean 2\tRaw Mean 3\tStd Error 1\tStd Error 2\tStd Error 3\tBootstraps\n";

    /** The rows that the viewer has read, as profile number, fitted means and raw means */
    private String readRows(ResultsViewer viewer) throws Exception {
        // m_ResultsList is private, so it is read through reflection.
        Field field = ResultsViewer.class.getDeclaredField("m_ResultsList");
        field.setAccessible(true);
        StringBuilder text = new StringBuilder();
        for (Object row : (List<?>) field.get(viewer)) {
            ResultsViewer.ResultDataStruct result = (ResultsViewer.ResultDataStruct) row;
            text.append(result.m_GeneId + " #" + result.m_ProfileNum + " "
                + java.util.Arrays.toString(result.m_Results) + " "
                + java.util.Arrays.toString(result.m_RawResults) + "\n");
        }
        return text.toString();
    }

    private String tabs(ResultsViewer viewer) {
        JTabbedPane pane = all(viewer, JTabbedPane.class).get(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pane.getTabCount(); i++) {
            titles.append(pane.getTitleAt(i)).append(";");
        }
        return titles.toString();
    }

    @Test
    public void standaloneViewerShowsTabsSwitchesViewsSavesImagesAndOpensAnotherFile() throws Exception {
        // The gX row on profile 2 does not show up among the read rows. This leaves tabs only for
        // profiles 1 and 3, from gA and gB.
        File withQ = write(tmp.newFile("q.txt"), HEAD + "\tQ Value" + MEANS
            + "1\t1\tgA\tdesc A\t1\t0.001\t0.01\t1\t2\t3\t1.1\t1.9\t3.2\t0.1\t0.1\t0.1\t100\n"
            + "2\t4\tgB\tdesc B\t3\t0.002\t0.01\t1\t3\t2\t0.9\t3.1\t2.0\t0.1\t0.1\t0.1\t100\n"
            + "3\t6\tgX\tnot selected\t2\t0.9\t0.5\t1\t1\t1\t1\t1\t1\t0.1\t0.1\t0.1\t100\n");
        File withoutQ = write(tmp.newFile("noq.txt"), HEAD + MEANS
            + "1\t2\tgC\tdesc C\t2\t0.001\t3\t2\t1\t3.1\t2.2\t0.8\t0.1\t0.1\t0.1\t100\n");

        // main asks for the results file in a file dialog, which chooseFile answers.
        SwingUtilities.invokeLater(() -> ResultsViewer.main(new String[0]));
        chooseFile(withQ);
        waitFor("the graphs", () -> viewerOf(withQ) != null && tabs(viewerOf(withQ)).equals("Profile #1;Profile #3;"));
        // An empty task on the event thread lets the events already queued finish, so the title
        // and rows have settled.
        onEdt(() -> { });
        ResultsViewer viewer = viewerOf(withQ);
        assertEquals("Fitted Means for Profile #1 (Increasing profile)", viewer.getTitle());
        assertEquals("gA #1 [1.0, 2.0, 3.0] [1.1, 1.9, 3.2]\ngB #3 [1.0, 3.0, 2.0] [0.9, 3.1, 2.0]\n",
            readRows(viewer));

        click(button(viewer, "Plots of Raw Means"));
        assertEquals("Raw Means for Profile #1 (Increasing profile)", viewer.getTitle());
        // After the switch, m_Results holds the raw means too, so the plots draw from it.
        assertEquals("gA #1 [1.1, 1.9, 3.2] [1.1, 1.9, 3.2]\ngB #3 [0.9, 3.1, 2.0] [0.9, 3.1, 2.0]\n",
            readRows(viewer));

        later(button(viewer, "Save Image to File"));
        // Choosing "graph" writes graph.jpg. The test polls until ImageIO can read the file, since
        // writing may still be going on.
        chooseFile(new File(tmp.getRoot(), "graph"));
        File jpg = new File(tmp.getRoot(), "graph.jpg");
        waitFor("the image", () -> {
            try {
                return ImageIO.read(jpg) != null;
            } catch (IOException e) {
                return false;
            }
        });
        assertTrue(ImageIO.read(jpg).getWidth() > 100);

        // Open shows a modal file dialog, so the click must not wait for its action.
        later(button(viewer, "Open"));
        chooseFile(withoutQ);
        waitFor("the other file", () -> tabs(viewer).equals("Profile #2;"));
        onEdt(() -> { });
        // The same viewer now holds the second file, and its tabs and rows are replaced.
        assertEquals(withoutQ.getPath(), viewer.m_OutputFileName);
        assertEquals("gC #2 [3.0, 2.0, 1.0] [3.1, 2.2, 0.8]\n", readRows(viewer));
    }

    @Test
    public void viewMenuSwitchesOnAFileWithNoResults() throws Exception {
        // With no data rows the viewer shows the single tab "No Results Found". click would fail
        // on any dialog, so both view switches must run without one.
        File none = write(tmp.newFile("none.txt"), HEAD + MEANS);
        ResultsViewer viewer = new ResultsViewer();
        onEdt(() -> viewer.processResults(none.getPath()));
        assertEquals("No Results Found;", tabs(viewer));
        click(button(viewer, "Plots of Raw Means"));
        click(button(viewer, "Plots of Fitted Means"));
    }

    @Test
    public void graphHelpShowsItsPageAndTheContents() throws Exception {
        ResultsViewer viewer = new ResultsViewer();
        click(button(viewer, "Graph Help"));
        JFrame help = showing(HelpWindow.class);
        JEditorPane page = all(help, JEditorPane.class).get(0);
        assertTrue(page.getPage().toString().endsWith("graph_help.htm"));
        click(button(help, "Contents"));
        waitFor("the contents page", () -> page.getPage().toString().endsWith("contents_help.htm"));
    }

    @Test
    public void getDoubleValueReadsPlainAndGroupedNumbersAndFlagsOtherText() throws Exception {
        assertEquals(2.5, ResultsViewer.getDoubleValue("2.5", false), 0);
        // A comma used to group thousands is accepted: "1,234.5" reads as 1234.5.
        assertEquals(1234.5, ResultsViewer.getDoubleValue("1,234.5", false), 0);
        // Unreadable text returns -Double.MAX_VALUE.
        assertEquals(-Double.MAX_VALUE, ResultsViewer.getDoubleValue("abc", false), 0);

        final double[] value = new double[1];
        // With the second argument true, a modal dialog names the text, so the call runs on its
        // own thread while this thread answers.
        Thread parsing = new Thread(() -> value[0] = ResultsViewer.getDoubleValue("abc", true));
        parsing.start();
        assertEquals("Could not parse string <abc>", answerDialog(JOptionPane.OK_OPTION));
        parsing.join();
        assertArrayEquals(new double[] {-Double.MAX_VALUE}, value, 0);
    }
}
