/*
 * Robolectric tests that drive the settings screen by clicking its rows, then check the effects in
 * shared preferences, download records, files on disk, toasts, dialogs and the intents the
 * activity starts. open builds a fresh activity for each test. click taps a row and hands back the
 * intent that the tap started. recordedFile makes a real temporary file and records its path, so
 * that clear-history has something to delete. The temporary folder is removed after each test, so
 * records and files never carry over between tests.
 */
package toolkit.downloaderforfacebook.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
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
import java.util.concurrent.TimeUnit;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * A document-tree URI for the primary volume's Download folder, in the form the system folder
     * picker hands back; the first test feeds it in as the picker's result and expects it stored
     * unchanged.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADownload";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so its views exist and their
     * click listeners are attached before any tap.
     */
    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
    }

    /**
     * getNextStartedActivity removes and returns the oldest start request not yet read, or null if
     * there is none, so each call here consumes exactly one intent.
     */
    private static Intent click(SettingActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The path is recorded before open() is called, so the activity sees the record when it loads.
     */
    private File recordedFile(String name) throws Exception {
        File file = temp.newFile(name);
        new DownloadRecorder(app).savePath(file.getAbsolutePath());
        return file;
    }

    private static AlertDialog clickClearHistory(SettingActivity activity) {
        activity.findViewById(R.id.LLClearHistory).performClick();
        // Checking isShowing makes sure the tap really opened a confirmation, not that an older
        // dialog was picked up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void folderChosenInThePickerIsSavedMarkedAndShownAsAPath() {
        SettingActivity activity = open();
        View row = activity.findViewById(R.id.LLChooseFolder);
        assertEquals(View.VISIBLE, row.getVisibility());

        Intent picker = click(activity, R.id.LLChooseFolder);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse(TREE);
        // receiveResult routes the result to the request that started the picker; the persistable
        // grant flag is what lets the activity keep access to the tree, which the last check
        // confirms.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));

        StorageHelper storage = new StorageHelper(app);
        assertTrue(storage.isMainDirSelected());
        // The preferences file and key are read directly, so renaming either in the app breaks
        // this check.
        assertEquals(TREE, app.getSharedPreferences("Main_Dir_Name", 0).getString("Main_Dir_Key", null));
        // The label shows a file-style path built from the tree's volume and folder, with the
        // app's subfolder after it, not the raw URI.
        assertEquals("/storage/primary/Download/FBSaver_By_Sampleapps",
                ((TextView) activity.findViewById(R.id.TVLocation)).getText().toString());
        // get(0) relies on the persisted list being empty at the start of each test, so this grant
        // is the only entry.
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void clearHistoryDeletesTheRecordedFilesAndRecordsAfterConfirming() throws Exception {
        File photo = recordedFile("a.jpg");
        File video = recordedFile("b.mp4");
        SettingActivity activity = open();

        clickClearHistory(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive click posted to the main looper before the files and
        // records are checked.
        ShadowLooper.idleMainLooper();

        assertFalse(photo.exists());
        assertFalse(video.exists());
        assertTrue(new DownloadRecorder(app).loadPaths().isEmpty());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void howToUsePanelAndLinksStartTheirIntents() {
        SettingActivity activity = open();
        View panel = activity.findViewById(R.id.LLHow_To_Use);
        // This tap opens the in-screen panel and starts no activity, so the panel's visibility is
        // checked instead of an intent.
        activity.findViewById(R.id.LLHowToUse).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back closes the panel first (after its 300 ms slide-out), then the screen.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        // The first back press is used up closing the panel, so the screen stays open.
        assertFalse(activity.isFinishing());

        // By default Robolectric lets any intent start, so the app-scheme links are kept here; the
        // next test makes them unresolvable.
        assertEquals(Uri.parse("vnd.youtube:DEMO_VIDEO_ID"), click(activity, R.id.LLDemoVideo).getData());
        Intent share = click(activity, R.id.LLShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
        Intent rate = click(activity, R.id.LLRate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), rate.getData());
        // The mail row also goes through a chooser; the send intent inside it carries the message
        // type and recipient.
        Intent mail = click(activity, R.id.LLMail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.parse("market://dev?id=DEVELOPER_ID"), click(activity, R.id.LLMore).getData());

        activity.onBackPressed();
        // With the panel already closed, the second back press finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheirAppsDemoRateAndMoreOpenTheWebPages() {
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which pushes the activity toward its web-page fallback.
        shadowOf(app).checkActivities(true);
        String[] pages = {"http://www.youtube.com/watch?v=DEMO_VIDEO_ID",
                "https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                "https://play.google.com/store/apps/dev?id=DEVELOPER_ID_WEB"};
        for (String page : pages) {
            // A fake browser is registered only for the three web VIEW intents, so the app-scheme
            // intents stay unresolved while the web pages can open.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "browser.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        }
        // The activity is opened only after the resolvers are registered, so the first click
        // already sees them.
        SettingActivity activity = open();

        assertEquals(Uri.parse(pages[0]), click(activity, R.id.LLDemoVideo).getData());
        assertEquals(Uri.parse(pages[1]), click(activity, R.id.LLRate).getData());
        assertEquals(Uri.parse(pages[2]), click(activity, R.id.LLMore).getData());
    }

    @Test
    public void cancellingThePickerOrTheDialogKeepsEverything() throws Exception {
        File photo = recordedFile("a.jpg");
        SettingActivity activity = open();
        TextView location = (TextView) activity.findViewById(R.id.TVLocation);
        String shown = location.getText().toString();

        Intent picker = click(activity, R.id.LLChooseFolder);
        // A cancelled picker returns null data, so the activity must leave the stored folder and
        // the label as they were.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(new StorageHelper(app).isMainDirSelected());
        assertEquals(shown, location.getText().toString());

        AlertDialog dialog = clickClearHistory(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs anything the negative button posted before checking that the dialog is gone and the
        // one record and file are still there.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(photo.exists());
        assertEquals(1, new DownloadRecorder(app).loadPaths().size());
    }
}
