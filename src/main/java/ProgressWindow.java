import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Class to simultaneously monitor progress on gene processing and to stop 
 * processing at any time if it takes too long.
 */
public class ProgressWindow extends JFrame{
    
    private JLabel m_ProgressLabel;
    private JLabel m_GeneSelectedLabel;
    private JButton m_StopButton;
    private GeneProcessor m_GeneProcessor;
    
    public ProgressWindow(){
  
        m_ProgressLabel = new JLabel("   Processing Gene 0 of 0");
        m_GeneSelectedLabel = new JLabel("   Number of Genes Selected = 0");
        m_StopButton = new JButton("Stop Processing");
        
        setSize(340, 120);
        // The window stays on top so that Stop remains reachable while processing runs.
        setAlwaysOnTop(true);
        getContentPane().setLayout(new GridLayout(0, 1, 5, 0));
        
        getContentPane().add(m_ProgressLabel);
        getContentPane().add(m_GeneSelectedLabel);
        getContentPane().add(m_StopButton);

        m_StopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stopButtonPressed(evt);
            }
        });

        LocatorClass locator = new LocatorClass();
        Image image = Toolkit.getDefaultToolkit().getImage(locator.pathString + "/GRAPH05.GIF");
        // getImage returns an image even for a missing file, so this check does not detect a
        // missing icon.
        if (image != null) {
            setIconImage(image);
        }

    }
    
    /**
     * Set the reference to the gene processing class, which lets us stop it
     * when the user clicks on the Stop button.
     * @param geneProc
     */
    public void setGeneProcessor(GeneProcessor geneProc){
        m_GeneProcessor = geneProc;
    }
    
    private void stopButtonPressed(ActionEvent evt) {
        
        // Before a processor is registered, pressing Stop does nothing.
        if (m_GeneProcessor != null) {
            m_GeneProcessor.stopProcessing();
        }
        
    }
    
    public void updateStatus(String a_ProgressStr, String a_GeneStr) {

        // The leading spaces indent the text away from the window edge in the grid layout.
        m_ProgressLabel.setText("    " + a_ProgressStr);
        m_GeneSelectedLabel.setText("    " + a_GeneStr);


    }

}
