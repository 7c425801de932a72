/*
 * Plays one video from the Video_Url extra full-screen with autoplay and controls, and shows a
 * banner ad only while playback is paused or finished. The ad loads at start but is hidden and
 * paused once it loads or the player is prepared, and it is shown and resumed on pause or
 * completion. Shortly after creation a handler hides the action bar and then switches the player
 * view to sticky immersive mode. The toolbar's share button stays only when From_Download is true,
 * and it shares the download record whose file name matches the url.
 */
package toolkit.downloaderforfacebook.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.PlayerListener;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.VideoPlayer;
import toolkit.downloaderforfacebook.model.MediaItem;

public class VideoPlayerActivity extends AppCompatActivity {
    private VideoPlayer videoPlayer;
    AdView adView;

    private final Handler handler = new Handler();

    /**
     * Hides the status and navigation bars in sticky immersive mode with a stable layout, so the
     * video does not resize when a swipe brings the bars back for a moment.
     */
    private final Runnable immersiveRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            videoPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    private final Runnable hideBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    };

    private final Runnable hideChromeRunnable = new Runnable() {
        @Override
        public void run() {
            hideChrome();
        }
    };

    // Returns the first item whose path contains the file name of the given url, or null
    public static MediaItem findStory(ArrayList<MediaItem> mediaItems, String url) {
        MediaItem result;
        for (int i = 0; i < mediaItems.size(); i++) {
            result = mediaItems.get(i);
            if (new File(result.getLocation()).getName().equals(new File(url).getName())) {
                return result;
            }
        }
        // Also returned straight away for an empty list.
        return null;
    }

    private void scheduleHide(int delay) {
        // Removing the pending hide first means repeated calls leave one hide, timed from the
        // latest call.
        handler.removeCallbacks(hideChromeRunnable);
        handler.postDelayed(hideChromeRunnable, delay);
    }

    private void hideChrome() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        handler.removeCallbacks(hideBarRunnable);
        // The immersive flags go on 300 ms after the action bar is hidden.
        handler.postDelayed(immersiveRunnable, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title and full-screen requests come before setContentView, because
        // requestWindowFeature must be called before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        // The status-bar colour can only be set from Lollipop on, and the translucent flag is
        // cleared so that colour shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        adView = (AdView) findViewById(R.id.video_player_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A freshly loaded ad is hidden at once. It appears only through the player's
                // pause or completion callbacks.
                adView.pause();
                adView.setVisibility(View.GONE);
                super.onAdLoaded();
            }
        });

        videoPlayer = (VideoPlayer) findViewById(R.id.bvp);
        videoPlayer.setAutoPlay(true);
        videoPlayer.setSource(Uri.parse(getIntent().getStringExtra("Video_Url")));
        // Share is offered only for videos opened from downloads, because its handler looks the
        // url up in the download records.
        if (!getIntent().getBooleanExtra("From_Download", false)) {
            videoPlayer.getToolbar().findViewById(R.id.FLShareA).setVisibility(View.GONE);
        }

        videoPlayer.setCallback(new PlayerListener() {
            @Override
            public void onPrepared(VideoPlayer player) {
                if (adView != null) {
                    adView.pause();
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VideoPlayer player, Exception e) {

            }

            @Override
            public void onPlayWhenReadyChanged(VideoPlayer player, boolean state) {

            }

            @Override
            public void onCompletion(VideoPlayer player) {
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                }
            }

            @Override
            public void onBuffering(VideoPlayer player) {

            }

            @Override
            public void onPlay(VideoPlayer player) {

            }

            @Override
            public void onPause(VideoPlayer player) {
                // Pausing the video brings the ad up, and onPlay does not hide it again.
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                }
            }

            @Override
            public void onPositionChanged(int position) {

            }
        });

        videoPlayer.getToolbar().findViewById(R.id.FLShareA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPlayer.pause();
                MediaScanner.preventDoubleClick(v);
                // The download records are reloaded on each tap, and findStory gives null when no
                // record shares the url's file name.
                ArrayList<MediaItem> mediaItems = new DownloadRecorder(getApplicationContext()).loadPaths();
                MediaScanner.shareMedia(VideoPlayerActivity.this, findStory(mediaItems, getIntent().getStringExtra("Video_Url")), true);
            }
        });

        videoPlayer.getToolbar().setTitle("");
        videoPlayer.getToolbar().setNavigationIcon(R.drawable.icon_blue_back);
        videoPlayer.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.onBackPressed();
            }
        });
        videoPlayer.attachWindow(getWindow());
        videoPlayer.showControls();
    }


    @Override
    public void onPause() {
        // The ad is paused and resumed with the activity lifecycle, whether or not it is visible.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar is hidden 100 ms after creation finishes, and the immersive flags go on
        // 300 ms after that.
        scheduleHide(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
