/*
 * Robolectric tests for DownloadsActivity, whose two pager pages list recorded photos in a grid
 * and recorded videos in a list. Records are written through DownloadRecorder before open() builds
 * the activity and drains the main looper. The tests then click, long-press and select cells, and
 * read results from the intents started, the dialogs shown and the files and records left behind.
 * Deletes finish on a background thread, so waitFor polls the file system and views while idling
 * the main looper. Records held as plain file paths and as document URIs under a chosen folder are
 * both covered.
 */
package toolkit.downloaderforfacebook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import toolkit.downloaderforfacebook.DocumentFolderProvider;
import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPagerBase;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;
import toolkit.downloaderforfacebook.model.MediaItem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    /**
     * Holds the real files the records point to; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DownloadsActivity activity;

    /** A real file (when kept) recorded as the downloaders record it. */
    private File record(String name, boolean keep) throws Exception {
        // When keep is false the file is never written, so its record names a path that does not
        // exist.
        File file = new File(folder.getRoot(), name);
        if (keep) {
            Files.write(file.toPath(), new byte[]{1, 2, 3});
        }
        save(file.getPath());
        return file;
    }

    /**
     * The recorder is closed after each write through try-with-resources, and a new one is opened
     * per call.
     */
    private void save(String location) {
        try (DownloadRecorder recorder = new DownloadRecorder(RuntimeEnvironment.getApplication())) {
            recorder.savePath(location);
        }
    }

    /**
     * Reads the records back as their location strings, so tests can check which ones survived
     * opening or deleting.
     */
    private ArrayList<String> recorded() {
        ArrayList<String> paths = new ArrayList<>();
        try (DownloadRecorder recorder = new DownloadRecorder(RuntimeEnvironment.getApplication())) {
            for (MediaItem item : recorder.loadPaths()) {
                paths.add(item.getLocation());
            }
        }
        return paths;
    }

    /**
     * Draining the main looper after setup lets work posted during creation, such as filling the
     * pages, finish before the test looks.
     */
    private void open() {
        activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the view of the first attached fragment of the given class and fails if none is
     * attached.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * position is a child index among attached views, which equals the adapter position only while
     * the list is not scrolled.
     */
    private View cell(RecyclerView grid, int position, int id) {
        return grid.getChildAt(position).findViewById(id);
    }

    /** The intent inside the share chooser the screen started. */
    private Intent shared() {
        // Each share first opens a chooser, and the real send intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void confirm(String message) {
        // Checks the confirm text before pressing the positive button, so the right kind of delete
        // is confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits up to 10 s for the delete task's background thread, idling the main looper. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Deadline 10 s ahead; each round sleeps 10 ms so the background delete can progress, then
        // idles the looper so its posted result reaches the views.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Checked once more so a timeout fails here rather than at a later, less clear assertion.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Advances the main looper clock by ms, running animations and delayed posts that are due in
     * that time.
     */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void photosListOpenFullScreenShareAndDeleteOne() throws Exception {
        // Recorded in the order a, b, gone, c; gone.jpg has no file, and c.mp4 belongs on the
        // video page.
        File older = record("a.jpg", true);
        File newer = record("b.jpg", true);
        File gone = record("gone.jpg", false);
        File video = record("c.mp4", true);
        open();
        View root = page(DownloadsActivity.DownloadedImageFragment.class);
        RecyclerView grid = root.findViewById(R.id.advanced_grid);
        // Two photo cells: gone.jpg is left out, and the video goes to the other page, which has
        // one row.
        assertEquals(2, grid.getChildCount());
        assertEquals(1, ((RecyclerView) page(DownloadsActivity.DownloadedVideoFragment.class).findViewById(R.id.RVVideoList)).getChildCount());
        // Opening the screen also drops the record whose file is missing.
        assertFalse(recorded().contains(gone.getPath()));

        // The second cell (the older photo) opens full screen; its page's share shares it.
        cell(grid, 1, R.id.IVImageView).performClick();
        // 500 ms lets the opening animation run before visibility and alpha are read.
        idle(500);
        ViewPager pager = root.findViewById(R.id.advanced_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.advanced_full_toolbar).getVisibility());
        assertEquals(1, pager.getCurrentItem());
        View shown = ((GalleryPagerBase) pager.getAdapter()).getPageHolder(1).view;
        assertEquals(1f, shown.getAlpha(), 0f);
        root.findViewById(R.id.FLShareA).performClick();
        assertEquals(Uri.fromFile(older), shared().getParcelableExtra(Intent.EXTRA_STREAM));
        // Paging fades the page that slides away.
        pager.beginFakeDrag();
        // Dragging a quarter of the width fades the page to 1 − 0.25 = 0.75 alpha.
        pager.fakeDragBy(pager.getWidth() / 4f);
        assertEquals(0.75f, shown.getAlpha(), 0.01f);
        pager.endFakeDrag();
        // The first back only closes full screen; the activity must not finish.
        activity.onBackPressed();
        idle(500);
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(activity.isFinishing());

        // Long press selects the newest photo; Share sends it, Delete removes file and record.
        cell(grid, 0, R.id.IVImageView).performLongClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.RLSelectionMode).getVisibility());
        assertEquals("1", ((TextView) root.findViewById(R.id.TVCount)).getText().toString());
        root.findViewById(R.id.FLShare).performClick();
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));
        root.findViewById(R.id.FLDelete).performClick();
        confirm("Delete this photo?");
        // Waits until the file is gone and the grid is down to one cell, since the delete ends off
        // the main thread.
        waitFor(() -> !newer.exists() && grid.getChildCount() == 1);
        idle(300);
        assertEquals(View.GONE, root.findViewById(R.id.RLSelectionMode).getVisibility());
        // Left are a.jpg and c.mp4; gone.jpg was already dropped on open and b.jpg was just
        // deleted.
        assertEquals(2, recorded().size());
        assertTrue(recorded().contains(older.getPath()) && recorded().contains(video.getPath()));

        // With no gallery or selection open, back leaves the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videosPlaySelectAllShareAndDeleteSeveral() throws Exception {
        File first = record("v1.mp4", true);
        File second = record("v2.mp4", true);
        open();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        idle(500);
        View root = page(DownloadsActivity.DownloadedVideoFragment.class);
        RecyclerView list = root.findViewById(R.id.RVVideoList);
        assertEquals(2, list.getChildCount());

        // Row 0 is v2.mp4, the newer record, and tapping it plays the local file.
        cell(list, 0, R.id.ivImage).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(second.getPath(), play.getStringExtra("Video_Url"));
        assertTrue(play.getBooleanExtra("From_Download", false));

        cell(list, 0, R.id.ivImage).performLongClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.RLSelectionMode).getVisibility());
        root.findViewById(R.id.FLShare).performClick();
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(second), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Select all raises the count from the one long-pressed item to both.
        root.findViewById(R.id.FLCheck).performClick();
        assertEquals("2", ((TextView) root.findViewById(R.id.TVCount)).getText().toString());
        idle(1100);
        root.findViewById(R.id.FLShare).performClick();
        send = shared();
        // More than one item switches the share to ACTION_SEND_MULTIPLE with a list of stream
        // URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.contains(Uri.fromFile(first)) && uris.contains(Uri.fromFile(second)) && uris.size() == 2);

        root.findViewById(R.id.FLDelete).performClick();
        confirm("Delete the selected videos?");
        // The adapter count is checked because an empty list has no children to count.
        waitFor(() -> !first.exists() && !second.exists() && list.getAdapter().getItemCount() == 0);
        idle(300);
        assertTrue(recorded().isEmpty());
        assertEquals(View.VISIBLE, root.findViewById(R.id.TVNOVideo).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.RLSelectionMode).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void goneDocumentDroppedNothingSelectedHintsFullScreenDeleteStays() throws Exception {
        // Saved before the chosen-folder flag is set, so this record is a plain path.
        File photo = record("a.jpg", true);
        // A record made with a chosen folder holds a document URI, checked through DocumentFile.
        new StorageHelper(RuntimeEnvironment.getApplication()).markMainDirSelected();
        // After open, only one cell and one record remain, so this document must be found missing
        // and dropped.
        save("content://toolkit.downloaderforfacebook.none/document/gone.jpg");
        open();
        View root = page(DownloadsActivity.DownloadedImageFragment.class);
        RecyclerView grid = root.findViewById(R.id.advanced_grid);
        assertEquals(1, grid.getChildCount());
        assertEquals(1, recorded().size());

        // The long press selects the only photo, so Select all flips to none: Share and Delete
        // only say so.
        cell(grid, 0, R.id.IVImageView).performLongClick();
        root.findViewById(R.id.FLCheck).performClick();
        assertEquals("0", ((TextView) root.findViewById(R.id.TVCount)).getText().toString());
        root.findViewById(R.id.FLShare).performClick();
        assertEquals("Select items to share", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.FLDelete).performClick();
        assertEquals("Select items to delete", ShadowToast.getTextOfLatestToast());
        // With nothing selected, neither Share nor Delete starts an activity; each shows a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Back leaves selection mode, shown after its 300 ms animation.
        activity.onBackPressed();
        idle(300);
        assertEquals(View.GONE, root.findViewById(R.id.RLSelectionMode).getVisibility());

        // Delete from the full-screen page closes the gallery, deletes, and does not leave.
        cell(grid, 0, R.id.IVImageView).performClick();
        idle(500);
        // FLDeleteA is the delete button of the full-screen toolbar, acting on the shown photo.
        root.findViewById(R.id.FLDeleteA).performClick();
        confirm("Delete this photo?");
        idle(500);
        // Success is the file gone and the empty-photo label shown, meaning the grid is now empty.
        waitFor(() -> !photo.exists() && root.findViewById(R.id.TVNOImage).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.advanced_pager).getVisibility());
        assertTrue(recorded().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void severalItemsFromAChosenFolderAreSharedByTheirDocumentUris() throws Exception {
        // DocumentFolderProvider.tree gives the tree URI string for this folder, and the document
        // ids below it are the files' own paths.
        File picked = folder.newFolder("picked");
        Uri tree = Uri.parse(DocumentFolderProvider.tree(picked));
        new StorageHelper(RuntimeEnvironment.getApplication()).markMainDirSelected();
        ArrayList<Uri> documents = new ArrayList<>();
        // Order matters: the first two URIs are photos and the last two videos, matching the
        // subList ranges checked below.
        for (String name : new String[]{"a.jpg", "b.jpg", "v1.mp4", "v2.mp4"}) {
            File file = new File(picked, name);
            Files.write(file.toPath(), new byte[]{1});
            documents.add(DocumentsContract.buildDocumentUriUsingTree(tree, file.getPath()));
            // Each record is the document URI string, not the file path, since the folder-selected
            // flag is set.
            save(documents.get(documents.size() - 1).toString());
        }
        open();
        View photos = page(DownloadsActivity.DownloadedImageFragment.class);
        // Long press then select all picks both photos, whose share must carry their document
        // URIs.
        cell(photos.findViewById(R.id.advanced_grid), 0, R.id.IVImageView).performLongClick();
        photos.findViewById(R.id.FLCheck).performClick();
        photos.findViewById(R.id.FLShare).performClick();
        ArrayList<Uri> uris = shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.size() == 2 && uris.containsAll(documents.subList(0, 2)));

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        idle(500);
        View videos = page(DownloadsActivity.DownloadedVideoFragment.class);
        cell(videos.findViewById(R.id.RVVideoList), 0, R.id.ivImage).performLongClick();
        videos.findViewById(R.id.FLCheck).performClick();
        videos.findViewById(R.id.FLShare).performClick();
        uris = shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.size() == 2 && uris.containsAll(documents.subList(2, 4)));
    }
}
