/*
 * Lists the videos gathered by BatchSaveActivity in a vertical RecyclerView under a banner ad, and
 * redraws rows as download progress arrives by local broadcast. The list and the RecyclerView are
 * static so that the static nested receiver can reach them without an activity reference. The
 * receiver is registered only between onResume and onPause. Each broadcast carries a DetectedVideo
 * whose id and progress are copied into the list entries with the same URL, and any of those rows
 * now on screen switch to a progress or finished look.
 */
package toolkit.downloaderforfacebook.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.adapter.DetectedVideoAdapter;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.model.DetectedVideo;

public class DetectVideoListActivity extends AppCompatActivity {
    /**
     * Static, so it outlives any one activity; onCreate clears it before refilling so entries do
     * not pile up across instances.
     */
    public static ArrayList<DetectedVideo> videos = new ArrayList<>();
    /**
     * Set in onCreate and read by DetectVideoListUiChanges, which as a static class has no
     * activity reference of its own.
     */
    static RecyclerView videoList;
    DetectedVideoAdapter videoAdapter;
    DetectVideoListUiChanges uiChangeReceiver;
    AdView adView;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_detect_video_list);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
        videos.clear();
        // BatchSaveActivity.instance must already be set; its list is copied in reverse order.
        videos.addAll(BatchSaveActivity.instance.videoItems);
        Collections.reverse(videos);
        // The banner is made visible only in onAdLoaded, after the request has returned an ad.
        this.adView = (AdView) findViewById(R.id.detect_video_bottom_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        this.adView.setAdListener(new AdListener() {
                                      public void onAdLoaded() {
                                          adView.setVisibility(View.VISIBLE);
                                          super.onAdLoaded();
                                      }
                                  }
        );
        videoList = (RecyclerView) findViewById(R.id.RVVideoList);
        videoAdapter = new DetectedVideoAdapter(this, videos);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size, so it need not lay itself out again for them.
        videoList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        videoList.setLayoutManager(mLayoutManager);
        videoList.setItemAnimator(new DefaultItemAnimator());
        videoList.setAdapter(this.videoAdapter);
        // An empty list shows the TVNOVideo message.
        if (videos.size() == 0) {
            findViewById(R.id.TVNOVideo).setVisibility(View.VISIBLE);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            // The home case has no return of its own, so after onBackPressed it falls through to
            // the default and returns the superclass result.
            case android.R.id.home:
                onBackPressed();
            default:
                return super.onOptionsItemSelected(menu);
        }
    }

    /**
     * With the receiver unregistered here, progress broadcasts sent while the screen is paused
     * change neither the list nor its rows.
     */
    protected void onPause() {
        if (this.uiChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.uiChangeReceiver);
        }
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    protected void onResume() {
        // A new receiver is made on each resume, and that is the one onPause later unregisters; it
        // listens only for "send.request.ui.changes".
        this.uiChangeReceiver = new DetectVideoListUiChanges();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("send.request.ui.changes");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.uiChangeReceiver, localIntentFilter);
        if (this.adView != null) {
            this.adView.resume();
        }
        super.onResume();
    }

    public static class DetectVideoListUiChanges extends BroadcastReceiver {
        /**
         * Returns null when the row at that position has no bound holder, which is why onReceive
         * checks isPositionVisible first.
         */
        public DetectedVideoAdapter.VideoViewHolder getViewHolder(int position) {
            return (DetectedVideoAdapter.VideoViewHolder) videoList.findViewHolderForAdapterPosition(position);
        }

        /**
         * Both bounds are inclusive, e.g. with rows 2 to 6 shown, 2 and 6 count as visible and 7
         * does not; with no rows shown both are RecyclerView.NO_POSITION (-1), so no valid index
         * passes.
         */
        public boolean isPositionVisible(int position) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) videoList.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            return first <= position && position <= last;
        }

        @Override
        public void onReceive(Context context, Intent paramIntent) {
            if (paramIntent.getAction().equals("send.request.ui.changes")) {
                // The extra must hold a DetectedVideo. Every entry with an equal URL is updated,
                // since the loop does not stop at the first match.
                DetectedVideo detectedVideo = (DetectedVideo) paramIntent.getSerializableExtra("Download");
                for (int i = 0; i < videos.size(); i++) {
                    DetectedVideo video = videos.get(i);
                    if (detectedVideo.getUrl().equals(video.getUrl())) {
                        // The list entry is updated even when its row is off screen, so the stored
                        // values stay current when no row is redrawn.
                        video.setId(detectedVideo.getId());
                        video.setProgress(detectedVideo.getProgress());
                        if (isPositionVisible(i)) {
                            DetectedVideoAdapter.VideoViewHolder v = getViewHolder(i);
                            // A progress of 100 switches the row to its finished state and any
                            // other value is shown as a percentage.
                            if (video.getProgress() == 100) {
                                v.firstFrame.setVisibility(View.VISIBLE);
                                v.firstButton.setBackgroundResource(0);
                                v.secondButton.setBackgroundResource(0);
                                v.firstButton.setBackgroundResource(R.drawable.video_open);
                                v.secondButton.setBackgroundResource(R.drawable.download_share);
                                v.progressView.setVisibility(View.GONE);
                                v.progressText.setVisibility(View.GONE);
                                v.downloading = false;
                                // The saved file is looked up by the video's URL among the
                                // recorded paths.
                                v.downloadedMedia = MediaScanner.findDownloadedMedia(new DownloadRecorder(context).loadPaths(), video.getUrl());
                            } else {
                                // For example, progress 42 sets the bar to 42 and the label to
                                // "42%", with the first frame hidden while the bar shows.
                                v.progressView.setVisibility(View.VISIBLE);
                                v.progressView.setProgress(video.getProgress());
                                v.firstFrame.setVisibility(View.GONE);
                                v.progressText.setVisibility(View.VISIBLE);
                                v.progressText.setText(video.getProgress() + "%");
                            }
                        }
                    }
                }
            }
        }
    }
}
