/*
 * Tests the program's start and its Inputs window by running createAndShowGUI on the event thread.
 * Windows are found by the end of their title, and text fields by the label that names them. The
 * tests check what the splash, introduction, help and Profiles windows show, and which values a
 * later start reads back from InputSettings.txt in the working folder. One test loads LocatorClass
 * from a folder whose name holds a plus, to check the path it reports. Another calls countLines
 * directly to see how it detects a header row, a description column, a transposed layout and a
 * file that is not tab-delimited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * The start, the Inputs window and its checks, and the counting of the input file.
 */
public class ProgramStartTest extends TestSupport {

    /**
     * Six genes, four rising and two flat, over four time points of three samples each, which
     * gives 12 data columns.
     */
    private File sixGenes() throws Exception {
        return write(tmp.newFile("in.txt"), dataRows(new double[][] {UP, UP, UP, UP, FLAT, FLAT}));
    }

    @Test
    public void startShowsSplashThenInputsAndIntroductionUntilItIsHidden() throws Exception {
        // With no hide flag the introduction must appear, and with no settings file the Inputs
        // window starts unfilled.
        hideFlag().delete();
        new File("InputSettings.txt").delete();
        final Origen_Data doc = new Origen_Data();
        onEdt(() -> doc.createAndShowGUI());

        JFrame splash = null;
        // The splash is recognised by the class name of its content pane rather than by a title.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && ((JFrame) frame).getContentPane().getClass().getName().endsWith("SplashPanel")) {
                splash = (JFrame) frame;
            }
        }
        assertNotNull(splash);
        // Right after the start only the splash shows; the Inputs window comes with the
        // introduction, after the splash is hidden.
        assertNull(frame("-- Inputs"));
        waitFor("the introduction", () -> frame("-- Introduction to ORIOGEN") != null);
        assertNotNull(frame("-- Inputs"));
        assertFalse(splash.isShowing());

        JFrame intro = frame("-- Introduction to ORIOGEN");
        assertTrue(all(intro, JEditorPane.class).get(0).getPage().toString().endsWith("about_help.htm"));
        // Ticking this box makes Close create the hide flag file in the program folder.
        click(button(intro, "Don't show this screen again"));
        click(button(intro, "Close"));
        assertTrue(hideFlag().exists());

        closeAll();
        // start() creates the hide flag itself. The sleep gives the introduction time to appear if
        // it wrongly would.
        start();
        Thread.sleep(500);
        assertNull(frame("-- Introduction to ORIOGEN"));
    }

    @Test
    public void helpShowsTheInputsPageAndItsContents() throws Exception {
        start();
        click(button(frame("-- Inputs"), "Help"));
        JEditorPane page = all(frame("ORIOGEN Help"), JEditorPane.class).get(0);
        assertTrue(page.getPage().toString().endsWith("Initial_help.htm"));
        click(button(frame("ORIOGEN Help"), "Contents"));
        // The Contents link loads its page after the click returns, so the test polls for the new
        // page.
        waitFor("the contents page", () -> page.getPage().toString().endsWith("contents_help.htm"));
    }

    @Test
    public void theProgramFolderIsFoundWhenItsNameHasAPlus() throws Exception {
        // The folder name keeps a plus, and pathString must report it unchanged, with a separator
        // at the end.
        File folder = tmp.newFolder("a+b");
        for (String name : new String[] {"LocatorClass.class", "Origen_V1_0.class"}) {
            Files.copy(new File(new LocatorClass().pathString, name).toPath(), new File(folder, name).toPath());
        }
        // With a null parent the loader finds these classes only in the new folder, so
        // LocatorClass works out its path from there.
        URLClassLoader loader = new URLClassLoader(new URL[] {folder.toURI().toURL()}, null);
        // This class comes from another loader and is not the test's LocatorClass, so its field is
        // read through reflection instead of a cast.
        Object locator = loader.loadClass("LocatorClass").newInstance();
        assertEquals(folder.getPath() + File.separator, locator.getClass().getField("pathString").get(locator));
        loader.close();
    }

    @Test
    public void inputsOkOpensTheProfilesWindowAndSavesTheSettingsForTheNextStart() throws Exception {
        File data = sixGenes();
        File out = new File(tmp.getRoot(), "out.txt");
        new File("InputSettings.txt").delete();
        start();
        JFrame inputs = frame("-- Inputs");
        setText(field(inputs, "Input File Name"), data.getPath());
        setText(field(inputs, "Output File Name"), out.getPath());
        // Four time points of three samples each match the 12 data columns of the file.
        setText(field(inputs, "Total number"), "4");
        setText(field(inputs, "Vector of sample sizes"), "3,3,3,3");
        setText(field(inputs, "Number of initial"), "20");
        setText(field(inputs, "Maximum number"), "40");
        setText(field(inputs, "FDR level"), "0.05");
        setText(field(inputs, "Percentile"), "10");
        // The text of this button ends in two spaces, and button() matches text exactly. Choosing
        // manual makes the seed typed next the one saved.
        click(button(inputs, "Manual  "));
        setText(field(inputs, "Bootstrap random seed"), "99");
        click(button(inputs, "OK"));

        JFrame profiles = profileWindow();
        assertFalse(inputs.isShowing());
        assertEquals(data.getPath(), field(profiles, "Input File Name").getText());
        // The header row is not counted, so six data rows give six genes.
        assertEquals("6", field(profiles, "Number of genes").getText());
        assertEquals("3,3,3,3", field(profiles, "Sample sizes").getText());
        assertTrue(new File("InputSettings.txt").exists());

        closeAll();
        // The second start fills its fields from the file that the first OK wrote.
        Origen_Data again = start();
        assertEquals(data.getPath(), again.getInputFileName());
        assertEquals(out.getPath(), again.getOutputFileName());
        assertEquals(4, again.getNumTimePoints());
        assertEquals("3,3,3,3", again.getNumSampleSizesText());
        assertEquals(20, again.getNumInitialBootStraps());
        assertEquals(40, again.getMaxNumBootStraps());
        assertEquals(99, again.getRandomSeed());
        assertEquals("99", field(frame("-- Inputs"), "Bootstrap random seed").getText());
    }

    @Test
    public void inputsOkReportsEachMistakeAndStaysOpen() throws Exception {
        File data = sixGenes();
        // The saved settings fill every field with a good value. Each case then spoils a single
        // field, so its own message is the one reported.
        writeSettings(data.getPath(), new File(tmp.getRoot(), "out.txt").getPath(), 4, "3,3,3,3",
            20, 40, 0.05, 5, 0, false, false);
        start();
        JFrame inputs = frame("-- Inputs");
        // Each case gives a label start, the bad text and a part of the expected message. For
        // example, "3,3,3" sums to 9, not 12 columns. "6,6" sums to 12 but has two points, not
        // four. "1,3,4,4" sums to 12 but has a group of one.
        String[][] cases = {
            {"Input File Name", "", "Input File Name field"},
            {"Output File Name", "", "Output File Name field"},
            {"Vector of sample sizes", "3,3,3", "does not equal the number of input data columns (12)"},
            {"Vector of sample sizes", "6,6", "does not have the correct number of time points (4)"},
            {"Vector of sample sizes", "1,3,4,4", "must be greater than one"},
            {"FDR level", "0", "The FDR level must be between 0 and 1."},
            {"FDR level", "1.5", "The FDR level must be between 0 and 1."},
            {"Maximum number", "10", "The maximum number of bootstraps"},
            {"Bootstrap random seed", "x1", "manual random seed"},
        };
        for (String[] mistake : cases) {
            // Restoring the fields before each case keeps an earlier mistake from masking the
            // next; the window must still be open for this to work.
            fillGoodValues(inputs, data);
            setText(field(inputs, mistake[0]), mistake[1]);
            String message = clickForDialog(button(inputs, "OK"), JOptionPane.OK_OPTION);
            assertTrue(message, message.contains(mistake[2]));
        }

        fillGoodValues(inputs, data);
        // The sizes 2,4,3,3 sum to 12 and are all above one, so only the rule for longitudinal
        // sampling can refuse them.
        setText(field(inputs, "Vector of sample sizes"), "2,4,3,3");
        click(button(inputs, "Longitudinal sampling"));
        String message = clickForDialog(button(inputs, "OK"), JOptionPane.OK_OPTION);
        assertTrue(message, message.contains("all sample sizes must be the same"));
        // No refused OK got as far as the Profiles window.
        assertNull(frame("-- Profiles"));
    }

    /**
     * Resets only the fields that the cases change; the rest keep the values loaded from the
     * settings file.
     */
    private void fillGoodValues(JFrame inputs, File data) throws Exception {
        setText(field(inputs, "Input File Name"), data.getPath());
        setText(field(inputs, "Output File Name"), new File(tmp.getRoot(), "out.txt").getPath());
        setText(field(inputs, "Vector of sample sizes"), "3,3,3,3");
        setText(field(inputs, "FDR level"), "0.05");
        setText(field(inputs, "Maximum number"), "40");
        setText(field(inputs, "Bootstrap random seed"), "5");
    }

    @Test
    public void countLinesFindsHeaderDescriptionTransposedLayoutAndRefusesOtherFiles() throws Exception {
        Origen_Data doc = new Origen_Data();
        JPanel parent = new JPanel();
        String rows = dataRows(new double[][] {UP, DOWN, FLAT});

        File withAll = write(tmp.newFile("all.txt"), rows);
        // The result is the number of gene rows, 3, without the header. The 12 data columns leave
        // out the ID and description columns.
        assertEquals(3, doc.countLines(withAll.getPath(), parent));
        assertTrue(doc.getHeaderRowPresent());
        assertTrue(doc.getDescColumnPresent());
        assertEquals(12, doc.getNumDataColumns());

        StringBuilder bare = new StringBuilder();
        // Drops the header line, and with replaceFirst removes the first tab and the cell after
        // it, the "gene k" description. This leaves the ID and the 12 values.
        for (String line : rows.substring(rows.indexOf('\n') + 1).split("\n")) {
            bare.append(line.replaceFirst("\t[^\t]*", "")).append("\n");
        }
        File plain = write(tmp.newFile("plain.txt"), bare.toString());
        assertEquals(3, doc.countLines(plain.getPath(), parent));
        assertFalse(doc.getHeaderRowPresent());
        assertFalse(doc.getDescColumnPresent());
        assertEquals(12, doc.getNumDataColumns());

        // With a single numeric column and no header, two rows give 2 genes and 1 data column.
        File twoColumns = write(tmp.newFile("two.txt"), "g1\t1.5\ng2\t2.5\n");
        assertEquals(2, doc.countLines(twoColumns.getPath(), parent));
        assertFalse(doc.getHeaderRowPresent());
        assertEquals(1, doc.getNumDataColumns());

        // With transpose on, genes are read as columns, and the same counts come out of the
        // swapped table.
        doc.setTranspose(true);
        File columns = write(tmp.newFile("columns.txt"), transpose(rows));
        assertEquals(3, doc.countLines(columns.getPath(), parent));
        assertTrue(doc.getHeaderRowPresent());
        assertTrue(doc.getDescColumnPresent());
        assertEquals(12, doc.getNumDataColumns());

        doc.setTranspose(false);
        final File commas = write(tmp.newFile("commas.txt"), "g1,1,2,3\ng2,4,5,6\n");
        final int[] count = new int[1];
        // countLines blocks on a modal dialog for a comma-separated file. It runs on its own
        // thread so the test thread can answer the dialog, and a refused file returns -1.
        Thread counting = new Thread(() -> count[0] = doc.countLines(commas.getPath(), parent));
        counting.start();
        assertTrue(answerDialog(JOptionPane.OK_OPTION).contains("is not a tab-delimited file"));
        counting.join();
        assertEquals(-1, count[0]);
    }
}
