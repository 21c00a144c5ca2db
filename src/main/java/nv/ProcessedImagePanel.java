package nv;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Shows a picture, or one frame of a video, scaled to fit while keeping its proportions.
 *
 */
public class ProcessedImagePanel extends JPanel
{

    private List<BufferedImage> frames = new ArrayList<BufferedImage>();
    private int frame = 0;
    private BufferedImage image = null;

    /**
     * Reads the picture once; a video starts at frame 0. Null shows nothing.
     */
    public void setProcessedImage(ProcessedImage processedImage)
    {
        // A fresh list each time, so nothing of the previous item stays when reading fails.
        frames = new ArrayList<BufferedImage>();
        frame = 0;
        if (processedImage instanceof ProcessedVideo)
            frames = ((ProcessedVideo) processedImage).readFrames();
        else if (processedImage != null)
        {
            try
            {
                // ImageIO.read gives null for a format it has no reader for; that null frame then
                // paints nothing.
                frames.add(ImageIO.read(processedImage.getImagePath()));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Must follow the frame load, or the previous picture stays on screen.
        updateVideoFrame();
    }

    /**
     * Moves to the next frame, back to 0 after the last.
     */
    public void increaseFrame()
    {
        // Only moves the index; updateVideoFrame must be called to show it. With 3 frames, index 2
        // goes back to 0.
        if (!frames.isEmpty())
            frame = (frame + 1) % frames.size();
    }

    public void updateVideoFrame()
    {
        image = frames.isEmpty() ? null : frames.get(frame);
        repaint();
    }

    /**
     * Index of the current frame in the video's per-frame results.
     */
    public int getJsonFrame()
    {
        return frame;
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (image != null)
        {
            // The smaller ratio keeps the whole picture inside the panel. For 800x600 in 400x400:
            // scale 0.5, drawn as 400x300 at (0, 50).
            double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
            int width = (int) (image.getWidth() * scale);
            int height = (int) (image.getHeight() * scale);
            g.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, this);
        }
    }
}
