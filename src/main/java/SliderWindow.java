/*
 * Holds one analysis session's window. The inputs appear as read-only fields, and generate_sliders
 * builds controls for the current design: one slider per time point, or group names and two group
 * pickers for the pairwise analysis. The Add button turns the controls into a selection. Profiles
 * go into the main doc's profile table, counted by m_NumProfiles, and comparisons go into
 * m_ComparisonList. Run hands that selection to a new GeneProcessor. The processor reports back
 * through the GeneProcessorEvent methods, which write to the log and, after a time-course run,
 * open the Results Viewer. addProfile reads m_Sliders and addComparison reads the combo boxes, so
 * generate_sliders must have built controls for the current design before Add is clicked.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The profile window. The user draws the profiles to test (or, for the multiple pairwise
 * analysis, chooses the groups to compare), runs the analysis and reads its log here.
 */
public class SliderWindow extends JFrame
                          implements ActionListener, GeneProcessorEvent, OriogenConstants {

    /**
     * Shared with the processor: the inputs, the design, the profile table and the group names all
     * come from here.
     */
    private Origen_Data m_MainDoc;
    /**
     * The processor of the latest run; geneProcessorFinished reads its counts and errors.
     */
    private GeneProcessor m_GeneProcessor;

    // The selection: profiles fill slots 0..m_NumProfiles-1 of the main doc's profile table
    private int m_NumProfiles = 0;
    /**
     * Holds MdFdrComparisonItem objects; the duplicate check in addComparison uses List.contains,
     * which goes by the items' equals.
     */
    private List m_ComparisonList = new ArrayList();

    // The design of the last initialize(), which the selection belongs to
    private int m_LastNumTimePoints = -1;
    private boolean m_LastmdFdr;

    private JTextField m_InputFileField;
    private JTextField m_OutputFileField;
    private JTextField m_NumGenesField;
    private JTextField m_NumTimePointsField;
    private JTextField m_SampleSizesField;
    private JTextField m_AnalysisTypeField;

    private JPanel m_SliderPanel;
    private JSlider[] m_Sliders;
    private JTextField[] m_GroupNameFields;
    private JComboBox m_FirstGroupCombo;
    private JComboBox m_SecondGroupCombo;
    private JTextArea m_LogArea;
    private JButton m_AddButton;

    /**
     * Builds the fixed layout only. m_Sliders, m_GroupNameFields and the combo boxes stay null
     * until generate_sliders runs.
     */
    public SliderWindow(Origen_Data mainDoc) {

        super(VERSION_STRING + " -- Profiles");
        m_MainDoc = mainDoc;
        // Closing the profile window ends the whole program.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Read-only fields with the inputs, filled by showPanels
        m_InputFileField = new JTextField(40);
        m_OutputFileField = new JTextField(40);
        m_NumGenesField = new JTextField(40);
        m_NumTimePointsField = new JTextField(40);
        m_SampleSizesField = new JTextField(40);
        m_AnalysisTypeField = new JTextField(40);

        // One column, as many rows as fields are added; labels and fields are added in the same
        // order, so each label lines up with its field.
        JPanel labelPane = new JPanel(new GridLayout(0, 1, 5, 5));
        JPanel fieldPane = new JPanel(new GridLayout(0, 1, 5, 5));
        addField(labelPane, fieldPane, "Input File Name: ", m_InputFileField);
        addField(labelPane, fieldPane, "Output File Name: ", m_OutputFileField);
        addField(labelPane, fieldPane, "Number of genes: ", m_NumGenesField);
        addField(labelPane, fieldPane, "Number of dose groups or time points: ", m_NumTimePointsField);
        addField(labelPane, fieldPane, "Sample sizes: ", m_SampleSizesField);
        addField(labelPane, fieldPane, "Analysis Type: ", m_AnalysisTypeField);

        JPanel inputPane = new JPanel(new BorderLayout(10, 0));
        inputPane.add(labelPane, BorderLayout.WEST);
        inputPane.add(fieldPane, BorderLayout.CENTER);

        // The controls for the current design, built by generate_sliders
        m_SliderPanel = new JPanel(new BorderLayout());
        m_SliderPanel.setBorder(BorderFactory.createTitledBorder("Selection"));

        m_LogArea = new JTextArea(12, 60);
        m_LogArea.setEditable(false);
        JScrollPane logPane = new JScrollPane(m_LogArea);
        logPane.setBorder(BorderFactory.createTitledBorder("Log"));

        // Two equal rows split the middle of the window between the selection controls and the
        // log.
        JPanel centerPane = new JPanel(new GridLayout(2, 1, 0, 10));
        centerPane.add(m_SliderPanel);
        centerPane.add(logPane);

        // make the buttons
        m_AddButton = new JButton("Add Profile");
        JPanel buttonPane = new JPanel();
        // The action command stays "add" when generate_sliders relabels this button, so
        // actionPerformed still dispatches it.
        addButton(buttonPane, m_AddButton, "add");
        addButton(buttonPane, new JButton("Clear"), "clear");
        addButton(buttonPane, new JButton("Run"), "run");
        addButton(buttonPane, new JButton("Advanced Inputs..."), "advanced");
        addButton(buttonPane, new JButton("Change Inputs..."), "change");

        JPanel contentPane = new JPanel(new BorderLayout(0, 10));
        contentPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        contentPane.add(inputPane, BorderLayout.PAGE_START);
        contentPane.add(centerPane, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.PAGE_END);
        setContentPane(contentPane);

        // set the icon
        LocatorClass locator = new LocatorClass();
        // The icon is read from the program folder that LocatorClass finds.
        Image image = Toolkit.getDefaultToolkit().getImage(locator.pathString + "/GRAPH05.GIF");
        if (image != null) {
            setIconImage(image);
        }

        // The size is set here, so that the window can be centred before it is shown
        setSize(750, 750);
    }

    /**
     * Puts the label in the left column and the field in the right one; setLabelFor ties them, so
     * a field can be found by its label's text.
     */
    private void addField(JPanel labelPane, JPanel fieldPane, String label, JTextField field) {
        JLabel fieldLabel = new JLabel(label);
        fieldLabel.setLabelFor(field);
        field.setEditable(false);
        labelPane.add(fieldLabel);
        fieldPane.add(field);
    }

    private void addButton(JPanel buttonPane, JButton button, String command) {
        button.setActionCommand(command);
        button.addActionListener(this);
        buttonPane.add(button);
    }

    /**
     * Keep the selection for the next run, unless the number of time points or the analysis type
     * has changed since the last time.
     */
    public void initialize() {
        // Profiles keep time-point numbers and comparisons keep group numbers, so they only fit
        // the design they were made for; going from 4 to 6 time points, or from standard to
        // pairwise, drops them. Old table entries are not erased, but they lie past m_NumProfiles
        // and get overwritten.
        if (m_MainDoc.getNumTimePoints() != m_LastNumTimePoints || m_MainDoc.getmdFdr() != m_LastmdFdr) {
            m_NumProfiles = 0;
            m_ComparisonList.clear();
        }
        // On the first call m_LastNumTimePoints is -1, which never matches, so the empty selection
        // is cleared once and the design is recorded.
        m_LastNumTimePoints = m_MainDoc.getNumTimePoints();
        m_LastmdFdr = m_MainDoc.getmdFdr();
    }

    /**
     * Build the controls for the current design: one slider per time point, or the group names
     * and the two groups of a comparison.
     */
    public void generate_sliders() {
        int i;
        int numTimePoints = m_MainDoc.getNumTimePoints();

        // Drops the controls of the previous design; the arrays below are replaced as well, so no
        // old slider or field is read later.
        m_SliderPanel.removeAll();

        // Pairwise design: the text fields start from the main doc's names and are copied back
        // only by storeGroupNames.
        if (m_MainDoc.getmdFdr()) {
            m_AddButton.setText("Add Comparison");

            JPanel namePane = new JPanel(new GridLayout(0, 2, 5, 5));
            m_GroupNameFields = new JTextField[numTimePoints];
            m_FirstGroupCombo = new JComboBox();
            m_SecondGroupCombo = new JComboBox();
            for (i = 0; i < numTimePoints; i++) {
                // getGroupNameArray must hold at least numTimePoints names.
                m_GroupNameFields[i] = new JTextField(m_MainDoc.getGroupNameArray()[i], 20);
                namePane.add(new JLabel("Name of group " + (i + 1) + ": "));
                namePane.add(m_GroupNameFields[i]);
                // Items are 1-based Integer group numbers; addComparison casts them back.
                m_FirstGroupCombo.addItem(Integer.valueOf(i + 1));
                m_SecondGroupCombo.addItem(Integer.valueOf(i + 1));
            }

            JPanel comparePane = new JPanel();
            comparePane.add(new JLabel("Compare group "));
            comparePane.add(m_FirstGroupCombo);
            comparePane.add(new JLabel(" with group "));
            comparePane.add(m_SecondGroupCombo);

            // The names keep their height at the top of the scroll pane
            JPanel nameTop = new JPanel(new BorderLayout());
            nameTop.add(namePane, BorderLayout.PAGE_START);
            m_SliderPanel.add(new JScrollPane(nameTop), BorderLayout.CENTER);
            m_SliderPanel.add(comparePane, BorderLayout.PAGE_END);
        }
        else {
            m_AddButton.setText("Add Profile");

            // A single row with one column per slider.
            JPanel sliderPane = new JPanel(new GridLayout(1, 0, 5, 0));
            m_Sliders = new JSlider[numTimePoints];
            for (i = 0; i < numTimePoints; i++) {
                // Every slider starts at 50, so clicking Add before moving any slider is rejected
                // as a flat profile.
                m_Sliders[i] = new JSlider(JSlider.VERTICAL, 0, 100, 50);
                JPanel onePane = new JPanel(new BorderLayout());
                onePane.add(m_Sliders[i], BorderLayout.CENTER);
                onePane.add(new JLabel(String.valueOf(i + 1), SwingConstants.CENTER), BorderLayout.PAGE_END);
                sliderPane.add(onePane);
            }

            m_SliderPanel.add(new JLabel("Draw a profile with one slider per time point, then click Add Profile."),
                BorderLayout.PAGE_START);
            m_SliderPanel.add(sliderPane, BorderLayout.CENTER);
        }

        // The panel's children changed, so the layout is redone and the removed controls are
        // painted over.
        m_SliderPanel.revalidate();
        m_SliderPanel.repaint();
    }

    public void resetLog() {
        m_LogArea.setText("");
    }

    /**
     * List the selected profiles or comparisons in the log
     */
    public void showProfilesInLog() {
        // Names come from the main doc, so storeGroupNames must run first for the edited names to
        // show; addComparison does that.
        if (m_MainDoc.getmdFdr()) {
            for (int i = 0; i < m_ComparisonList.size(); i++) {
                MdFdrComparisonItem item = (MdFdrComparisonItem) m_ComparisonList.get(i);
                m_LogArea.append("  " + (i + 1) + ") " + item.toDisplayString(m_MainDoc.getGroupNameArray()) + "\n");
            }
        }
        else {
            for (int i = 0; i < m_NumProfiles; i++) {
                m_LogArea.append(m_MainDoc.generateProfileString(i, false));
            }
        }
    }

    /**
     * Fill the read-only fields at the top of the window
     */
    public void showPanels() {
        m_InputFileField.setText(m_MainDoc.getInputFileName());
        m_OutputFileField.setText(m_MainDoc.getOutputFileName());
        m_NumGenesField.setText(String.valueOf(m_MainDoc.getNumGenes()));
        m_NumTimePointsField.setText(String.valueOf(m_MainDoc.getNumTimePoints()));
        m_SampleSizesField.setText(m_MainDoc.createSampleSizeString());
        if (m_MainDoc.getmdFdr()) {
            // The analysis type text is looked up in STR_ANALYSIS_TYPE_OPTIONS by the flag's
            // constant.
            m_AnalysisTypeField.setText(STR_ANALYSIS_TYPE_OPTIONS[MDFDR_ANALYSIS]);
        }
        else {
            m_AnalysisTypeField.setText(STR_ANALYSIS_TYPE_OPTIONS[STANDARD_ANALYSIS]);
        }
    }

    // handle the buttons
    public void actionPerformed(ActionEvent e) {
        if ("add".equals(e.getActionCommand())) {
            if (m_MainDoc.getmdFdr()) {
                addComparison();
            }
            else {
                addProfile();
            }
        }
        else if ("clear".equals(e.getActionCommand())) {
            // Only the counts are reset; the profile table keeps its entries past the count until
            // new profiles overwrite them.
            m_NumProfiles = 0;
            m_ComparisonList.clear();
            resetLog();
        }
        else if ("run".equals(e.getActionCommand())) {
            runAnalysis();
        }
        else if ("advanced".equals(e.getActionCommand())) {
            JFrame frame = new JFrame(VERSION_STRING + " -- Advanced Inputs");
            // Disposing on close keeps the program running when this window is closed.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setContentPane(new AdvancedInputWindow(frame, m_MainDoc));
            frame.pack();
            UtilityFunctions.centerInScreen(frame);
            frame.setVisible(true);
        }
        else if ("change".equals(e.getActionCommand())) {
            m_MainDoc.popupInputWindow();
        }
    }

    /**
     * Read the sliders as a drawn profile and add it to the profile table. A flat step keeps the
     * direction of the step before it, and a turn is a time point where the direction changes.
     */
    private void addProfile() {
        // Reads the sliders as time points 1..N. For example, 10,20,30,40 goes up with no turns,
        // giving a simple order that starts with a positive slope. The values 10,40,40,20 have a
        // flat step at k=2 and a turn at k=3, giving an umbrella with peakIndex 3. The values
        // 10,40,20,30 turn at 2 and 3, giving a cyclic profile.
        int numTimePoints = m_Sliders.length;
        // The first non-flat step sets the direction and is never a turn, so at most N-2 turns fit
        // in this array.
        int[] turns = new int[numTimePoints];
        int numTurns = 0;
        int firstDirection = 0;
        int direction;
        int step;
        int k;

        // leading flat steps take the first direction that is not flat
        for (k = 1; k < numTimePoints && firstDirection == 0; k++) {
            firstDirection = Integer.signum(m_Sliders[k].getValue() - m_Sliders[k - 1].getValue());
        }
        // Reached when all sliders are level, or with a single time point, where the loop never
        // runs.
        if (firstDirection == 0) {
            JOptionPane.showMessageDialog(this,
                    "The profile is flat. Move the sliders to draw a profile that goes up or down.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Step k goes from time point k to time point k+1
        direction = firstDirection;
        for (k = 1; k < numTimePoints; k++) {
            step = Integer.signum(m_Sliders[k].getValue() - m_Sliders[k - 1].getValue());
            // Flat steps are skipped, so a plateau keeps the direction before it. turns[] holds
            // the 1-based time point where the previous direction ends.
            if (step != 0 && step != direction) {
                direction = step;
                turns[numTurns++] = k;
            }
        }
        // The checks run in order: shape, then the profile limit, then duplicates. A rejected
        // profile changes nothing.
        if (numTurns > 2) {
            JOptionPane.showMessageDialog(this,
                    "A profile can change direction at most twice.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (m_NumProfiles >= MAX_NUM_PROFILES) {
            JOptionPane.showMessageDialog(this,
                    "No more than " + MAX_NUM_PROFILES + " profiles can be selected.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ProfileStruct profile = new ProfileStruct(m_NumProfiles + 1);
        if (firstDirection > 0) {
            profile.initialSlope = POSITIVE_SLOPE;
        }
        else {
            profile.initialSlope = NEGATIVE_SLOPE;
        }

        if (numTurns == 0) {
            // The monotone fit is the umbrella fit with its peak at the last time point
            profile.type = SIMPLE_ORDER;
            // For a monotone profile, peakIndex is the last time point N.
            profile.peakIndex = numTimePoints;
        }
        else if (numTurns == 1) {
            profile.type = UMBRELLA;
            profile.peakIndex = turns[0];
        }
        else {
            // Fitted as a simple order over 1..a joined to an umbrella over a..N
            int a = turns[0];
            // a is the first turn and b the second. With 10,40,20,30 and N=4, a=2 and b=3: the max
            // is at 2, the min at 3, the umbrella runs over 2..4 (size 3), and peakIndex is 2.
            int b = turns[1];
            profile.type = CYCLIC;
            if (firstDirection > 0) {
                profile.cyclicSlope = CYCLIC_POS;
                profile.timePointAtMax = a;
                profile.timePointAtMin = b;
                profile.initialUmbSlope = NEGATIVE_SLOPE;
            }
            else {
                profile.cyclicSlope = CYCLIC_NEG;
                profile.timePointAtMin = a;
                profile.timePointAtMax = b;
                profile.initialUmbSlope = POSITIVE_SLOPE;
            }
            profile.simpleOrderStartTimePt = 1;
            profile.simpleOrderEndTimePt = a;
            profile.umbStartTimePt = a;
            profile.largestUmbrellaSize = numTimePoints - a + 1;
            // peakIndex is counted from the umbrella's start at a, not from time point 1.
            profile.peakIndex = b - a + 1;
        }

        ProfileStruct[] profileTable = m_MainDoc.getProfileTable();
        // A profile matches an earlier one when its type, slope, peak and both extreme time points
        // are the same.
        for (k = 0; k < m_NumProfiles; k++) {
            if (profileTable[k].type == profile.type && profileTable[k].initialSlope == profile.initialSlope
                    && profileTable[k].peakIndex == profile.peakIndex
                    && profileTable[k].timePointAtMin == profile.timePointAtMin
                    && profileTable[k].timePointAtMax == profile.timePointAtMax) {
                JOptionPane.showMessageDialog(this,
                        "This profile has already been selected.",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // The index stays below MAX_NUM_PROFILES because of the limit check above.
        profileTable[m_NumProfiles] = profile;
        m_NumProfiles++;

        // The log is rebuilt from scratch so it lists the whole selection once; this also clears
        // messages from earlier runs.
        resetLog();
        showProfilesInLog();
    }

    private void addComparison() {
        // Names are stored first so the log and the comparison read the current text.
        storeGroupNames();

        MdFdrComparisonItem item = new MdFdrComparisonItem(
                ((Integer) m_FirstGroupCombo.getSelectedItem()).intValue(),
                ((Integer) m_SecondGroupCombo.getSelectedItem()).intValue());
        // validate fails when both pickers name the same group.
        if (!item.validate()) {
            JOptionPane.showMessageDialog(this,
                    "A group cannot be compared with itself",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (m_ComparisonList.contains(item)) {
            JOptionPane.showMessageDialog(this,
                    "This comparison has already been selected.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        m_ComparisonList.add(item);

        resetLog();
        showProfilesInLog();
    }

    /**
     * Copy the edited group names back into the main doc
     */
    private void storeGroupNames() {
        // m_GroupNameFields exists only after a pairwise generate_sliders, and this method is only
        // called on pairwise paths.
        for (int i = 0; i < m_GroupNameFields.length; i++) {
            m_MainDoc.getGroupNameArray()[i] = m_GroupNameFields[i].getText().trim();
        }
    }

    private void runAnalysis() {
        int count;

        if (m_MainDoc.getmdFdr()) {
            count = m_ComparisonList.size();
            if (count == 0) {
                JOptionPane.showMessageDialog(this,
                        "Select at least one comparison",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Stored before the processor takes the name array, so the output shows the edited
            // names.
            storeGroupNames();
        }
        else {
            count = m_NumProfiles;
            if (count == 0) {
                JOptionPane.showMessageDialog(this,
                        "Select at least one profile",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // A new processor is made for each run, with this window as its event listener.
        m_GeneProcessor = new GeneProcessor(this, m_MainDoc);
        m_GeneProcessor.setProfileTable(m_MainDoc.getProfileTable());
        // In a pairwise run, count is the number of comparisons, not profiles.
        m_GeneProcessor.setLastProfileIndex(count);
        m_GeneProcessor.setNumProfiles(count);
        m_GeneProcessor.setMdFdrComparisonList(m_ComparisonList);
        m_GeneProcessor.setGroupNameArray(m_MainDoc.getGroupNameArray());

        // Lets the Stop button of the progress window reach the processor
        m_MainDoc.setGeneProcessor(m_GeneProcessor);

        logProcessorEvent("Processing started on " + m_MainDoc.getInputFileName());
        // The run goes on in the processor; the event methods below report its end.
        m_GeneProcessor.start();
    }

    // ****************************************************
    // GeneProcessorEvent methods, called from the processing thread
    // ****************************************************
    public void showProcessorError(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void geneProcessorFinished() {
        m_MainDoc.showProgressWindow(false);

        // An error takes precedence, shown by a negative selected count; next comes a stop by the
        // user; only otherwise are the counts logged and the viewer opened.
        if (m_GeneProcessor.getNumGenesSelected() < 0) {
            showProcessorError(m_GeneProcessor.getLastError());
        }
        else if (m_GeneProcessor.getLinesReadAtUserBreak() > 0) {
            logProcessorEvent("Processing was stopped by the user at gene "
                    + m_GeneProcessor.getLinesReadAtUserBreak() + ". No results were written.");
        }
        else {
            logProcessorEvent(m_GeneProcessor.getNumGenesSelected() + " genes selected, "
                    + m_GeneProcessor.getNumGenesRejected() + " rejected. The results are in "
                    + m_MainDoc.getOutputFileName());
            // The pairwise output has a layout that the Results Viewer does not read
            if (!m_MainDoc.getmdFdr()) {
                new ResultsViewer().processResults(m_MainDoc.getOutputFileName(), m_MainDoc.getNumTimePoints());
            }
        }
    }

    /**
     * Errors and events go to the same log.
     */
    public void logProcessorError(String message) {
        m_LogArea.append(message + "\n");
    }

    public void logProcessorEvent(String message) {
        m_LogArea.append(message + "\n");
    }

    public boolean confirmStop() {
        int response = JOptionPane.showConfirmDialog(this, "Stop processing?", "Stop",
                JOptionPane.YES_NO_OPTION);
        // Closing the dialog without an answer counts as No.
        return response == JOptionPane.YES_OPTION;
    }

    /**
     * The progress display lives in the main doc; these two methods pass the calls through to it.
     */
    public void showProgressWindow(boolean isReclassify) {
        m_MainDoc.showProgressWindow(isReclassify);
    }

    public void updateProgress(String action, String status) {
        m_MainDoc.updateProgress(action, status);
    }
}
