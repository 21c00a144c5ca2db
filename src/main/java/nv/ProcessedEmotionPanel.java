/*
 * Renders a plain-text summary of a picture, or of one video frame, in a read-only text area. Both
 * setters pass the item and its face list to showFaces. showFaces builds the whole text anew on
 * each call, so lines from an earlier item never remain.
 */
package nv;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows a picture's name, state and status, then the emotions of each face found in it.
 *
 */
public class ProcessedEmotionPanel extends JPanel
{

    private JTextArea emotionText = new JTextArea();

    public ProcessedEmotionPanel()
    {
        super(new BorderLayout());
        emotionText.setEditable(false);
        // Not opaque, so the panel's background shows through the text area.
        emotionText.setOpaque(false);
        add(emotionText, BorderLayout.CENTER);
    }

    public void setProcessedImage(ProcessedImage processedImage)
    {
        // A null item passes null for both arguments, so showFaces writes an empty string and the
        // area is cleared.
        showFaces(processedImage, processedImage == null ? null : processedImage.getFaces());
    }

    public void setProcessedImage(ProcessedVideo processedVideo, int frame)
    {
        // getFrameFaces returns an empty list for a frame beyond the stored results, so an
        // unprocessed video prints only its header lines.
        showFaces(processedVideo, processedVideo == null ? null : processedVideo.getFrameFaces(frame));
    }

    private void showFaces(ProcessedImage processedImage, List<ProcessedFace> faces)
    {
        StringBuilder text = new StringBuilder();
        // faces must not be null whenever processedImage is not null, because the calls to isEmpty
        // and size below would throw.
        if (processedImage != null)
        {
            text.append(processedImage.getImagePath().getName()).append("\n");
            text.append("State : ").append(processedImage.getState()).append("\n");
            text.append(processedImage.getProcessingStatusMessage()).append("\n");
            // A Loaded or Processing item with an empty list prints no "No face found" line, since
            // that result is only final once the item is Processed.
            if (processedImage.getState() == ProcessedImage.State.Processed && faces.isEmpty())
                text.append("No face found\n");
            for (int i = 0; i < faces.size(); i++)
            {
                text.append("Face ").append(i + 1).append("\n");
                for (String emo : ProcessedFace.ALL_EMOTIONS)
                    text.append("    ").append(emo).append(" : ").append(String.format("%.3f", faces.get(i).getEmotionProfile().get(emo))).append("\n");
            }
        }
        emotionText.setText(text.toString());
    }
}
