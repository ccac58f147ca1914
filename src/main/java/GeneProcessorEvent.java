/**
 * Declares the callbacks through which a gene-processing task reports errors, log messages,
 * progress and completion, and asks whether to stop.
 */
public interface GeneProcessorEvent {

    public void showProcessorError(String message);
    
    public void geneProcessorFinished();
    
    public void logProcessorError(String message);
    
    public void logProcessorEvent(String message);
    
    public boolean confirmStop();

    public void showProgressWindow(boolean isReclassify);
    
    public void updateProgress(String action, String status);
}
