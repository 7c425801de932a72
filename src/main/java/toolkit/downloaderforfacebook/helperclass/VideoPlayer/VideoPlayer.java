/*
 * Builds its own child views in code and drives a single MediaPlayer through them. setSource
 * prepares asynchronously; onPrepared sizes the seek bar in milliseconds and starts playback if
 * start or setAutoPlay asked for it. While playing, a main-thread runnable reposts itself every
 * 100 ms to move the seek bar, the label and the listeners; pause, completion, error, a new source
 * and detaching each cancel it. The SurfaceHolder callbacks attach or detach the display as the
 * surface comes and goes, independent of when the source is set. Swipes seek, change the music
 * volume on the right half, or change the window brightness on the left.
 */
package toolkit.downloaderforfacebook.helperclass.VideoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.util.PlayerListenerAdapter;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.util.PlayerUtils;

/**
 * A video view playing one source with the framework's MediaPlayer: a toolbar on top, play/pause,
 * seek bar and time labels at the bottom, and swipes to seek and change volume or brightness.
 */
public class VideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback
{
    /**
     * Bound to the main looper, so progressRunnable updates the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toolbar toolbar;
    private LinearLayout controls;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private TextView positionLabel, durationLabel;
    private ProgressBar loadingView;

    /**
     * Created on the first setSource, reset on later ones, and released and nulled on detach;
     * every use checks it for null.
     */
    private MediaPlayer player;
    /**
     * Kept from surfaceCreated so that a player made later can be given the display in setSource.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Null until attachWindow is called; without it, vertical swipes on the left half change
     * nothing.
     */
    private Window window;
    /**
     * Starts as a PlayerListenerAdapter instance, so the unchecked calls on it have a target
     * before setCallback is used.
     */
    private PlayerListener callback = new PlayerListenerAdapter();
    private VideoProgressListener progressCallback;
    /**
     * prepared is true only between onPrepared and the next reset, error or release; start, pause
     * and seekTo act on the player only then. autoPlay records a start or pause asked for before
     * that point.
     */
    private boolean prepared, autoPlay;

    // Reports the position every 100 ms while playing; start() posts it, pausing stops it.
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops without reposting once the player is released or is between sources.
            if (player == null || !prepared) return;
            int position = player.getCurrentPosition();
            showPosition(position);
            callback.onPositionChanged(position);
            if (progressCallback != null) progressCallback.onVideoProgressUpdate(position, player.getDuration());
            // Reposts only while playing, so the loop ends by itself once playback stops.
            if (player.isPlaying()) handler.postDelayed(this, 100);
        }
    };

    public VideoPlayer(Context context)
    {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        // 8 dp converted to pixels; at density 2 this is 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // Added first, so every later child is drawn on top of the video.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        loadingView = new ProgressBar(context);
        loadingView.setId(R.id.spin_kit);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        toolbar = new Toolbar(context);
        // Translucent black lets the video show behind the toolbar.
        toolbar.setBackgroundColor(0x88000000);
        FrameLayout shareFrame = new FrameLayout(context);
        shareFrame.setId(R.id.FLShareA);
        TextView shareText = new TextView(context);
        shareText.setText("Share");
        shareText.setTextColor(Color.WHITE);
        shareText.setGravity(Gravity.CENTER_VERTICAL);
        shareText.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_share, 0, 0, 0);
        shareText.setPadding(pad, pad, pad, pad);
        shareFrame.addView(shareText);
        // The share item sits at the end of the toolbar, and the FLShareA id lets callers look it
        // up.
        toolbar.addView(shareFrame, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0x88000000);
        playPauseButton = new ImageButton(context);
        // Shows the play icon before any player exists.
        showPlaying(false);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A press before preparation goes to start, which only records autoPlay.
                if (player != null && player.isPlaying()) pause();
                else start();
            }
        });
        positionLabel = new TextView(context);
        durationLabel = new TextView(context);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Only user drags seek; showPosition's setProgress arrives with fromUser false, so
                // updates from playback never seek the player back.
                if (fromUser) seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
            }
        });
        controls.addView(playPauseButton);
        controls.addView(positionLabel);
        // Zero width with weight 1 lets the seek bar take the width left between the two labels.
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        controls.addView(durationLabel);
        for (TextView label : new TextView[]{positionLabel, durationLabel})
        {
            label.setTextColor(Color.WHITE);
            label.setText(PlayerUtils.formatTime(0, false));
            label.setPadding(pad, 0, pad, 0);
        }
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnTouchListener(new SwipeListener()
        {
            // 0 = seek, 1 = volume, 2 = brightness, -1 = nothing; value is what the swipe changes
            private int mode;
            private float value;

            @Override
            public void onTap()
            {
                // The tap toggles on the bottom bar's visibility; showControls and hideControls
                // keep the toolbar and the bar in step.
                if (controls.getVisibility() == VISIBLE) hideControls();
                else showControls();
            }

            @Override
            public void onSwipeStart(Direction direction)
            {
                // A horizontal swipe seeks, starting from the bar's current progress, which is in
                // milliseconds once the video is prepared.
                if (direction == Direction.LEFT || direction == Direction.RIGHT)
                {
                    mode = 0;
                    value = seekBar.getProgress();
                }
                else if (startX >= getWidth() / 2)
                {
                    mode = 1;
                    // Vertical swipes on the right half change the music stream volume.
                    value = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                else if (window != null)
                {
                    mode = 2;
                    value = window.getAttributes().screenBrightness;
                    // A negative brightness means the window follows the system setting.
                    if (value < 0) value = 0.5f;
                }
                else mode = -1;
            }

            @Override
            public void onSwipeMove(Direction direction, float delta)
            {
                // LEFT and DOWN flip the sign of delta, so they move the value the opposite way to
                // RIGHT and UP.
                if (direction == Direction.LEFT || direction == Direction.DOWN) delta = -delta;
                if (mode == 0)
                {
                    // A swipe across the whole width covers the whole video.
                    value = Math.max(0, Math.min(seekBar.getMax(), value + delta * seekBar.getMax() / getWidth()));
                    // Only the label follows the finger; the player seeks once, in onSwipeEnd.
                    // With a max of 60000 ms and a width of 1080 px, a 540 px swipe moves the
                    // value by 30000 ms.
                    positionLabel.setText(PlayerUtils.formatTime((long) value, false));
                }
                else if (mode == 1)
                {
                    // A swipe over the whole height goes from silent to full volume.
                    int max = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // value stays a float, so small moves add up between rounded steps; with a max
                    // of 15 and a height of 1500 px, each 100 px adds one step.
                    value = Math.max(0, Math.min(max, value + delta * max / getHeight()));
                    // With flags 0, the system volume panel is not requested.
                    getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(value), 0);
                }
                else if (mode == 2)
                {
                    // A swipe over the whole height spans the full 0.01 to 1 range, and the 0.01
                    // floor keeps the brightness above zero.
                    value = Math.max(0.01f, Math.min(1f, value + delta / getHeight()));
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.screenBrightness = value;
                    // The attributes must be set back on the window for the change to take effect.
                    window.setAttributes(attributes);
                }
            }

            @Override
            public void onSwipeEnd()
            {
                // Seeks once, to the clamped value the swipe reached.
                if (mode == 0) seekTo((int) value);
            }
        });
    }

    // The play/pause button shows what a press will do.
    private void showPlaying(boolean playing)
    {
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(playing ? "Pause" : "Play");
    }

    private void showPosition(int position)
    {
        // Shared by the progress loop, seekTo and onCompletion, so the bar and the label always
        // move together.
        seekBar.setProgress(position);
        positionLabel.setText(PlayerUtils.formatTime(position, false));
    }

    private AudioManager getAudioManager()
    {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Prepares the source asynchronously; it plays once prepared if auto play is set.
     */
    public void setSource(Uri source)
    {
        // Stops progress reports for the old source before anything else.
        handler.removeCallbacks(progressRunnable);
        if (player == null)
        {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnBufferingUpdateListener(this);
        }
        else player.reset();
        prepared = false;
        loadingView.setVisibility(VISIBLE);
        try
        {
            player.setDataSource(getContext(), source);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) player.setDisplay(surfaceHolder);
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            loadingView.setVisibility(GONE);
            // Any failure while setting the source goes to the callback, and the player stays
            // unprepared.
            callback.onError(this, e);
        }
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    public void showControls()
    {
        toolbar.setVisibility(VISIBLE);
        controls.setVisibility(VISIBLE);
    }

    public void hideControls()
    {
        toolbar.setVisibility(GONE);
        controls.setVisibility(GONE);
    }

    public void setCallback(PlayerListener callback)
    {
        this.callback = callback;
    }

    /**
     * The listener gets (position, duration) in milliseconds while the video plays.
     */
    public void setProgressCallback(VideoProgressListener progressCallback)
    {
        this.progressCallback = progressCallback;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays now if prepared, otherwise as soon as it is.
     */
    public void start()
    {
        if (player == null || !prepared)
        {
            // Remembered so that onPrepared starts playback.
            autoPlay = true;
            return;
        }
        // Returning when already playing avoids posting a second progress loop.
        if (player.isPlaying()) return;
        player.start();
        showPlaying(true);
        handler.post(progressRunnable);
        callback.onPlay(this);
    }

    public void pause()
    {
        if (player == null || !prepared)
        {
            // Cancels a start that was asked for before preparation.
            autoPlay = false;
            return;
        }
        if (!player.isPlaying()) return;
        player.pause();
        showPlaying(false);
        handler.removeCallbacks(progressRunnable);
        callback.onPause(this);
    }

    public void seekTo(int position)
    {
        // Seeks before preparation are dropped.
        if (player == null || !prepared) return;
        player.seekTo(position);
        showPosition(position);
    }

    /**
     * The window whose brightness a vertical swipe on the left half changes.
     */
    public void attachWindow(Window window)
    {
        this.window = window;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        loadingView.setVisibility(GONE);
        // The seek bar's units become milliseconds, matching getCurrentPosition and seekTo.
        seekBar.setMax(mediaPlayer.getDuration());
        durationLabel.setText(PlayerUtils.formatTime(mediaPlayer.getDuration(), false));
        callback.onPrepared(this);
        if (autoPlay) start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        handler.removeCallbacks(progressRunnable);
        showPlaying(false);
        // Snaps the bar and the label to the end, since the last 100 ms report can fall short of
        // the duration.
        showPosition(seekBar.getMax());
        callback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Stays unprepared until the next setSource, so start, pause and seekTo stop acting on the
        // player.
        prepared = false;
        handler.removeCallbacks(progressRunnable);
        loadingView.setVisibility(GONE);
        showPlaying(false);
        callback.onError(this, new Exception("MediaPlayer error " + what + ", " + extra));
        // Handled here, so the player does not also report a completion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
    {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
        {
            loadingView.setVisibility(VISIBLE);
            callback.onBuffering(this);
        }
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) loadingView.setVisibility(GONE);
        // Returning false marks the info as not handled.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
    {
        // Maps the percentage onto the millisecond range: 25% of a 60000 max shows buffered up to
        // 15000.
        seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceHolder = holder;
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        surfaceHolder = null;
        // Detaches from the surface being destroyed; the player keeps its state and gets the
        // display again in surfaceCreated.
        if (player != null) player.setDisplay(null);
    }

    // The player is released with the view, so playback stops when its screen goes away.
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        handler.removeCallbacks(progressRunnable);
        // A released player cannot be reused; nulling it makes a later setSource build a new one.
        if (player != null) player.release();
        player = null;
        prepared = false;
    }
}
