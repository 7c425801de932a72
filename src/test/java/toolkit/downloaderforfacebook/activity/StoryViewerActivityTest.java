/*
 * Robolectric tests for the story viewer, always opened the real way: by tapping an item in Home's
 * saved row and starting the intent that tap produces. Image stories advance on a progress bar
 * that ticks from a real timer thread. Video stories play through shadow media players, whose
 * clock moves with the main looper. record and recordClip add files to the download records.
 * openFromRow opens the viewer and keeps its controller for teardown. page and bar find the
 * current page's views. waitFor polls in real time for timer-driven changes. The players list and
 * the controller are the state a test and its teardown share.
 */
package toolkit.downloaderforfacebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;

@RunWith(RobolectricTestRunner.class)
public class StoryViewerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by openFromRow, so it stays null when a test fails before opening the viewer.
     */
    private ActivityController<StoryViewerActivity> controller;
    // Each media player the viewer makes, in order; filled once a test records a clip.
    private final List<MediaPlayer> players = new ArrayList<>();

    // The image stories tick on a java.util.Timer; destroying the viewer cancels it.
    @After
    public void destroyViewer() {
        // The lifecycle steps run in their normal order, pause, stop and then destroy, so the
        // viewer's own teardown code runs as it would on a device.
        if (controller != null) controller.pause().stop().destroy();
    }

    private String record(String name) throws Exception {
        // Returns the absolute path, which recordClip turns into the media data source and the
        // share test compares against the shared stream.
        File file = folder.newFile(name);
        new DownloadRecorder(context).savePath(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    // Records a clip that the media player plays for the given time.
    private void recordClip(String name, int duration) throws Exception {
        // The data source is built from the same path the viewer gets, so the shadow player finds
        // this info when it is asked to play that file. The second MediaInfo argument is a
        // preparation delay of zero.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(record(name))),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The create listener is static and is replaced on each call; it appends each new player,
        // so players.get(0) is the first one the viewer created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper without waiting for the timer thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens Home and taps the given item of its saved row; the viewer opens from the intent it starts.
    private StoryViewerActivity openFromRow(int index) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets Home load and lay out its row, since getChildAt only reaches children that
        // are already attached.
        idle();
        RecyclerView row = home.findViewById(R.id.RVStatusList);
        row.getChildAt(index).findViewById(R.id.ivStoryImage).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(StoryViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is stored so that destroyViewer can shut the viewer down after the test.
        controller = Robolectric.buildActivity(StoryViewerActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    // The page of the story shown now.
    private static View page(StoryViewerActivity viewer) {
        // The pager keeps neighbouring pages alive as well, so the fragment is matched by its
        // POSITION argument rather than taken first.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StoryViewerActivity.PlaceholderFragment
                    && fragment.getArguments().getInt("POSITION") == viewer.viewPager.getCurrentItem()) return fragment.getView();
        }
        throw new AssertionError("no page for " + viewer.viewPager.getCurrentItem());
    }

    private static ProgressBar bar(StoryViewerActivity viewer) {
        return page(viewer).findViewById(R.id.PBStory);
    }

    // The image bar ticks on a real timer thread that posts to the main looper: wait up to 5 s.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time because the timer thread runs in real time, not on Robolectric's
        // looper clock.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives the timer thread a chance to post its updates, and idle then runs
            // them on the main looper.
            Thread.sleep(5);
            idle();
        }
        // Fails the test if the condition still does not hold after about 5 s.
        assertTrue(condition.getAsBoolean());
    }

    private static Intent shareFrom(StoryViewerActivity viewer) {
        page(viewer).findViewById(R.id.FLShare).performClick();
        idle();
        // The share tap starts a chooser that wraps the send intent; both actions are checked
        // before the send intent is returned.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void imageStoriesOpenAtTheTappedItemShareSkipAndCloseAfterTheLast() throws Exception {
        record("a.jpg");
        record("b.jpg");
        String c = record("c.jpg");
        record("d.jpg");
        // The row is newest first: d, c, b, a.
        final StoryViewerActivity viewer = openFromRow(1);
        // Item 1 in the row is c, and the pager opens at the same index.
        assertEquals(1, viewer.viewPager.getCurrentItem());

        Intent send = shareFrom(viewer);
        // The shared stream is file c, which proves the viewer opened on the tapped story.
        assertEquals(Uri.fromFile(new File(c)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());

        // A tap on the page skips straight to the next story.
        page(viewer).findViewById(R.id.RLClick).performClick();
        idle();
        assertEquals(2, viewer.viewPager.getCurrentItem());

        // A full bar moves on to the next story ...
        assertEquals(5000, bar(viewer).getMax());
        // Setting the bar near its 5000 maximum lets a single tick fill it, instead of waiting out
        // the whole story.
        bar(viewer).setProgress(4950);
        waitFor(() -> viewer.viewPager.getCurrentItem() == 3);
        // ... whose bar starts empty; on the last story a full bar closes the viewer.
        assertTrue(bar(viewer).getProgress() < 5000);
        assertFalse(viewer.isFinishing());
        bar(viewer).setProgress(4950);
        // Item 3 is the last story (a), so filling its bar finishes the viewer rather than moving
        // on.
        waitFor(viewer::isFinishing);
    }

    @Test
    public void videoStoryPlaysWithItsBarFollowingAndATapOnTheLastCloses() throws Exception {
        recordClip("clip.mp4", 10000);
        record("photo.jpg");

        // The row is newest first: photo, clip.
        StoryViewerActivity viewer = openFromRow(1);
        assertEquals(1, viewer.viewPager.getCurrentItem());
        // Exactly one player was made, and it belongs to the clip.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        // Advancing the looper clock by 1 s moves the shadow player's position forward by the same
        // amount.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(10000, bar(viewer).getMax());
        // The bar takes the position each 100 ms while the video plays.
        int behind = players.get(0).getCurrentPosition() - bar(viewer).getProgress();
        // The bar may trail the player by less than one 100 ms update step, and it is never ahead.
        assertTrue(bar(viewer).getProgress() >= 1000 && behind >= 0 && behind < 100);

        assertEquals("video/*", shareFrom(viewer).getType());

        page(viewer).findViewById(R.id.RLClick).performClick();
        // The clip is the last story, so a tap finishes the viewer straight away.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aVideoStoryRewindsAtItsEndAndTheNextStoryStarts() throws Exception {
        record("photo.jpg");
        recordClip("clip.mp4", 2000);

        // The row is newest first: clip, photo.
        final StoryViewerActivity viewer = openFromRow(0);
        assertTrue(players.get(0).isPlaying());
        // 2500 ms is past the 2000 ms clip, so the completion callback runs within this idle.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertFalse(players.get(0).isPlaying());
        // At the end the player stops and is rewound to the start.
        assertEquals(0, players.get(0).getCurrentPosition());
        assertEquals(1, viewer.viewPager.getCurrentItem());
        final ProgressBar bar = bar(viewer);
        // The photo's bar is driven by the real timer, so its first tick is waited for.
        waitFor(() -> bar.getProgress() > 0);
    }

    // A playing 10 s clip newest in the row, before two images; the viewer opens on the clip.
    private StoryViewerActivity openOnAPlayingVideo() throws Exception {
        // The clip is recorded last, so it is newest and appears first in the row, at index 0.
        record("a.jpg");
        record("b.jpg");
        recordClip("clip.mp4", 10000);
        StoryViewerActivity viewer = openFromRow(0);
        assertTrue(players.get(0).isPlaying());
        return viewer;
    }

    private static void touch(View view, long down, int action) {
        // The down time stays fixed while the event time is now, so a DOWN and an UP with the same
        // down value form one gesture at point (10, 10).
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void aTapOnAPlayingVideoMovesOnOneStoryAndLeavesTheVideoPaused() throws Exception {
        StoryViewerActivity viewer = openOnAPlayingVideo();
        View click = page(viewer).findViewById(R.id.RLClick);
        long down = SystemClock.uptimeMillis();
        touch(click, down, MotionEvent.ACTION_DOWN);
        // The UP comes before the long-press timeout, so the gesture counts as a tap.
        touch(click, down, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, viewer.viewPager.getCurrentItem());
        // Leaving the video page pauses its player, and the player is not resumed afterwards.
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void holdingAVideoPausesItInPlaceUntilLetGoAndShareKeepsItPaused() throws Exception {
        StoryViewerActivity viewer = openOnAPlayingVideo();
        View click = page(viewer).findViewById(R.id.RLClick);
        long down = SystemClock.uptimeMillis();
        touch(click, down, MotionEvent.ACTION_DOWN);
        // Advancing 300 ms past the long-press timeout makes the hold register as a long press.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 300, TimeUnit.MILLISECONDS);
        // A hold keeps the current story instead of skipping it.
        assertEquals(0, viewer.viewPager.getCurrentItem());
        assertFalse(players.get(0).isPlaying());
        assertEquals(View.GONE, bar(viewer).getVisibility());
        assertEquals(View.GONE, page(viewer).findViewById(R.id.LLBottom).getVisibility());

        // Letting go resumes the held video on the same story.
        touch(click, down, MotionEvent.ACTION_UP);
        idle();
        assertEquals(0, viewer.viewPager.getCurrentItem());
        assertTrue(players.get(0).isPlaying());
        assertEquals(View.VISIBLE, bar(viewer).getVisibility());

        assertEquals("video/*", shareFrom(viewer).getType());
        // Sharing pauses the video, and it stays paused: after another second it is still on the
        // same story and not playing.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(0, viewer.viewPager.getCurrentItem());
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void holdingAnImageStoryPausesItsBarAndHidesTheOverlayUntilLetGo() throws Exception {
        record("a.jpg");
        record("b.jpg");
        final StoryViewerActivity viewer = openFromRow(0);
        View click = page(viewer).findViewById(R.id.RLClick);
        final ProgressBar bar = bar(viewer);
        // Wait until the timer has started ticking, so that a held value above zero can be
        // compared later.
        waitFor(() -> bar.getProgress() > 0);

        long down = SystemClock.uptimeMillis();
        touch(click, down, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, page(viewer).findViewById(R.id.LLBottom).getVisibility());
        int held = bar.getProgress();
        // A real sleep is used because the timer runs on its own thread; if the progress is
        // unchanged afterwards, the bar is paused.
        Thread.sleep(200);
        idle();
        assertEquals(held, bar.getProgress());

        // Letting go resumes the same story, not a skip.
        touch(click, down, MotionEvent.ACTION_UP);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, viewer.viewPager.getCurrentItem());
        // After letting go, progress rises past the held value, which proves the same bar resumed.
        waitFor(() -> bar.getProgress() > held);
    }
}
