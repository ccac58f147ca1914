/*
 * Shows an HTML help page from a file in a scrollable, read-only pane centred on screen, and
 * follows clicked links inside that same pane. The three-argument constructor chooses between a
 * Contents button, which returns to contents_help.htm in the program directory, and a "don't show
 * this screen again" checkbox. Close disposes the frame and, if that box is ticked, creates a flag
 * file that isHideFlagSet tests later. The window makes itself visible from its constructor, so
 * callers only need to construct it.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpWindow extends JFrame implements ActionListener {

//**********************************************************************81**
// The dimensions of help window
//**********************************************************************81**        
    private final int WIDTH  = 750;
    /**
     * Window size in pixels, used both to size the frame and to centre it.
     */
    private final int HEIGHT = 625;

//**********************************************************************81**
//                         CONSTANTS
//**********************************************************************81**

    static final String HIDE_FLAG_FILENAME = "HideFirstWindow.txt";

//**********************************************************************81**
//                         DATA MEMBERS                                 
//**********************************************************************81**

// Displays the document given by m_HelpURL.
// Virtually any URL or text could be displayed in m_EditorPane.
    private JEditorPane m_EditorPane;

//**********************************************************************81**
// URL of the help document
//**********************************************************************81**
    private URL m_HelpURL;

//**********************************************************************81**
// URL of the help contents document
//**********************************************************************81**
    private URL m_ContentsURL;
    
// The 'don't show this window again' flag
    private boolean m_ShowOnceFlag;    
    /**
     * Created only when m_ShowOnceFlag is true; otherwise it stays null, which is why the Close
     * handler checks the flag before reading it.
     */
    private JCheckBox m_ShowCheckbox;
    
//**********************************************************************81**
//                              METHODS
//**********************************************************************81**
    
    public HelpWindow(String title, String filename)
    {
        // Opens a help page with a Contents button and no hide checkbox.
        this(title, filename, false);
    }
    
    public HelpWindow(String title, String filename, boolean showCheckBox)
    {
        super(title);

        // The checkbox and the Contents button exclude each other, so this flag also decides which
        // of the two addButtons builds.
        m_ShowOnceFlag = showCheckBox;
        
        File tmpFile = new File(filename);
        // If the file is missing or its URL cannot be formed, a message is shown and m_HelpURL
        // stays null; the page load below is wrapped, so a failure there only prints its stack
        // trace and the window still opens.
        if (tmpFile.exists()){
            try {
                m_HelpURL = tmpFile.toURL();                
            }catch (Exception e){
                JOptionPane.showMessageDialog(null,
                    "Exception thrown: " + e.getMessage());
            }            
        }else{
                JOptionPane.showMessageDialog(null,
                    "Help file not found: " + filename);
        }
        m_EditorPane = new JEditorPane();
        m_EditorPane.setEditable(false);
        
        try {
            m_EditorPane.setPage(m_HelpURL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        m_EditorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent ev) {
                try {
                    // Only clicks load a page; hover events (ENTERED, EXITED) arrive here too and
                    // are ignored. A linked page replaces the current one in the same pane, and no
                    // back history is kept.
                    if (ev.getEventType() ==
                        HyperlinkEvent.EventType.ACTIVATED){
                        m_EditorPane.setPage(ev.getURL());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        getContentPane().add(new JScrollPane(m_EditorPane));

        addButtons();

// dispose of window when user closes it (overrides default =
// HIDE_ON_CLOSE)
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Size and position are set here, before setVisible, so the frame appears at its final
        // size and place.
        calculateLocation();

        setVisible(true);

// set up the contents help
        LocatorClass locator = new LocatorClass();
                
        tmpFile = new File(locator.pathString + "/contents_help.htm");
        // Contents falls back to the current help page when contents_help.htm is absent or its URL
        // cannot be formed, so the button reloads the help page instead.
        if (tmpFile.exists()){
            try {
                m_ContentsURL = tmpFile.toURL();                
            }catch (Exception e){
                m_ContentsURL = m_HelpURL;
            }            
        }else{
                m_ContentsURL = m_HelpURL;
        }

        Image image = Toolkit.getDefaultToolkit().getImage(
            locator.pathString + "/GRAPH05.GIF");

        if (image != null) {
            setIconImage(image);
        }

    }
    
    public void actionPerformed(ActionEvent e) {
        // Buttons and the checkbox send their label as the action command by default, so the
        // strings compared here are the button texts; a checkbox click matches neither and changes
        // nothing.
        String strAction = e.getActionCommand();        
        try {
            if ("Contents".equals(strAction)) {
                m_EditorPane.setPage(m_ContentsURL);
            }
            if("Close".equals(strAction)) 
            {
// create the dummy file to prevent its display in the future, if
// the user indicated to do so
                if (m_ShowOnceFlag && m_ShowCheckbox.isSelected())
                {
                    LocatorClass locator = new LocatorClass();
                    File tmpFile = new File(locator.pathString + "/" + HIDE_FLAG_FILENAME);
                    try {
                        tmpFile.createNewFile();
                    }catch(Exception ex)
                    {}
                }

                // Sending a closing event runs the default close operation, DISPOSE_ON_CLOSE, just
                // as if the user had closed the window.
                processWindowEvent(new WindowEvent(this,
                WindowEvent.WINDOW_CLOSING));
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }    

//**********************************************************************81**
// Adds buttons to the bottom of the window
//**********************************************************************81**
    private void addButtons() {
        //Declaration and instantiation
        m_ShowCheckbox = null;
        JButton btncontents = null;
        // While the checkbox is shown, no Contents button exists, so m_ContentsURL is never used.
        if (m_ShowOnceFlag)
        {
            m_ShowCheckbox = new JCheckBox("Don't show this screen again");
            m_ShowCheckbox.addActionListener(this);
        }else{
            btncontents = new JButton("Contents");
            btncontents.addActionListener(this);                
        }
        JButton btnclose = new JButton("Close");
        btnclose.addActionListener(this);

        JPanel panebuttons = new JPanel();
        if (m_ShowOnceFlag)
        {
            panebuttons.add(m_ShowCheckbox);
        }else{
            panebuttons.add(btncontents);
        }
        panebuttons.add(btnclose);

        getContentPane().add(panebuttons, BorderLayout.SOUTH);
    }

//**********************************************************************81**
// Calculates location for help window.
//**********************************************************************81**
    private void calculateLocation() {        
        Dimension screendim = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(new Dimension(WIDTH, HEIGHT)); 
        // Centres the frame. For example, on a 1920 by 1080 screen, x = (1920-750)/2 = 585 and y =
        // (1080-625)/2 = 227 after integer division.
        int locationx = (screendim.width - WIDTH)/2;
        int locationy = (screendim.height - HEIGHT)/2;
        setLocation(locationx, locationy);        
    }

//**********************************************************************81**
//  Tells if the 'hide first window' flag file exists
//**********************************************************************81**
    public static boolean isHideFlagSet()
    {
        // Only the flag file's existence counts, not its contents; the Close handler above creates
        // it in this same program directory.
        LocatorClass locator = new LocatorClass();
        String filename = locator.pathString + "/" + HIDE_FLAG_FILENAME;

        File tmpFile = new File(filename);        
        return tmpFile.exists();        
    }

//**********************************************************************81**
//                               MAIN FUNCTION
//**********************************************************************81**
    public static void main(String[] args) {
    }

}//HelpWindow
