package nv;

/**
 * A stream of pictures, each sent to the emotion API as one image.
 *
 */
public class ProcessedStream
{

    /**
     * Created once; the getter returns this same model, so additions show in any list using it.
     */
    private ProcessedImageListModel images = new ProcessedImageListModel();

    public ProcessedImageListModel getImages()
    {
        return images;
    }
}
