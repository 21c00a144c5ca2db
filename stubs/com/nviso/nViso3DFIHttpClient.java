/*
 * Stand-in for the emotion web service's HTTP client and for the service itself, neither of which
 * can be had. It uses no network: each result is worked out here from the picture's own pixels.
 */
package com.nviso;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import nv.ProcessedFace;
import nv.ProcessedImage;
import nv.ProcessedStream;
import nv.ProcessedVideo;

/**
 * Sends pictures to the emotion API and hands the answer back to each item.
 *
 */
public class nViso3DFIHttpClient
{

    private String appId;
    private String appKey;

    public nViso3DFIHttpClient(String appId, String appKey)
    {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void processEmotionImageByUpload(ProcessedImage processedImage)
    {
        BufferedImage picture = null;
        try
        {
            picture = ImageIO.read(processedImage.getImagePath());
        } catch (IOException e)
        {
            // left null: reported as an unreadable image
        }
        List<ProcessedFace> faces = new ArrayList<ProcessedFace>();
        String message = findFaces(picture, faces);
        processedImage.setProcessed(faces, message);
    }

    /**
     * Each image of the stream is sent as one image.
     */
    public void processEmotionStreamByUpload(ProcessedStream processedStream)
    {
        for (int i = 0; i < processedStream.getImages().getSize(); i++)
            processEmotionImageByUpload(processedStream.getImages().getElementAt(i));
    }

    /**
     * Each frame of the video is sent as one image.
     */
    public void processEmotionVideoByUpload(ProcessedVideo processedVideo)
    {
        List<BufferedImage> pictures = processedVideo.readFrames();
        List<List<ProcessedFace>> framesFaces = new ArrayList<List<ProcessedFace>>();
        String message = pictures.isEmpty() ? findFaces(null, null) : "";
        for (BufferedImage picture : pictures)
        {
            List<ProcessedFace> faces = new ArrayList<ProcessedFace>();
            message = findFaces(picture, faces);
            framesFaces.add(faces);
        }
        processedVideo.setProcessedFrames(framesFaces, message);
    }

    /**
     * The service's answer for one picture: adds the face found to faces and returns the status
     * message. A picture of one colour has no face; else the one face gives the i-th emotion the
     * share of pixels whose brightness falls in the i-th equal band of 0..255.
     */
    private String findFaces(BufferedImage picture, List<ProcessedFace> faces)
    {
        if (appId.isEmpty() || appKey.isEmpty())
            return "Invalid application ID or key";
        if (picture == null)
            return "Cannot read image";

        int bands = ProcessedFace.ALL_EMOTIONS.length;
        int[] counts = new int[bands];
        int first = picture.getRGB(0, 0);
        boolean oneColour = true;
        for (int y = 0; y < picture.getHeight(); y++)
        {
            for (int x = 0; x < picture.getWidth(); x++)
            {
                int rgb = picture.getRGB(x, y);
                oneColour &= rgb == first;
                int brightness = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
                counts[brightness * bands / 256]++;
            }
        }
        if (oneColour)
            return "";

        Map<String, Double> profile = new HashMap<String, Double>();
        double pixels = picture.getWidth() * picture.getHeight();
        for (int i = 0; i < bands; i++)
            profile.put(ProcessedFace.ALL_EMOTIONS[i], counts[i] / pixels);
        faces.add(new ProcessedFace(profile));
        return "";
    }
}
