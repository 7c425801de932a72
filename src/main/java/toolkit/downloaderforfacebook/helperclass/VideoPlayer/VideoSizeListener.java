package toolkit.downloaderforfacebook.helperclass.VideoPlayer;

/**
 * Receives the video's pixel dimensions whenever they change.
 */
@SuppressWarnings("WeakerAccess")
public interface VideoSizeListener
{
    void onVideoSizeChanged(int width, int height);
}
