package toolkit.downloaderforfacebook.helperclass.VideoPlayer;

/**
 * Receives the playback position and the video's duration as the video plays.
 */
@SuppressWarnings("WeakerAccess")
public interface VideoProgressListener
{
    void onVideoProgressUpdate(int position, int duration);
}
