/*
 * Callbacks through which a VideoPlayer reports preparation, errors, play and pause,
 * play-when-ready changes, buffering, completion and a new position.
 */
package toolkit.downloaderforfacebook.helperclass.VideoPlayer;

@SuppressWarnings("WeakerAccess")
public interface PlayerListener
{
    void onPrepared(VideoPlayer player);

    void onError(VideoPlayer player, Exception e);

    void onPlay(VideoPlayer player);

    void onPause(VideoPlayer player);

    void onPlayWhenReadyChanged(VideoPlayer player, boolean playWhenReady);

    void onBuffering(VideoPlayer player);

    void onCompletion(VideoPlayer player);

    void onPositionChanged(int position);
}
