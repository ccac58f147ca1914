/**
 * Start class of the program. LocatorClass finds the program's folder by looking up this
 * class's file, so the name must stay as it is.
 */
public class Origen_V1_0 {

    public static void main(String[] args) {
        // The main doc holds the inputs and builds every window; main only hands over to it.
        Origen_Data mainDoc = new Origen_Data();
        mainDoc.createAndShowGUI();
    }
}
