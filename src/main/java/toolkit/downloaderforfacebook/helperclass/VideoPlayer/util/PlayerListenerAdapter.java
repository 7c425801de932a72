/*
 * Implements every PlayerListener callback with an empty body. A listener can extend it and
 * override only the events it handles, and every other callback does nothing.
 */
package toolkit.downloaderforfacebook.helperclass.VideoPlayer.util;

import toolkit.downloaderforfacebook.helperclass.VideoPlayer.VideoPlayer;

public class PlayerListenerAdapter implements toolkit.downloaderforfacebook.helperclass.VideoPlayer.PlayerListener
{
    @Override
    public void onPrepared(VideoPlayer player)
    {
    }

    @Override
    public void onError(VideoPlayer player, Exception e)
    {
    }

    @Override
    public void onPlay(VideoPlayer player)
    {
    }

    @Override
    public void onPause(VideoPlayer player)
    {
    }

    @Override
    public void onPlayWhenReadyChanged(VideoPlayer player, boolean playWhenReady)
    {
    }

    @Override
    public void onBuffering(VideoPlayer player)
    {
    }

    @Override
    public void onCompletion(VideoPlayer player)
    {
    }

    @Override
    public void onPositionChanged(int position)
    {
    }
}
