/*
 * Drives the profile window through Swing as a user would: each test writes InputSettings.txt,
 * starts the program, accepts the Inputs window, then moves sliders and combo boxes and clicks
 * buttons. Results are checked in two places: the profile table kept by Origen_Data and the text
 * of the window's log area. Refused input shows up as the message of a modal dialog, which
 * clickForDialog answers and returns. The Advanced Inputs tests check that the reclassification
 * choice and p-value reach Origen_Data, come back after a restart through the saved settings, and
 * are refused outside zero to one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The profile window: reading the drawn profiles, the comparisons, and the Advanced Inputs.
 */
public class ProfileWindowTest extends TestSupport {

    /** Start on a file of five time points and accept the inputs */
    private Origen_Data startFiveTimePoints(boolean mdFdr) throws Exception {
        // Three genes on the same rising pattern give 15 data columns, that is five time points of
        // three samples each, which matches the sizes "3,3,3,3,3" below.
        double[] up = {1, 2, 3, 4, 5};
        File data = write(tmp.newFile("in.txt"), dataRows(new double[][] {up, up, up}));
        // The arguments are 20 initial and 40 maximum bootstraps, FDR 0.05, seed 5, log type 0 and
        // no transpose. The comparisons test passes true as the last flag and then finds the group
        // combo boxes.
        writeSettings(data.getPath(), new File(tmp.getRoot(), "out.txt").getPath(), 5, "3,3,3,3,3",
            20, 40, 0.05, 5, 0, false, mdFdr);
        // Returns only once the Profiles window is showing, so callers can look it up straight
        // away.
        return startAndAcceptInputs();
    }

    private void assertProfile(ProfileStruct profile, int type, int slope, int peak) {
        assertEquals(type, profile.type);
        assertEquals(slope, profile.initialSlope);
        assertEquals(peak, profile.peakIndex);
    }

    /**
     * For the two five-point cyclic drawings, peak index 2, a simple order from point 1 to 2, an
     * umbrella start at 2 and a largest umbrella size of 4 are the same. Only the fields that
     * differ between the two drawings are parameters.
     */
    private void assertCyclic(ProfileStruct profile, int slope, int cyclicSlope, int atMin, int atMax,
            int umbSlope) {
        assertProfile(profile, OriogenConstants.CYCLIC, slope, 2);
        assertEquals(cyclicSlope, profile.cyclicSlope);
        assertEquals(atMin, profile.timePointAtMin);
        assertEquals(atMax, profile.timePointAtMax);
        assertEquals(1, profile.simpleOrderStartTimePt);
        assertEquals(2, profile.simpleOrderEndTimePt);
        assertEquals(2, profile.umbStartTimePt);
        assertEquals(4, profile.largestUmbrellaSize);
        assertEquals(umbSlope, profile.initialUmbSlope);
    }

    @Test
    public void profilesDrawnOnTheSlidersFillTheProfileTable() throws Exception {
        Origen_Data doc = startFiveTimePoints(false);
        JFrame profiles = profileWindow();
        // One slider value per time point; a strict rise over all five points is a simple order
        // whose peak index is the last point, 5.
        addProfile(profiles, 10, 20, 30, 40, 50);
        addProfile(profiles, 50, 40, 30, 20, 10);
        // Rises up to point 3 and falls after it, so it is an umbrella with its downturn and peak
        // index at 3.
        addProfile(profiles, 10, 30, 50, 30, 10);
        addProfile(profiles, 50, 30, 10, 30, 50);
        // The drawing 10,50,10,50,50 goes up, then down, then up, which makes it cyclic. Its
        // maximum comes at point 2 and its minimum at point 3, as the log line "downturn at 2,
        // upturn at 3" shows.
        addProfile(profiles, 10, 50, 10, 50, 50);
        addProfile(profiles, 50, 10, 50, 10, 10);

        ProfileStruct[] table = doc.getProfileTable();
        assertProfile(table[0], OriogenConstants.SIMPLE_ORDER, OriogenConstants.POSITIVE_SLOPE, 5);
        assertProfile(table[1], OriogenConstants.SIMPLE_ORDER, OriogenConstants.NEGATIVE_SLOPE, 5);
        assertProfile(table[2], OriogenConstants.UMBRELLA, OriogenConstants.POSITIVE_SLOPE, 3);
        assertProfile(table[3], OriogenConstants.UMBRELLA, OriogenConstants.NEGATIVE_SLOPE, 3);
        assertCyclic(table[4], OriogenConstants.POSITIVE_SLOPE, OriogenConstants.CYCLIC_POS, 3, 2,
            OriogenConstants.NEGATIVE_SLOPE);
        assertCyclic(table[5], OriogenConstants.NEGATIVE_SLOPE, OriogenConstants.CYCLIC_NEG, 2, 3,
            OriogenConstants.POSITIVE_SLOPE);
        // Selection numbers follow the order of adding, starting at 1.
        for (int i = 0; i < 6; i++) {
            assertEquals(i + 1, table[i].userSelectionNumber);
        }
        // Each log line is two spaces, the selection number, ") " and the description.
        assertEquals("  1) Increasing profile\n  2) Decreasing profile\n"
            + "  3) Umbrella profile, downturn at 3\n  4) Inverted umbrella profile, upturn at 3\n"
            + "  5) Cyclic profile, downturn at 2, upturn at 3\n"
            + "  6) Cyclic profile, upturn at 2, downturn at 3\n", log(profiles));
    }

    @Test
    public void flatStepsKeepTheirDirectionAndBadDrawingsAreRefused() throws Exception {
        startFiveTimePoints(false);
        JFrame profiles = profileWindow();
        // The drawing 20,20,10,10,10 begins with a flat step but is still logged as decreasing, so
        // a flat step takes the direction of the change that follows it.
        addProfile(profiles, 20, 20, 10, 10, 10);
        // The flat top between points 2 and 3 puts the downturn at 3.
        addProfile(profiles, 10, 30, 30, 10, 10);
        assertEquals("  1) Decreasing profile\n  2) Umbrella profile, downturn at 3\n", log(profiles));

        // The drawing 10,50,10,50,10 changes direction three times, so it is refused for changing
        // direction more than twice.
        setSliders(profiles, 10, 50, 10, 50, 10);
        assertTrue(clickForDialog(button(profiles, "Add Profile"), 0).contains("at most twice"));
        // The drawing 30,30,20,20,20 has the same shape as profile 1, so it is refused as a repeat
        // even though its slider values differ.
        setSliders(profiles, 30, 30, 20, 20, 20);
        assertTrue(clickForDialog(button(profiles, "Add Profile"), 0).contains("already been selected"));
        setSliders(profiles, 30, 30, 30, 30, 30);
        assertTrue(clickForDialog(button(profiles, "Add Profile"), 0).contains("flat"));
        // None of the refused drawings reached the log.
        assertEquals("  1) Decreasing profile\n  2) Umbrella profile, downturn at 3\n", log(profiles));

        click(button(profiles, "Clear"));
        assertEquals("", log(profiles));
        // After Clear the table is empty, so Run is refused.
        assertEquals("Select at least one profile", clickForDialog(button(profiles, "Run"), 0));
    }

    @Test
    public void comparisonsRefuseAGroupWithItselfAndARepeatedPair() throws Exception {
        startFiveTimePoints(true);
        JFrame profiles = profileWindow();
        // Combo 0 and combo 1 pick the two groups of a comparison. Combo 0 starts on group 1,
        // since setting combo 1 to 1 gives the "itself" message.
        final List<JComboBox> combos = all(profiles, JComboBox.class);
        assertEquals("Select at least one comparison", clickForDialog(button(profiles, "Run"), 0));

        onEdt(() -> combos.get(1).setSelectedItem(Integer.valueOf(1)));
        assertEquals("A group cannot be compared with itself",
            clickForDialog(button(profiles, "Add Comparison"), 0));
        // A comparison of group 1 with group 3 is accepted.
        onEdt(() -> combos.get(1).setSelectedItem(Integer.valueOf(3)));
        click(button(profiles, "Add Comparison"));
        // Group 3 against group 1 is the accepted pair reversed, so it is refused as already
        // selected, and the log keeps one entry.
        onEdt(() -> {
            combos.get(0).setSelectedItem(Integer.valueOf(3));
            combos.get(1).setSelectedItem(Integer.valueOf(1));
        });
        assertTrue(clickForDialog(button(profiles, "Add Comparison"), 0).contains("already been selected"));
        assertEquals("  1) Group1 vs Group3\n", log(profiles));
    }

    @Test
    public void advancedInputsOkStoresTheChoiceAndItSurvivesARestart() throws Exception {
        Origen_Data doc = startFiveTimePoints(false);
        click(button(profileWindow(), "Advanced Inputs..."));
        JFrame advanced = frame("-- Advanced Inputs");
        // The radio button turns on reclassification. The first text field of the Advanced Inputs
        // window holds its p-value.
        click(button(advanced, "Perform Reclassification at P-value "));
        setText(all(advanced, JTextField.class).get(0), "0.001");
        click(button(advanced, "OK"));
        assertTrue(doc.getCheckSubRegions());
        assertEquals(0.001, doc.getSubRegionPValue(), 1e-9);

        // The Inputs window's OK saves the settings
        click(button(profileWindow(), "Change Inputs..."));
        click(button(frame("-- Inputs"), "OK"));
        closeAll();

        // A fresh Origen_Data reads InputSettings.txt, so the values below must come from the
        // file.
        Origen_Data again = startAndAcceptInputs();
        assertTrue(again.getCheckSubRegions());
        assertEquals(0.001, again.getSubRegionPValue(), 1e-9);
        click(button(profileWindow(), "Advanced Inputs..."));
        advanced = frame("-- Advanced Inputs");
        assertTrue(((JRadioButton) button(advanced, "Perform Reclassification at P-value ")).isSelected());
        assertEquals("0.001", all(advanced, JTextField.class).get(0).getText());
        // OK on the unchanged panel keeps the value
        click(button(advanced, "OK"));
        assertEquals(0.001, again.getSubRegionPValue(), 1e-9);
    }

    @Test
    public void advancedInputsRefuseAPValueOutsideZeroToOne() throws Exception {
        // The window is built directly on a new Origen_Data, without starting the program.
        Origen_Data doc = new Origen_Data();
        AdvancedInputWindow window = new AdvancedInputWindow(new JFrame(), doc);
        click(button(window, "Perform Reclassification at P-value "));
        // Both 0 and 1.5 are refused, so the accepted range excludes zero and ends at one.
        for (String pValue : new String[] {"0", "1.5"}) {
            setText(all(window, JTextField.class).get(0), pValue);
            assertEquals("The p-value must be between 0 and 1",
                clickForDialog(button(window, "OK"), JOptionPane.OK_OPTION));
        }
        // After the refused OK clicks, the document keeps its default of no reclassification at
        // the default p-value.
        assertFalse(doc.getCheckSubRegions());
        assertEquals(OriogenConstants.DEFAULT_SUBREGION_P_VALUE, doc.getSubRegionPValue(), 1e-9);
    }
}
