package nv;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A video file whose results come per frame. Frames are read with ImageIO, e.g. from an animated GIF.
 *
 */
public class ProcessedVideo extends ProcessedImage
{

    /**
     * Empty until setProcessedFrames; index i holds the faces of frame i as read by readFrames.
     */
    private List<List<ProcessedFace>> framesFaces = new ArrayList<List<ProcessedFace>>();

    public ProcessedVideo(File videoPath)
    {
        super(videoPath);
    }

    /**
     * Reads every frame of the file; a file ImageIO cannot read gives no frame.
     */
    public List<BufferedImage> readFrames()
    {
        List<BufferedImage> frames = new ArrayList<BufferedImage>();
        try
        {
            ImageInputStream input = ImageIO.createImageInputStream(getImagePath());
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // With no reader for the file's format, the list stays empty and the panel shows
            // nothing.
            if (readers.hasNext())
            {
                ImageReader reader = readers.next();
                reader.setInput(input);
                // getNumImages(true) lets the reader search the whole stream for an exact count.
                for (int i = 0; i < reader.getNumImages(true); i++)
                    frames.add(reader.read(i));
                // On an IOException the reader and stream are not closed here, and the frames read
                // before the failure are returned.
                reader.dispose();
            }
            input.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return frames;
    }

    /**
     * Faces found in frame n; none before the video is processed.
     */
    public List<ProcessedFace> getFrameFaces(int frame)
    {
        // Covers a frame past the results; a negative frame would throw.
        if (frame < framesFaces.size())
            return framesFaces.get(frame);
        return new ArrayList<ProcessedFace>();
    }

    /**
     * Stores the faces of each frame, then ends Processed like a picture.
     */
    public void setProcessedFrames(List<List<ProcessedFace>> framesFaces, String processingStatusMessage)
    {
        this.framesFaces = framesFaces;
        // The whole-video face list is left empty, so a video's faces come only from
        // getFrameFaces.
        setProcessed(new ArrayList<ProcessedFace>(), processingStatusMessage);
    }
}
