/*
 * Runs the home screen. It loads saved download records through DownloadRecorder into a horizontal
 * RecyclerView, reloads them on each resume, and sends button taps to the batch-save, downloads
 * and settings screens or to app sharing. The browse interstitial is created in onCreate, and its
 * close listener is what opens the batch-save screen after onClick shows that ad. A slide-in help
 * panel is tracked by howToUseVisible so that the back key closes it before leaving the screen.
 * The activity also publishes itself through a static field and publishes the screen width through
 * MediaScanner.
 */
package toolkit.downloaderforfacebook.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.adapter.StatusAdapter;
import toolkit.downloaderforfacebook.model.MediaItem;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static reference to the running home screen, set in onCreate so other classes can reach it;
     * each new creation overwrites it.
     */
    public static HomeActivity instance;

    RecyclerView statusList;
    StatusAdapter statusAdapter;
    /**
     * Backing list shared with statusAdapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps reading the same list object.
     */
    ArrayList<MediaItem> statusItems = new ArrayList<>();

    InterstitialAd browseAd;
    /**
     * True while the help panel is on screen; onBackPressed reads it to choose between closing the
     * panel and leaving the activity.
     */
    boolean howToUseVisible = false;
    InterstitialAd savedStoriesAd;
    InterstitialAd settingAd;
    AdView bottomBannerAd;

    /**
     * Plays the slide-out animation, then sets the panel to GONE 300 ms later so the animation can
     * finish first. The flag is cleared at once, so a second back press during the animation
     * leaves the screen.
     */
    private void hideHowToUse() {
        howToUseVisible = false;
        findViewById(R.id.LLHow_To_Use).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.LLHow_To_Use).setVisibility(View.GONE);
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        if (howToUseVisible) {
            hideHowToUse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTNClose:
                hideHowToUse();
                break;

            // Each button shows its interstitial when one is ready, otherwise opens its screen directly
            case R.id.IBBrowse_Facebook:
                // The branch that calls browseAd.show() does not open BatchSaveActivity itself. The
                // onAdClosed() override of the listener set in onCreate does that.
                if (browseAd != null) {
                    if (browseAd.isLoaded()) {
                        browseAd.show();
                    } else {
                        startActivity(new Intent(HomeActivity.this, BatchSaveActivity.class));
                    }
                } else {
                    startActivity(new Intent(HomeActivity.this, BatchSaveActivity.class));
                }
                break;

            case R.id.IBHow_To_Use:
                howToUseVisible = true;
                // The panel is made visible before right_in starts, so the animation runs on a
                // view that is shown.
                findViewById(R.id.LLHow_To_Use).setVisibility(View.VISIBLE);
                findViewById(R.id.LLHow_To_Use).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
                break;

            case R.id.IBSavedStories:
                if (savedStoriesAd != null) {
                    if (savedStoriesAd.isLoaded()) {
                        savedStoriesAd.show();
                    } else {
                        startActivity(new Intent(HomeActivity.this, DownloadsActivity.class));
                    }
                } else {
                    startActivity(new Intent(HomeActivity.this, DownloadsActivity.class));
                }
                break;

            case R.id.IBSetting:
                if (settingAd != null) {
                    if (settingAd.isLoaded()) {
                        settingAd.show();
                    } else {
                        startActivity(new Intent(HomeActivity.this, SettingActivity.class));
                    }
                } else {
                    startActivity(new Intent(HomeActivity.this, SettingActivity.class));
                }
                break;

            case R.id.IBShare:
                MediaScanner.shareApp(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        instance = this;

        // The display width in pixels is stored in the static MediaScanner.screenWidth for other
        // code to read.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        MediaScanner.screenWidth = dm.widthPixels;

        // setStatusBarColor exists only from Lollipop on, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added and translucent status cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Bottom banner ad
        bottomBannerAd = (AdView) findViewById(R.id.home_bottom_banner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bottomBannerAd.loadAd(adRequest);
        // The banner is made visible only once an ad has actually loaded.
        bottomBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bottomBannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Interstitial ad for the browse button
        browseAd = new InterstitialAd(this);
        AdRequest adRequest_browseAd = new AdRequest.Builder()
                .build();
        browseAd.setAdUnitId(getString(R.string.home_browse_button));
        browseAd.loadAd(adRequest_browseAd);
        // The batch-save screen is opened from onAdClosed() here, so the path through browseAd.show() in
        // onClick still reaches it.
        browseAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startActivity(new Intent(HomeActivity.this, BatchSaveActivity.class));
                super.onAdClosed();
            }
        });

        statusList = (RecyclerView) findViewById(R.id.RVStatusList);
        statusList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(HomeActivity.this, LinearLayoutManager.HORIZONTAL, false);
        // Initial fill of the list. onResume runs right after onCreate and clears the list before
        // reloading it, so the items are not added twice.
        DownloadRecorder recorder = new DownloadRecorder(getApplicationContext());
        ArrayList<MediaItem> paths = recorder.loadPaths();
        statusItems.addAll(paths);
        statusList.setLayoutManager(layoutManager);
        statusAdapter = new StatusAdapter(HomeActivity.this, statusItems);
        statusList.setAdapter(statusAdapter);

        findViewById(R.id.IBBrowse_Facebook).setOnClickListener(this);
        findViewById(R.id.IBSetting).setOnClickListener(this);
        findViewById(R.id.IBShare).setOnClickListener(this);
        findViewById(R.id.IBSavedStories).setOnClickListener(this);
        findViewById(R.id.BTNClose).setOnClickListener(this);
        findViewById(R.id.LLHow_To_Use).setOnClickListener(this);
        findViewById(R.id.IBHow_To_Use).setOnClickListener(this);

        // With no saved records, the empty-state text is shown in place of a blank list.
        if (statusItems.size() == 0)
            findViewById(R.id.TVEmpty).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass call and resumed before it in onResume.
        if (bottomBannerAd != null) {
            bottomBannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads the records on every return to this screen, so items saved or cleared in other
        // screens appear here. Unlike onCreate, which can only show the empty text, this block
        // also hides it again when records exist.
        if (statusItems != null && statusAdapter != null) {
            statusItems.clear();
            DownloadRecorder recorder = new DownloadRecorder(getApplicationContext());
            ArrayList<MediaItem> paths = recorder.loadPaths();
            statusItems.addAll(paths);
            statusAdapter.notifyDataSetChanged();
            if (statusItems.size() == 0)
                findViewById(R.id.TVEmpty).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.TVEmpty).setVisibility(View.GONE);
        }

        if (bottomBannerAd != null) {
            bottomBannerAd.resume();
        }
        super.onResume();
    }
}
