/*
 * Robolectric tests for the video player screen, opened with the Video_Url and, optionally,
 * From_Download extras. Playback runs on a shadow media player: open registers either media info
 * or a load exception for the file, and the player's position advances with the main looper clock.
 * The controls are found by walking the view tree from the seek bar. The tests read the seek bar's
 * progress, the play/pause icon's resource and the ad banner's visibility, and they check the
 * share chooser's send intent. A swipe test checks that a horizontal drag seeks in proportion to
 * the player's width.
 */
package toolkit.downloaderforfacebook.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Duration in milliseconds; it is also the seek bar's expected max and gives the "00:10"
     * label.
     */
    private static final int DURATION = 10000;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and replaced each time it is called, so a test that reopens works on the new
     * screen.
     */
    private VideoPlayerActivity activity;
    private VideoPlayer player;

    /** Opens the player on the file; known = the media player can read it. */
    private void open(File video, boolean known, boolean fromDownload) {
        // The shadow looks media up by DataSource, so this key is built from the same plain path
        // the intent carries.
        Uri uri = Uri.parse(video.getAbsolutePath());
        if (known) {
            // A preparation delay of zero means preparing finishes on the first idle after setup.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        } else {
            // For an unknown file, setting this data source throws the IOException, which stands
            // for a file that cannot be read.
            ShadowMediaPlayer.addException(DataSource.toDataSource(app, uri), new IOException("no such file"));
        }
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("Video_Url", video.getAbsolutePath());
        if (fromDownload) {
            intent.putExtra("From_Download", true);
        }
        activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        player = (VideoPlayer) activity.findViewById(R.id.bvp);
        // Runs the prepare and start callbacks, so playback has begun when the test starts
        // checking.
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, pre-order search that includes the starting view; it returns the first
        // match, or null if there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The play/pause button sits in the controls bar with the seek bar (the toolbar's back arrow comes first). */
    private ImageButton playPause() {
        return find((View) find(player, SeekBar.class).getParent(), ImageButton.class);
    }

    private int icon() {
        // The resource the drawable was loaded from, compared against the platform's play and
        // pause icons.
        return shadowOf(playPause().getDrawable()).getCreatedFromResId();
    }

    private int playFor(long ms) {
        // Advances the looper clock, and with it the shadow player's position, by ms, then reads
        // the seek bar that the player's updates keep in step.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return find(player, SeekBar.class).getProgress();
    }

    private View shareButton() {
        // The share button lives in the player's toolbar, not in the activity's own layout.
        return player.getToolbar().findViewById(R.id.FLShareA);
    }

    @Test
    public void playsTheGivenVideoAndPausesAndPlaysFromItsButton() throws Exception {
        open(temp.newFile("clip.mp4"), true, false);
        assertEquals(DURATION, find(player, SeekBar.class).getMax());
        assertEquals(View.GONE, player.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, icon());
        int position = playFor(1000);
        // Allows up to 100 ms of slack for the seek bar's update interval.
        assertTrue(position >= 900);
        // Playing a file that was not opened from a download hides the share button.
        assertEquals(View.GONE, shareButton().getVisibility());

        playPause().performClick();
        assertEquals(android.R.drawable.ic_media_play, icon());
        // The banner ad is shown while paused, and the position stands still.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_player_ad).getVisibility());
        position = playFor(1000);
        // Two equal readings 1 s apart show that the position stands still while paused.
        assertEquals(position, playFor(1000));

        playPause().performClick();
        assertEquals(android.R.drawable.ic_media_pause, icon());
        // Playback resumes from where it paused rather than from zero.
        assertTrue(playFor(1000) >= position + 900);
    }

    /** Taps Share and returns the stream of the send intent inside the chooser it starts. */
    private Uri share() {
        shareButton().performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // Returns the stream of the send intent, so callers can check which file is shared.
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void fromADownloadTheShareButtonSharesTheRecordedFile() throws Exception {
        File video = temp.newFile("clip.mp4");
        File holiday = temp.newFile("holiday_clip.mp4");
        new DownloadRecorder(app).savePath(video.getAbsolutePath());
        // holiday_clip.mp4 is recorded after clip.mp4 and its name ends with the same text, so a
        // suffix match would wrongly pick it.
        new DownloadRecorder(app).savePath(holiday.getAbsolutePath());
        open(video, true, true);
        assertEquals(View.VISIBLE, shareButton().getVisibility());

        // Only the record of this very file counts, not the newer one whose name ends the same.
        assertEquals(Uri.fromFile(video), share());
        // Sharing pauses the video.
        assertEquals(android.R.drawable.ic_media_play, icon());
        // Reopening replaces activity and player, so the second share comes from a fresh screen.
        open(holiday, true, true);
        assertEquals(Uri.fromFile(holiday), share());
    }

    @Test
    public void aDownloadWhoseFileAndRecordAreGoneLoadsNothingAndSharesNothing() throws Exception {
        // The file is never created and never recorded, and the exception makes loading fail.
        open(new File(temp.getRoot(), "gone.mp4"), false, true);
        // The loading spinner is hidden even when loading fails.
        assertEquals(View.GONE, player.findViewById(R.id.spin_kit).getVisibility());
        playPause().performClick();
        // After the click the icon still shows play, so nothing starts playing on a source that
        // failed to load.
        assertEquals(android.R.drawable.ic_media_play, icon());

        shareButton().performClick();
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        // Only the toast appears; no chooser is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void atTheEndTheAdShowsAndPlayStartsAgain() throws Exception {
        open(temp.newFile("clip.mp4"), true, false);
        // Running 500 ms past the end leaves the progress capped at the duration.
        assertEquals(DURATION, playFor(DURATION + 500));
        assertEquals(android.R.drawable.ic_media_play, icon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_player_ad).getVisibility());
        // The controls stay, with the position label (after the button) at the duration (last).
        ViewGroup controls = (ViewGroup) find(player, SeekBar.class).getParent();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The last child of the controls is the duration label, and child 1, right after the
        // button, is the position label.
        TextView duration = (TextView) controls.getChildAt(controls.getChildCount() - 1);
        assertEquals("00:10", duration.getText().toString());
        assertEquals(duration.getText(), ((TextView) controls.getChildAt(1)).getText());

        playPause().performClick();
        assertEquals(android.R.drawable.ic_media_pause, icon());
        // Between 900 and 2000 ms after 1 s of play shows that playback restarted from zero
        // instead of staying at the end.
        int position = playFor(1000);
        assertTrue(position >= 900 && position < 2000);
    }

    @Test
    public void aSwipeWithSeveralMovesSeeksByTheDistanceDragged() throws Exception {
        open(temp.newFile("clip.mp4"), true, false);
        // Pausing first keeps playback from moving the progress during the swipe.
        playPause().performClick();
        int start = find(player, SeekBar.class).getProgress();
        // The swipe runs along the vertical middle of the player.
        float y = player.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The moves step by 10 px from 120, but the expected seek uses the whole 130 px from the
        // down point at x 10 to x 140.
        for (float x : new float[]{120, 130, 140}) {
            player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 140, y, 0));
        // Dragged 130 px to the right: 130 / width of the whole video.
        assertEquals(start + 130 * DURATION / player.getWidth(), find(player, SeekBar.class).getProgress(), 1);
    }
}
