/*
 * Drives BatchSaveActivity through its WebView's JavaScript bridge. Page scans and click reports
 * reach the activity as alert() messages, which the alert helper hands to the WebChromeClient.
 * images() and videos() build scan reports in the JSON shape the activity reads. click() performs
 * a click, runs posted work and returns the next activity started. Each test gets a fresh resumed
 * activity from setUp, and tearDown takes it through destroy. The tests check counts, found items,
 * the video panel, menu actions, and the intents and service starts that follow.
 */
package toolkit.downloaderforfacebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.service.AutoDownloadService;

@RunWith(RobolectricTestRunner.class)
public class BatchSaveActivityTest {
    /**
     * The activity loads this page on start, and the cookies are set and checked for it.
     */
    private static final String SITE = "https://m.facebook.com";
    /**
     * The query string contains "&", so VIDEO_HTML has to escape it as &amp;. The assertions then
     * expect the plain URL back, which shows the activity unescapes it.
     */
    private static final String VIDEO = "https://video.example/v/clip.mp4?efg=1&oh=2";
    // A page's video block as the page reports it: data-store JSON in &quot;s, the thumbnail in the <i>'s style
    private static final String VIDEO_HTML = "<div class=\"_53mw _4gbu\" data-store=\"{&quot;src&quot;:&quot;"
            + VIDEO.replace("&", "&amp;") + "&quot;,&quot;width&quot;:320}\"><img src=\"x.png\">"
            + "<i class=\"img _lt3\" style=\"background-image: url('https\\3a //img.example/t.jpg?a\\3d 1\\26 b\\3d 2');\"></i></div>";

    private ActivityController<BatchSaveActivity> controller;
    private BatchSaveActivity activity;
    private WebView webView;
    /**
     * Counts each JsResult the activity completes, across one test. JUnit creates a new instance
     * for each test, so it starts at 0 every time.
     */
    private int confirmed;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(BatchSaveActivity.class, new Intent()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.WVBatch);
    }

    @After
    public void tearDown() {
        // Runs in lifecycle order: pause, then stop, then destroy.
        controller.pause().stop().destroy(); // stops the page-scan timer thread
    }

    /** Hands a message to the activity's WebChromeClient as the WebView does for alert(). */
    private boolean alert(String message) {
        // Returns what onJsAlert returns. The tests expect true, meaning the activity handled the
        // message.
        return shadowOf(webView).getWebChromeClient().onJsAlert(webView, SITE, message, new JsResult(r -> confirmed++));
    }

    private static String images(String... backgrounds) throws Exception {
        JSONArray list = new JSONArray();
        for (String background : backgrounds)
            list.put(new JSONObject().put("imagePath", new JSONObject().put("backgroundImage", "url(\"" + background + "\")")));
        return new JSONObject().put("images", list).toString();
    }

    private static String videos(String... htmls) throws Exception {
        JSONArray list = new JSONArray();
        for (String html : htmls)
            list.put(new JSONObject().put("videoPath", html));
        return new JSONObject().put("videos", list).toString();
    }

    private String count(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity gives null when nothing was started. Idling first lets posted click
     * work run before the check.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void reportsFillCountsAndVideoDialogWatchesAndDownloads() throws Exception {
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(alert(images("https://img.example/a.jpg")));
        // The block sits inside an outer div, so this checks that the activity finds a block
        // nested in another element.
        assertTrue(alert(videos("<div class=\"_53mx\">" + VIDEO_HTML + "</div>")));
        // Both reports were confirmed, one for each alert.
        assertEquals(2, confirmed);
        assertEquals("1", count(R.id.TVImageCount));
        assertEquals("1", count(R.id.TVVideoCount));
        assertEquals("https://img.example/a.jpg", activity.imageItems.get(0).getLocation());
        assertEquals(VIDEO, activity.videoItems.get(0).getUrl());
        // The CSS hex escapes in the <i>'s style are undone, which gives back the plain thumbnail
        // URL.
        assertEquals("https://img.example/t.jpg?a=1&b=2", activity.videoItems.get(0).getThumbnailUrl());

        View panel = activity.findViewById(R.id.LLVideoDialogMain);
        // A single object with "src" is a click report, not a scan report, and it opens the video
        // panel.
        alert("{\"src\":\"" + VIDEO + "\",\"width\":320}");
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.TVVDownload).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(VIDEO, service.getStringExtra("Download_Url"));
        assertTrue(service.hasExtra("Download_Id"));
        // The panel hides only after delayed work runs, so the clock moves on one second before
        // GONE is checked. That second also lifts the once-a-second hold for the report below.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        alert("{\"src\":\"" + VIDEO + "\"}");
        Intent watch = click(R.id.TVVWatch);
        assertEquals(VideoPlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(VIDEO, watch.getStringExtra("Video_Url"));

        // The image and video count panels open their list screens.
        assertEquals(DetectImageListActivity.class.getName(), click(R.id.FLImageList).getComponent().getClassName());
        assertEquals(DetectVideoListActivity.class.getName(), click(R.id.FLVideoList).getComponent().getClassName());
    }

    @Test
    public void menuOpensDownloadsAndLogoutClearsCookiesReloadsAndClearsHistory() {
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ShadowWebView web = shadowOf(webView);
        CookieManager.getInstance().setCookie(SITE, "c_user=1");
        // A link click and two history entries set up a state that logout must reset, with
        // canGoBack true.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "/photos");
        web.pushEntryToHistory(SITE);
        web.pushEntryToHistory(SITE + "/photos");
        assertTrue(webView.canGoBack());

        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming logout clears the cookies. Idling then runs the reload of SITE.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals(SITE, web.getLastLoadedUrl());
        // The reloaded page's finish clears the history and skips the scan; later pages are scanned again.
        web.getWebViewClient().onPageFinished(webView, SITE);
        // The history is cleared only when the reloaded page finishes, not when the reload starts.
        assertTrue(web.wasClearHistoryCalled());
        assertFalse(webView.canGoBack());
        assertEquals(SITE, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(webView, SITE);
        // The scan is injected as a javascript: URL, so the last URL loaded shows the second
        // finish was scanned.
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void reportRulesSkipDuplicatesAndSiteArtAndSurviveBadMessages() throws Exception {
        // The repeated a.jpg and the rsrc.php site art are both dropped, leaving one image. The
        // two video blocks share a src, one of them nested, leaving one video.
        alert(images("https://img.example/a.jpg", "https://static.example/rsrc.php/v3/icon.png", "https://img.example/a.jpg"));
        alert(videos(VIDEO_HTML, "<div>" + VIDEO_HTML + "</div>"));
        assertEquals("1", count(R.id.TVImageCount));
        assertEquals("1", count(R.id.TVVideoCount));

        // A null message is only confirmed; a broken one is confirmed and still refreshes the counts.
        assertTrue(alert(null));
        // Three so far: two scan reports and the null message.
        assertEquals(3, confirmed);
        // Moving to another page leaves the shown count at 1 until the next report arrives.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "/next");
        assertEquals("1", count(R.id.TVImageCount));
        assertTrue(alert("{\"videos\": [ broken"));
        assertEquals(4, confirmed);
        // The broken report adds nothing, and the counts it refreshes read 0, so the earlier finds
        // are gone by then.
        assertEquals("0", count(R.id.TVImageCount));
        assertEquals("0", count(R.id.TVVideoCount));
        // An entry of a scan with no video in it is skipped alone: the one after it is still found.
        alert(videos("<div>no video</div>", VIDEO_HTML));
        assertEquals("1", count(R.id.TVVideoCount));
    }

    @Test
    public void videoDialogOpensAtMostOnceASecondAndBackClosesItFirst() {
        View panel = activity.findViewById(R.id.LLVideoDialogMain);
        // A click report without a src opens nothing but still holds the dialog back for a second.
        alert("{\"width\":320}");
        // This report is still inside the second held by the src-less report, so the panel stays
        // closed.
        alert("{\"src\":\"" + VIDEO + "\"}");
        assertEquals(View.GONE, panel.getVisibility());
        // Once a second has passed, the same report opens the panel.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        alert("{\"src\":\"" + VIDEO + "\"}");
        assertEquals(View.VISIBLE, panel.getVisibility());

        shadowOf(webView).pushEntryToHistory(SITE);
        shadowOf(webView).pushEntryToHistory(SITE + "/watch");
        // With the panel open, back only closes it. WebView history is not touched and the
        // activity stays open. The 200 ms lets the delayed hide run.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With the panel closed and history behind it, back goes back in the WebView instead of
        // finishing.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Another second has to pass before the panel can open again.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        alert("{\"src\":\"" + VIDEO + "\"}");
        // TVVCancle closes the panel and starts no download service and no player.
        activity.findViewById(R.id.TVVCancle).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
