package nv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * One picture file and what the emotion API found in it. Observers are told of every state change.
 *
 */
public class ProcessedImage extends Observable
{

    public enum State
    {
        Loaded, Processing, Processed
    }

    private File imagePath;
    /**
     * Only setProcessing and setProcessed change the state, and both notify observers after the
     * change.
     */
    private State state = State.Loaded;
    private List<ProcessedFace> faces = new ArrayList<ProcessedFace>();
    /**
     * Empty when processing succeeded, else the reason it failed.
     */
    private String processingStatusMessage = "";

    public ProcessedImage(File imagePath)
    {
        this.imagePath = imagePath;
    }

    public File getImagePath()
    {
        return imagePath;
    }

    public State getState()
    {
        return state;
    }

    public List<ProcessedFace> getFaces()
    {
        return faces;
    }

    public String getProcessingStatusMessage()
    {
        return processingStatusMessage;
    }

    public void setProcessing()
    {
        state = State.Processing;
        // Without setChanged, notifyObservers does nothing.
        setChanged();
        notifyObservers();
    }

    /**
     * Called when the API has answered, with or without success: the item always ends Processed.
     */
    public void setProcessed(List<ProcessedFace> faces, String processingStatusMessage)
    {
        // Faces and message are set before the state and the notification, so observers, called on
        // this thread, see the new values with Processed.
        this.faces = faces;
        this.processingStatusMessage = processingStatusMessage;
        state = State.Processed;
        setChanged();
        notifyObservers();
    }

    /**
     * Lists show the file name.
     */
    public String toString()
    {
        return imagePath.getName();
    }
}
