import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel for the reclassification settings. It copies them from the Origen_Data object and writes
 * them back only when OK passes validation.
 */
public class AdvancedInputWindow extends JPanel implements ActionListener {

    private final String SETTINGS_FILENAME = "InputSettings.txt";

    private Origen_Data m_MainDoc;
    private boolean m_CheckSubRegions;
    private double m_SubRegionPValue;

    private String checkSubRegionsString = "Perform Reclassification at P-value ";
    private String skipItString = "Skip the Reclassification";

    private JTextField reclassifyPValueField;
    private JRadioButton checkSubRegionsRadioButton;
    private JRadioButton skipReclassifyRadioButton;
    
    public AdvancedInputWindow(JFrame frame, Origen_Data d) {

        m_MainDoc = d;        
        // These are working copies. The document is not changed until OK succeeds.
        m_CheckSubRegions = m_MainDoc.getCheckSubRegions();
        m_SubRegionPValue = m_MainDoc.getSubRegionPValue();

        this.setLayout(new BorderLayout());  // allows border

// We choose to instantiate both radio buttons at the same time, 
// and monitor their states.  If the field is enabled, we show the value,
// otherwise we ignore it as being invalid/inapplicable.
// The radio buttons are grouped so that only one is chosen at a time.


        skipReclassifyRadioButton = new JRadioButton(skipItString);
        skipReclassifyRadioButton.addActionListener(this);
        // Action command strings must match the branches in actionPerformed exactly.
        skipReclassifyRadioButton.setActionCommand("skipReclassify");
        skipReclassifyRadioButton.setToolTipText(
  "Check the box to skip the reclassification algorithm.");

        checkSubRegionsRadioButton = new JRadioButton(checkSubRegionsString);
        checkSubRegionsRadioButton.addActionListener(this);
        // This command is compared literally in actionPerformed, so renaming the field does not
        // rename the command.
        checkSubRegionsRadioButton.setActionCommand("m_CheckSubRegions");
        checkSubRegionsRadioButton.setToolTipText(
  "Check the box to possibly reclassify genes after testing for "+
  "significance in each sub-region of the profile.");

        // The group keeps exactly one option selected once either is set below.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(skipReclassifyRadioButton);
        buttonGroup.add(checkSubRegionsRadioButton);


// Here we create a new text field for the p-value; its value is set below
// from the current data settings.

        reclassifyPValueField = new JTextField(40);

// create a box to contain the radio button, and a field to ask for the p-value
        Box reclassifyBox = Box.createHorizontalBox();
        reclassifyBox.add(checkSubRegionsRadioButton);
        reclassifyBox.add(reclassifyPValueField);

// create OK and help buttons
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        ok.setActionCommand("ok");

        JButton help = new JButton("Help");
        help.addActionListener(this);
        help.setActionCommand("help");

        // One column with any number of rows and 20 pixels between rows.
        JPanel labelPane = new JPanel(new GridLayout(0,1,10,20));

// add the radio buttons
        labelPane.add(skipReclassifyRadioButton);
        labelPane.add(reclassifyBox);

// nice line to separate it from the buttons below
        labelPane.add(new JSeparator(SwingConstants.HORIZONTAL));

// add the OK and help buttons
        JPanel buttonPane = new JPanel(new GridLayout(1,1,100,20));
        // With the row count fixed at one, GridLayout adds columns as needed, so OK and Help sit
        // side by side 100 pixels apart.
        buttonPane.add(ok);
        buttonPane.add(help);

// these are JPanels, so they will resize automatically to fill
// up the window frame - no need to set size

// give the window a nice wide empty border
        this.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));

// add both panels to window
        this.add(labelPane, BorderLayout.NORTH);
        this.add(buttonPane, BorderLayout.PAGE_END);
        
        // The icon is loaded from the program's folder and set on the caller's frame.
        LocatorClass locator = new LocatorClass();

        java.awt.Image image =
            java.awt.Toolkit.getDefaultToolkit().getImage(
                locator.pathString + "/GRAPH05.GIF");

        if (image != null) {
            frame.setIconImage(image);
        }

// Format the p-value field so it doesn't display too many significant figures
        String tmpStr = new DecimalFormat("0.00############").format(m_SubRegionPValue);            
        // At least two decimals are shown, and further ones only where the value has them, so
        // 0.0123 appears whole. OK parses this text, not the original value.
        reclassifyPValueField.setText(tmpStr);
      
// Change the state of the radio button based on the current setting.
// If we are not doing the reclassification, then disable the p-value field.
        if (m_CheckSubRegions) {
                // Nothing else sets the initial selection, so one of these branches must always
                // run.
                checkSubRegionsRadioButton.setSelected(true);
        } else {
                skipReclassifyRadioButton.setSelected(true);
                reclassifyPValueField.setEnabled(false);
        }

// make sure an appropriate one is focused first 

        frame.addWindowListener(new WindowAdapter() {
            // Focus can only go to a showing component, so it is requested once the frame opens.
            public void windowOpened(WindowEvent e) {
            if (m_CheckSubRegions) {
                    checkSubRegionsRadioButton.requestFocus();
            } else {
                    skipReclassifyRadioButton.requestFocus();
            }
            }
        });
    }

/****81**************************************************************************
 * EXPLANATION
 * We need to monitor which buttons were pressed, and which radio button is
 * currently active, so we can respond accordingly.
******************************************************************************81****/   

    public void actionPerformed(ActionEvent e) {
        // Unknown commands fall through to the last branch and are printed.
        if ("ok".equals(e.getActionCommand())) {
    // User clicked OK button. Validate settings and save. Display
    // an error message and return if the p-value is out of range.
            
    // Get the radio button setting
            m_CheckSubRegions = checkSubRegionsRadioButton.isSelected();

    //Get input parameter values from text fields
            String tmpStr = reclassifyPValueField.getText();
            // A negative result counts as invalid input and ends the handler without saving. The
            // radio choice read above is kept only in this panel.
            m_SubRegionPValue = ResultsViewer.getDoubleValue(tmpStr, true);

    //If the input value is invalid, return
	if (m_SubRegionPValue < 0.0) return;
	    
    // Check the radio button setting vs the p-value setting.  If the user
    // does not want to reclassify, we will ignore the p-value setting.
            if (m_CheckSubRegions && (m_SubRegionPValue<=0.0 || m_SubRegionPValue > 1.0)) { 
        // The input p-value is not in a valid range
                JOptionPane.showMessageDialog(this,
  	                    "The p-value must be between 0 and 1",					    
 	                    "Error", 
  	                    JOptionPane.ERROR_MESSAGE);
                // Valid range is 0 < p <= 1, so 1.0 passes and 0.0 fails. Nothing is saved on
                // failure.
                return;  
            } 
        
    //Update Origen_Data object with the input parameter values
    	    m_MainDoc.setCheckSubRegions(m_CheckSubRegions);
            // If reclassification is skipped, any non-negative p-value is stored without the range
            // check.
            m_MainDoc.setSubRegionPValue(m_SubRegionPValue);

        } else if ("help".equals(e.getActionCommand())) {
            LocatorClass locator = new LocatorClass();
            // The help window shows itself from its constructor, so no reference is kept.
            new HelpWindow("ORIOGEN Help", locator.pathString + "/" + "Advanced_help.htm");
        } else if ("m_CheckSubRegions".equals(e.getActionCommand())) {
            // Both radio buttons end here. The field is enabled only while reclassification is
            // chosen.
            reclassifyPValueField.setEnabled(checkSubRegionsRadioButton.isSelected());
        } else if ("skipReclassify".equals(e.getActionCommand())) {
            reclassifyPValueField.setEnabled(checkSubRegionsRadioButton.isSelected());
        } else {
            System.out.println(e.getActionCommand());
        }
    }
}
