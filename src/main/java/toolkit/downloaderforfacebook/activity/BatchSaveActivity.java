/*
 * Runs an in-app browser on mobile Facebook that collects image and video links from the shown
 * page into two lists, and opens a dialog to download or watch a video the user taps. An injected
 * JavaScript snippet reports its findings through alert(). The page-finish handler and a
 * fixed-rate timer both run that snippet. onJsAlert parses each alert message as JSON, adds
 * entries not already present to imageItems or videoItems, and refreshes the two count labels.
 * Following a link clears both lists. The timer injects only once progress reaches 100 and while
 * the activity is not paused, and onDestroy stops the timer before destroying the WebView.
 */
package toolkit.downloaderforfacebook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.AnimationHolder;
import toolkit.downloaderforfacebook.helperclass.BatchSpin.BatchSpinView;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;
import toolkit.downloaderforfacebook.helperclass.Webview.SWebView;
import toolkit.downloaderforfacebook.model.DetectedVideo;
import toolkit.downloaderforfacebook.model.MediaItem;
import toolkit.downloaderforfacebook.service.AutoDownloadService;

public class BatchSaveActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Points at the most recently created activity, assigned in onCreate, so other classes can
     * reach fields such as videoItems.
     */
    public static BatchSaveActivity instance;
    ImageView nextButton;
    AnimationHolder animations;
    /**
     * Set false in onResume and true in onPause; the timer's UI-thread runnable skips injection
     * while it is true.
     */
    Boolean paused;
    /**
     * Last value from onProgressChanged, from 0 to 100; the timer task injects only when it is at
     * least 100.
     */
    int progress;
    /**
     * The src of the last tapped video, taken from an alert message; the Download and Watch
     * buttons pass it on.
     */
    String videoUrl;
    BatchSpinView progressView;
    SWebView webView;
    /**
     * Set by logout so the next onPageFinished wipes the back stack instead of injecting the
     * detection script.
     */
    boolean clearHistoryPending = false;
    /**
     * Images found on the current page, kept unique by location through containsImage and emptied
     * on navigation.
     */
    ArrayList<MediaItem> imageItems = new ArrayList<>();
    Boolean windowFocused;
    Timer timer;
    TextView imageCountView;
    ImageView backButton;
    InterstitialAd interstitialAd;
    Boolean pending = true;
    Boolean dialogVisible = false;
    DownloadRecorder storageHelper;
    /**
     * Videos found on the current page, kept unique by url through containsVideo and emptied on
     * navigation.
     */
    public ArrayList<DetectedVideo> videoItems = new ArrayList<>();
    /**
     * Gate that lets a tapped-video alert open the dialog at most once per second.
     */
    boolean videoDialogAllowed = true;
    TextView videoCountView;
    // Re-runs the detection script periodically once the page has fully loaded
    TimerTask injectTask = new TimerTask() {
        @Override
        public void run() {
            // This runs on the Timer's background thread, so the WebView call is posted to the UI
            // thread, where WebView must be used.
            if (progress >= 100) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            injectDetectionScript(webView);
                        }
                    }
                });

            }
        }
    };

    /**
     * Animates the dialog out and fades its background. Only the background is set GONE, and that
     * happens 100 ms later so the animations can play first. dialogVisible is cleared at once, so
     * the next back press navigates instead of closing again.
     */
    private void hideDialog(final int dialog_id, final int dialog_bg_id) {

        findViewById(dialog_id).startAnimation(animations.zoomOut);
        findViewById(dialog_bg_id).startAnimation(animations.fadeOut);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(dialog_bg_id).setVisibility(View.GONE);
            }
        }, 100);

        dialogVisible = false;
    }

    // Collects image and video links from the page and reports them through alert()
    private void injectDetectionScript(WebView view) {
        // The script runs inside the page. Whatever it passes to alert() arrives in onJsAlert,
        // which handles three cases: messages with an images key, messages with a videos key, and
        // any other JSON carrying a src field.
        view.loadUrl("javascript:var _0x28b7=[\"\\x5F\\x32\\x73\\x78\\x77\",\"\\x67\\x65\\x74\\x45\\x6C\\x65\\x6D\\x65\\x6E\\x74\\x73\\x42\\x79\\x43\\x6C\\x61\\x73\\x73\\x4E\\x61\\x6D\\x65\",\"\\x6C\\x65\\x6E\\x67\\x74\\x68\",\"\\x73\\x74\\x79\\x6C\\x65\",\"\\x70\\x75\\x73\\x68\",\"\\x69\\x6D\\x61\\x67\\x65\\x73\",\"\\x73\\x74\\x72\\x69\\x6E\\x67\\x69\\x66\\x79\",\"\\x77\\x69\\x64\\x65\\x50\\x69\\x63\",\"\\x69\\x6E\\x6E\\x65\\x72\\x48\\x54\\x4D\\x4C\",\"\\x76\\x69\\x64\\x65\\x6F\\x73\",\"\\x5F\\x31\\x6F\\x30\\x79\",\"\\x5F\\x35\\x33\\x6D\\x77\",\"\\x64\\x61\\x74\\x61\\x2D\\x73\\x69\\x67\\x69\\x6C\",\"\\x72\\x65\\x6D\\x6F\\x76\\x65\\x41\\x74\\x74\\x72\\x69\\x62\\x75\\x74\\x65\",\"\\x64\\x61\\x74\\x61\\x2D\\x73\\x74\\x6F\\x72\\x65\",\"\\x67\\x65\\x74\\x41\\x74\\x74\\x72\\x69\\x62\\x75\\x74\\x65\",\"\\x69\\x64\",\"\\x63\\x6C\\x69\\x63\\x6B\",\"\\x61\\x64\\x64\\x45\\x76\\x65\\x6E\\x74\\x4C\\x69\\x73\\x74\\x65\\x6E\\x65\\x72\"];var img=document[_0x28b7[1]](_0x28b7[0]);var imgArr={images:[]};for(var i=0;i< img[_0x28b7[2]];i++){imgArr[_0x28b7[5]][_0x28b7[4]]({\"\\x69\\x6D\\x61\\x67\\x65\\x50\\x61\\x74\\x68\":img[i][_0x28b7[3]]})};alert(JSON[_0x28b7[6]](imgArr));var video=document[_0x28b7[1]](_0x28b7[7]);var vidArr={videos:[]};for(var i=0;i< video[_0x28b7[2]];i++){vidArr[_0x28b7[9]][_0x28b7[4]]({\"\\x76\\x69\\x64\\x65\\x6F\\x50\\x61\\x74\\x68\":video[i][_0x28b7[8]]})};alert(JSON[_0x28b7[6]](vidArr));var vclick=document[_0x28b7[1]](_0x28b7[10]);var vtag=document[_0x28b7[1]](_0x28b7[11]);var varr=[];for(var i=0;i< vclick[_0x28b7[2]];i++){var prem=vclick[i][_0x28b7[13]](_0x28b7[12]);var plrem=vtag[i][_0x28b7[13]](_0x28b7[12]);var vurl=vtag[i][_0x28b7[15]](_0x28b7[14]);varr[_0x28b7[4]](vurl);vclick[i][_0x28b7[16]]= i;vclick[i][_0x28b7[18]](_0x28b7[17],function(){var _0xfca8xc=this[_0x28b7[16]];alert(varr[_0xfca8xc])},false)}");
    }

    /**
     * Makes the background visible before starting the animations; the dialog view itself is only
     * animated, never toggled here.
     */
    private void showDialog(final int dialog_id, final int dialog_bg_id) {
        dialogVisible = true;
        findViewById(dialog_bg_id).setVisibility(View.VISIBLE);
        findViewById(dialog_bg_id).startAnimation(animations.fadeIn);
        findViewById(dialog_id).startAnimation(animations.zoomIn);
    }

    /**
     * Linear scan comparing each location with equals. Every add pays one scan, so 200 found
     * images cost about 20,000 comparisons in total.
     */
    public boolean containsImage(ArrayList<MediaItem> imageItems, String link) {
        for (MediaItem item : imageItems) {
            if (item.getLocation().equals(link)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same linear equals scan as containsImage, keyed on the video's url.
     */
    public boolean containsVideo(ArrayList<DetectedVideo> videoItems, String videoUrl) {
        for (DetectedVideo item : videoItems) {
            if (item.getUrl().equals(videoUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // An open video dialog takes the back press first; only a closed dialog lets back move the
        // WebView history or leave.
        if (dialogVisible) {
            hideDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // All buttons share this handler. Back and Next are no-ops when the WebView has no history
        // in that direction.
        switch (view.getId()) {
            case R.id.FLBack:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return;
            case R.id.FLImageList:
                startActivity(new Intent(this, DetectImageListActivity.class));
                return;
            case R.id.FLNext:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return;
            case R.id.FLVideoList:
                startActivity(new Intent(this, DetectVideoListActivity.class));
                return;
            case R.id.LLVideoDialogMain:
                hideDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                return;
            case R.id.TVVCancle:
                hideDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                return;
            case R.id.TVVDownload:
                hideDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                Intent intent = new Intent(this, AutoDownloadService.class);
                intent.putExtra("Download_Url", this.videoUrl);
                // The cast keeps only the low 32 bits of the millisecond clock, so the id can be
                // negative, and two taps in the same millisecond get the same id.
                intent.putExtra("Download_Id", (int) System.currentTimeMillis());
                startService(intent);
                return;
            case R.id.TVVWatch:
                hideDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                // The outer constructor copies the inner Intent, so the result is the same as a
                // plain Intent for VideoPlayerActivity.
                Intent watchIntent = new Intent(new Intent(this, VideoPlayerActivity.class));
                watchIntent.putExtra("Video_Url", this.videoUrl);
                startActivity(watchIntent);
                return;
            // LLVideoDialog is registered but has no case, so its taps land here and do nothing;
            // only taps on LLVideoDialogMain close the dialog.
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_save);
        // Assigned before anything else can fail, so the static reference is set even if later
        // setup throws.
        instance = this;
        storageHelper = new DownloadRecorder(getApplicationContext());
        this.animations = new AnimationHolder(getApplicationContext());
        this.backButton = (ImageView) findViewById(R.id.BTNBack);
        this.nextButton = (ImageView) findViewById(R.id.BTNNext);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        new StorageHelper(getApplicationContext());

        // The ad is requested up front. If it is loaded when the download menu item is picked,
        // closing it opens DownloadsActivity, so the user reaches that screen with or without the
        // ad.
        this.interstitialAd = new InterstitialAd(this);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.interstitialAd.setAdUnitId(getString(R.string.browse_download_button));
        this.interstitialAd.loadAd(adRequest);
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                BatchSaveActivity.this.startActivity(new Intent(BatchSaveActivity.this, DownloadsActivity.class));
                super.onAdClosed();
            }
        });
        this.webView = (SWebView) findViewById(R.id.WVBatch);
        this.progressView = (BatchSpinView) findViewById(R.id.Progress);
        this.imageCountView = (TextView) findViewById(R.id.TVImageCount);
        this.videoCountView = (TextView) findViewById(R.id.TVVideoCount);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // API 19 and up draw the WebView on a hardware layer; older versions use a software layer
        // with high render priority.
        if (Build.VERSION.SDK_INT >= 19) {
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Always returns true after confirming the JsResult, so no native alert box appears and
        // the page script is not left waiting.
        WebChromeClient wClient = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (message == null) {
                    result.confirm();
                } else {
                    Log.e("messages", message);
                    try {
                        // A message that is not JSON throws here and is swallowed by the outer
                        // catch; the counts are still refreshed and the result still confirmed
                        // below.
                        JSONObject obj = new JSONObject(message);
                        JSONObject imObj;
                        if (obj.has("images")) {
                            JSONArray jArray = obj.getJSONArray("images");
                            for (int i = 0; i < jArray.length(); i++) {
                                // A bad entry is skipped alone; the rest of the scan is still read.
                                try {
                                    imObj = (JSONObject) jArray.get(i);
                                    String link = imObj.getJSONObject("imagePath").getString("backgroundImage").replace("url(\"", "").replace("\")", "");
                                    if (!(link.contains("rsrc.php") || containsImage(imageItems, link))) {
                                        MediaItem m = new MediaItem();
                                        m.setChecked(Boolean.valueOf(false));
                                        m.setLocation(link);
                                        imageItems.add(m);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else if (obj.has("videos")) {
                            JSONArray jArray = obj.getJSONArray("videos");

                            for (int i = 0; i < jArray.length(); i++) {
                                // A bad entry is skipped alone; the rest of the scan is still read.
                                try {
                                    JSONObject vidObj = (JSONObject) jArray.get(i);
                                    String videoPath = vidObj.getString("videoPath");
                                    // videoPath holds HTML. Jsoup finds the elements with class
                                    // _53mw, and the data-store attribute of the first one that
                                    // has it is parsed as JSON to get src.
                                    Elements element = Jsoup.parse(videoPath).getElementsByClass("_53mw");
                                    JSONObject playfromAttr = new JSONObject(element.attr("data-store"));
                                    String url2 = playfromAttr.getString("src");
                                    if (!containsVideo(videoItems, url2)) {
                                        DetectedVideo link2 = new DetectedVideo();
                                        link2.setUrl(url2);
                                        // The thumbnail comes from the style of the first i tag,
                                        // between (' and '). If either marker is missing, indexOf
                                        // gives -1, substring throws, and the whole video is
                                        // skipped because the add comes after.
                                        String thumbString = element.get(0).getElementsByTag("i").attr("style");
                                        String thumbUrl = thumbString.substring(thumbString.indexOf("('") + 2, thumbString.indexOf("')"));
                                        thumbUrl = thumbUrl.replace("\\3a ", ":").replace("\\3d ", "=").replace("\\26 ", "&");

                                        link2.setThumbnailUrl(thumbUrl);
                                        videoItems.add(link2);
                                    }
                                } catch (Exception e) {
                                }
                            }

                        } else {
                            // A click on a video reports its data-store; show the dialog at most once a second
                            if (videoDialogAllowed) {
                                // The message is parsed a second time on its own so that a missing
                                // src only skips the dialog and prints the trace.
                                try {
                                    JSONObject attr = new JSONObject(message);
                                    videoUrl = attr.getString("src");
                                    showDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Cleared even when parsing failed, so any alert in this branch
                                // starts the one-second quiet period.
                                videoDialogAllowed = false;
                            }
                            // Every alert in this branch schedules a reset, including those
                            // arriving while the gate is already closed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    videoDialogAllowed = true;
                                }
                            }, 1000);

                        }
                    } catch (Exception ex) {
                    }

                    // Runs after every non-null alert, whether or not parsing succeeded, so the
                    // labels always match the list sizes.
                    imageCountView.setText("" + imageItems.size());
                    videoCountView.setText("" + videoItems.size());
                    result.confirm();
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Stored on the UI thread and read from the timer thread; the timer only compares
                // it with 100.
                progress = newProgress;
            }
        };
        this.webView.setWebChromeClient(wClient);
        this.webView.loadUrl("https://m.facebook.com");
        this.webView.setWebViewClient(new PageWebViewClient());
        findViewById(R.id.FLImageList).setOnClickListener(this);
        findViewById(R.id.FLVideoList).setOnClickListener(this);
        findViewById(R.id.TVVWatch).setOnClickListener(this);
        findViewById(R.id.TVVDownload).setOnClickListener(this);
        findViewById(R.id.TVVCancle).setOnClickListener(this);
        findViewById(R.id.LLVideoDialogMain).setOnClickListener(this);
        findViewById(R.id.LLVideoDialog).setOnClickListener(this);
        findViewById(R.id.FLBack).setOnClickListener(this);
        findViewById(R.id.FLNext).setOnClickListener(this);
        timer = new Timer();
        // First run 3 seconds after creation, then every 3 seconds at a fixed rate, until
        // onDestroy cancels it.
        timer.scheduleAtFixedRate(injectTask, 3000, 3000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_batch_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The task and the timer are cancelled before the WebView is destroyed, so no later tick
        // posts an injection to a destroyed view.
        if (timer != null) {
            injectTask.cancel();
            timer.cancel();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Shows the interstitial if it loaded; otherwise, or when the ad object is null, it
            // goes straight to DownloadsActivity.
            case R.id.menu_download:
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        break;
                    }
                    startActivity(new Intent(this, DownloadsActivity.class));
                    break;
                }
                startActivity(new Intent(this, DownloadsActivity.class));
                break;
            case R.id.menu_logout:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Are you sure you want to logout?");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing every cookie ends the web session. Reloading with
                        // clearHistoryPending set makes the next finished page wipe the back stack
                        // of the logged-in session.
                        CookieManager.getInstance().removeAllCookie();
                        clearHistoryPending = true;
                        webView.loadUrl("https://m.facebook.com");
                    }
                });
                alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.show();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        if (timer != null) {
            // The timer is always created in onCreate, so in practice this sets paused on every
            // pause.
            this.paused = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        this.paused = false;
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records focus changes as they arrive; nothing else in this class reads the value.
        this.windowFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    private class PageWebViewClient extends WebViewClient {
        private PageWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            imageItems.clear();
            videoItems.clear();
            return false;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // INVISIBLE keeps the page's place while it is hidden behind the spinner until
            // onPageFinished shows it again.
            webView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String finishedUrl) {
            // The page loaded right after logout clears history and skips injection; the timer
            // injects once progress reaches 100.
            if (clearHistoryPending) {
                clearHistoryPending = false;
                view.clearHistory();
            } else {
                injectDetectionScript(view);
            }
            // GONE, not INVISIBLE, so the spinner takes no space once the page is shown.
            progressView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, finishedUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            findViewById(R.id.FLNext).setEnabled(view.canGoForward());
            findViewById(R.id.FLBack).setEnabled(view.canGoBack());
            // The image shows the enabled or disabled state to match setEnabled on the surrounding
            // frame just above.
            backButton.setImageResource(view.canGoBack() ? R.drawable.batch_left_arrow : R.drawable.batch_left_arrow_disable);
            nextButton.setImageResource(view.canGoForward() ? R.drawable.batch_right_arrow : R.drawable.batch_right_arrow_disable);
            super.onLoadResource(view, url);
        }
    }
}
