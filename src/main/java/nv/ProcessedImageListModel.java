/*
 * Holds loaded pictures as a Swing list model. Each picture is appended at the end, and list
 * listeners are told of the added interval.
 */
package nv;

import javax.swing.DefaultListModel;

/**
 * List of loaded pictures.
 *
 */
public class ProcessedImageListModel extends DefaultListModel<ProcessedImage>
{

    public void addProcessedImage(ProcessedImage processedImage)
    {
        addElement(processedImage);
    }
}
