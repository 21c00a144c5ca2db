package nv;

import java.util.Map;

/**
 * One face found by the emotion API, with the value of each emotion.
 *
 */
public class ProcessedFace
{

    /**
     * Emotion keys in the order of the CSV columns.
     */
    public static final String[] ALL_EMOTIONS = {"anger", "disgust", "fear", "happiness", "neutral", "sadness", "surprise"};

    /**
     * Kept as passed in; the emotion panel reads one value for every ALL_EMOTIONS key from it.
     */
    private Map<String, Double> emotionProfile;

    /**
     * Creates a face with a value for every key of ALL_EMOTIONS.
     */
    public ProcessedFace(Map<String, Double> emotionProfile)
    {
        this.emotionProfile = emotionProfile;
    }

    public Map<String, Double> getEmotionProfile()
    {
        return emotionProfile;
    }
}
