import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Helpers for the tests: start the program, find its windows and controls, click them as a user
 * does, answer the modal dialogs, and write small data files.
 */
public class TestSupport {

    /**
     * This limit applies to each waitFor. The 180 s rule covers the whole test.
     */
    static final long TIMEOUT = 60000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A dialog that no test answers must not hang the run */
    @Rule
    public Timeout testTimeout = Timeout.seconds(180);

    /** Time course patterns over four time points */
    static final double[] UP = {1, 2, 3, 4};
    static final double[] DOWN = {4, 3, 2, 1};
    static final double[] FLAT = {2, 2, 2, 2};

    @After
    public void closeWindows() throws Exception {
        closeAll();
    }

    /** Whether the introduction was hidden before the tests ran; the tests leave it so */
    private static final boolean HIDDEN_BEFORE = hideFlag().exists();

    @AfterClass
    public static void restoreHideFlag() throws IOException {
        if (HIDDEN_BEFORE) {
            hideFlag().createNewFile();
        } else {
            hideFlag().delete();
        }
    }

    /**
     * Conditions may throw, so a check can fail the wait at once.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Polls every 50 ms and fails with what was awaited once TIMEOUT passes.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Runs on the event dispatch thread and rethrows the action's exception on the caller.
     * invokeAndWait cannot be called from the dispatch thread itself.
     */
    static void onEdt(final Action action) throws Exception {
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Write InputSettings.txt in the working folder, in the order Origen_Data reads it */
    static void writeSettings(String input, String output, int timePoints, String sizes, int boots,
            int maxBoots, double fdr, int seed, int logType, boolean transpose, boolean mdFdr)
            throws IOException {
        // Seventeen lines in the order Origen_Data reads them. The fixed values fill the slots the
        // tests do not vary. The maximum bootstraps go thirteenth, not next to the initial count.
        String[] lines = {input, output, String.valueOf(timePoints), sizes, String.valueOf(boots),
            String.valueOf(fdr), "", String.valueOf(seed), "0.1", "false", String.valueOf(logType),
            String.valueOf(transpose), String.valueOf(maxBoots), "false", "10.0",
            String.valueOf(mdFdr), "false"};
        // This is the working folder file the program reads at start, and tests overwrite it.
        write(new File("InputSettings.txt"), String.join("\n", lines) + "\n");
    }

    static File write(File file, String content) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The lines of a results file from its "Index" heading on */
    static List<String> results(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("Index\t")) {
                // subList is a view, so a copy is returned.
                return new ArrayList<String>(lines.subList(i, lines.size()));
            }
        }
        throw new AssertionError("No Index heading in " + file);
    }

    static File hideFlag() {
        // The flag lives in the program folder that LocatorClass reports, not in the working
        // folder.
        return new File(new LocatorClass().pathString, HelpWindow.HIDE_FLAG_FILENAME);
    }

    /**
     * Rows of genes, each following one pattern with three samples per time point, with a header
     * row and a description column. Gene k is named "g" + k.
     */
    static String dataRows(double[][] patterns) {
        // A fixed seed makes every data file the same on each run.
        Random random = new Random(7);
        StringBuilder text = new StringBuilder("ID\tDesc");
        for (int t = 1; t <= patterns[0].length; t++) {
            text.append("\tT" + t + "a\tT" + t + "b\tT" + t + "c");
        }
        for (int g = 0; g < patterns.length; g++) {
            text.append("\ng" + (g + 1) + "\tgene " + (g + 1));
            for (double level : patterns[g]) {
                for (int s = 0; s < 3; s++) {
                    // The value is 10 + 3·level + noise with sd 0.2. For example, level 2 gives
                    // about 16.000. Levels one apart differ by 3, far beyond the noise, so each
                    // gene keeps its pattern's shape.
                    text.append(String.format("\t%.3f", 10 + 3 * level + random.nextGaussian() * 0.2));
                }
            }
        }
        // The last row ends with a newline too.
        return text.append("\n").toString();
    }

    /** The same table with rows and columns swapped */
    static String transpose(String rows) {
        // Every line needs as many cells as the header, which sets the number of output lines.
        String[] lines = rows.split("\n");
        String[][] cells = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            cells[i] = lines[i].split("\t");
        }
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < cells[0].length; c++) {
            for (int r = 0; r < cells.length; r++) {
                // Each output line starts without a tab.
                text.append(r == 0 ? "" : "\t").append(cells[r][c]);
            }
            text.append("\n");
        }
        return text.toString();
    }

    /** Start the program as its main() does and wait for the Inputs window */
    static Origen_Data start() throws Exception {
        // The flag keeps the introduction from showing over the Inputs window.
        hideFlag().createNewFile();
        final Origen_Data doc = new Origen_Data();
        onEdt(new Action() {
            public void run() {
                doc.createAndShowGUI();
            }
        });
        waitFor("the Inputs window", new Condition() {
            public boolean holds() {
                return frame("-- Inputs") != null;
            }
        });
        return doc;
    }

    /** Start the program and click OK on the Inputs window, filled from InputSettings.txt */
    static Origen_Data startAndAcceptInputs() throws Exception {
        Origen_Data doc = start();
        // The values come from whatever InputSettings.txt holds.
        click(button(frame("-- Inputs"), "OK"));
        profileWindow();
        return doc;
    }

    static JFrame profileWindow() throws Exception {
        waitFor("the Profiles window", new Condition() {
            public boolean holds() {
                return frame("-- Profiles") != null;
            }
        });
        return frame("-- Profiles");
    }

    /** The showing frame whose title ends with the given text */
    static JFrame frame(String titleEnd) {
        // Titles are matched by their end because a prefix comes before "-- Inputs". A matching
        // frame that is not a JFrame would fail the cast.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().endsWith(titleEnd)) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    static <T extends Component> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && type.isInstance(window)) {
                return type.cast(window);
            }
        }
        return null;
    }

    /** The showing Results Viewer of this output file */
    static ResultsViewer viewerOf(File output) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof ResultsViewer
                    && output.getPath().equals(((ResultsViewer) window).m_OutputFileName)) {
                return (ResultsViewer) window;
            }
        }
        return null;
    }

    /**
     * Searches depth-first and includes the root. Menu items sit in the popup menu rather than
     * among the JMenu's children, so the popup is searched as well.
     */
    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        if (root instanceof JMenu) {
            found.addAll(all(((JMenu) root).getPopupMenu(), type));
        }
        return found;
    }

    /**
     * The first button in search order whose text matches exactly, spaces included.
     */
    static <T extends AbstractButton> T button(Component root, String text) {
        for (AbstractButton button : all(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                @SuppressWarnings("unchecked")
                T found = (T) button;
                return found;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /** The text field that the label starting with labelStart is for */
    static JTextField field(Component root, String labelStart) {
        for (JLabel label : all(root, JLabel.class)) {
            if (label.getText() != null && label.getText().startsWith(labelStart)) {
                // The label's target is searched because it may be a container around the field.
                return all(label.getLabelFor(), JTextField.class).get(0);
            }
        }
        throw new AssertionError("No field " + labelStart);
    }

    static void setText(final JTextField field, final String text) throws Exception {
        onEdt(new Action() {
            public void run() {
                field.setText(text);
            }
        });
    }

    /** Click a button and wait for its action; a message dialog on the way fails the test */
    static void click(final AbstractButton button) throws Exception {
        // The click is queued rather than waited on, because a modal dialog from the action would
        // block the test thread. The dialog is then reported as a failure.
        final AtomicBoolean done = new AtomicBoolean();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
                done.set(true);
            }
        });
        waitFor("the click on " + button.getText(), new Condition() {
            public boolean holds() {
                // A modal dialog keeps doClick from returning, so it is checked before done.
                if (optionPane() != null) {
                    throw new AssertionError("Unexpected dialog: " + optionPane().getMessage());
                }
                return done.get();
            }
        });
    }

    /** Click a button whose action shows a modal dialog; return the dialog's message */
    static String clickForDialog(AbstractButton button, int answer) throws Exception {
        later(button);
        return answerDialog(answer);
    }

    /** Wait for a message or confirm dialog, answer it, and return its message */
    static String answerDialog(final int answer) throws Exception {
        waitFor("a dialog", new Condition() {
            public boolean holds() {
                return optionPane() != null;
            }
        });
        final JOptionPane pane = optionPane();
        // The message is taken while the dialog shows.
        String message = String.valueOf(pane.getMessage());
        // Answer as a person would, once the dialog has settled: a modal dialog shown from the
        // processing thread may not yet wait for its answer when it first shows
        Thread.sleep(300);
        onEdt(new Action() {
            public void run() {
                // Setting the value closes a dialog shown by JOptionPane and returns this answer
                // to its caller.
                pane.setValue(Integer.valueOf(answer));
            }
        });
        waitFor("the dialog to close", new Condition() {
            public boolean holds() {
                return !pane.isShowing();
            }
        });
        return message;
    }

    static JOptionPane optionPane() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog) {
                // The first showing dialog that holds an option pane. File choosers hold none.
                List<JOptionPane> panes = all(window, JOptionPane.class);
                if (!panes.isEmpty()) {
                    return panes.get(0);
                }
            }
        }
        return null;
    }

    /** Click a button without waiting, for an action that shows a modal dialog */
    static void later(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** Wait for a file dialog and choose the file in it */
    static void chooseFile(final File file) throws Exception {
        waitFor("a file dialog", new Condition() {
            public boolean holds() {
                JDialog dialog = showing(JDialog.class);
                return dialog != null && !all(dialog, JFileChooser.class).isEmpty();
            }
        });
        // The chooser is taken from the first showing dialog, as in the wait above.
        final JFileChooser chooser = all(showing(JDialog.class), JFileChooser.class).get(0);
        onEdt(new Action() {
            public void run() {
                // Selecting the file and approving it acts as the chooser's approve button.
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Draw a profile on the sliders, one value a time point */
    static void setSliders(JFrame profileWindow, final int... values) throws Exception {
        // Sliders are taken in component order, one per time point. More values than sliders
        // throw.
        final List<JSlider> sliders = all(profileWindow, JSlider.class);
        onEdt(new Action() {
            public void run() {
                for (int i = 0; i < values.length; i++) {
                    sliders.get(i).setValue(values[i]);
                }
            }
        });
    }

    /** Draw a profile on the sliders and click Add Profile */
    static void addProfile(JFrame profileWindow, int... values) throws Exception {
        setSliders(profileWindow, values);
        click(button(profileWindow, "Add Profile"));
    }

    static String log(JFrame profileWindow) {
        // The log is the window's first text area.
        return all(profileWindow, JTextArea.class).get(0).getText();
    }

    /** Click Run and wait until the log tells that the run ended */
    static String runAndWait(final JFrame profileWindow) throws Exception {
        click(button(profileWindow, "Run"));
        waitFor("the end of the run", new Condition() {
            public boolean holds() {
                String log = log(profileWindow);
                // These phrases in the log mark a finished or a stopped run.
                return log.contains(" rejected. ") || log.contains("stopped by the user");
            }
        });
        return log(profileWindow);
    }

    /** Wait for any run to end, then close every window */
    static void closeAll() throws Exception {
        // A run still going is let finish, so it does not carry into the next test.
        waitFor("the runs to end", () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof GeneProcessor && thread.isAlive()) {
                    return false;
                }
            }
            return true;
        });
        onEdt(new Action() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    // Every window is disposed, hidden ones included.
                    window.dispose();
                }
            }
        });
    }
}
