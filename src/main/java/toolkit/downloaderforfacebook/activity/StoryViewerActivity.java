/*
 * Shows a full-screen, swipeable run of stories, images or videos, copied from the home screen's
 * status list and starting at the page given by the POSITION extra. Each page is a fragment that
 * reads its item from its arguments. Image pages fill a 5000-step progress bar from a 50 ms timer,
 * and video pages follow the player's own progress. The timer and its task live on the activity
 * and are reached through the static instance, so any page can cancel them. Tapping advances or
 * finishes, holding pauses, and a completed image or video moves the pager on.
 */
package toolkit.downloaderforfacebook.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.StoryProgress.StoryProgressView;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.PlayerListener;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.VideoPlayer;
import toolkit.downloaderforfacebook.helperclass.VideoPlayer.VideoProgressListener;
import toolkit.downloaderforfacebook.model.MediaItem;

public class StoryViewerActivity extends AppCompatActivity {
    /**
     * Set in onCreate, and it is the only way the fragments reach the activity's timer, pager and
     * story list, so it must point at the live viewer while pages run.
     */
    static StoryViewerActivity instance;
    /**
     * A copy of HomeActivity's status items, taken once in onCreate. Its size is the page count,
     * and its last index marks where a tap or timeout finishes instead of advancing.
     */
    ArrayList<MediaItem> stories = new ArrayList<>();

    /**
     * Shared by all pages: startProgress replaces both, and the fragments' stop paths cancel and
     * null both.
     */
    TimerTask progressTask;
    Timer progressTimer;
    public ViewPager viewPager;
    StoryPagerAdapter adapter;

    @Override
    protected void onDestroy() {
        // Cancelling here stops the TimerTask from posting more UI-thread work to an activity that
        // is being destroyed.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (progressTask != null) {
            progressTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_viewer);
        // Swapping the not-fullscreen flag for FLAG_FULLSCREEN hides the status bar while stories
        // play.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        instance = this;
        // Needs HomeActivity.instance to be set and holding its list. The pager reads this copy,
        // not the live list.
        stories.addAll(HomeActivity.instance.statusItems);
        viewPager = (ViewPager) findViewById(R.id.VPStory);
        adapter = new StoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Without a POSITION extra the first page is shown, and ViewPager clamps an index past the
        // end to the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));
    }

    /**
     * One story page. Its item and index arrive through the arguments built in
     * StoryPagerAdapter.createFragment, and paused records a long-press hold until the finger
     * lifts.
     */
    public static class PlaceholderFragment extends Fragment {
        MediaItem story;
        public StoryProgressView progressView;
        ImageView imageView;
        VideoPlayer videoPlayer;
        int position;
        boolean paused = false;
        LinearLayout bottomLayout;

        // Advances the progress of an image story every 50 ms and moves on once it is full
        private void startProgress() {
            instance.progressTimer = new Timer();
            instance.progressTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer threads cannot touch views, so each tick moves to the UI thread before
                    // it reads or changes the bar.
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Video pages also start this timer through setUserVisibleHint, but
                            // their ticks do nothing here, because their bar is driven by the
                            // player's progress callback.
                            if (!story.getLocation().endsWith(".mp4")) {
                                progressView.setProgress(progressView.getProgress() + 50);
                                // Starting from 0, 100 ticks of 50 reach exactly 5000, so an image
                                // story lasts about 5 seconds. After a pause, ticking continues
                                // from the current value.
                                if (progressView.getProgress() == 5000) {
                                    if (position == instance.stories.size() - 1) {
                                        // On the last page the activity finishes and the shared
                                        // timer is dropped, so no further ticks run.
                                        instance.finish();
                                        if (instance.progressTimer != null) {
                                            instance.progressTimer.cancel();
                                            instance.progressTimer = null;
                                        }

                                        if (instance.progressTask != null) {
                                            instance.progressTask.cancel();
                                            instance.progressTask = null;
                                        }
                                    } else {
                                        instance.viewPager.setCurrentItem(instance.viewPager.getCurrentItem() + 1);
                                    }
                                }
                            }
                        }
                    });
                }
            };
            // The first tick comes after 50 ms, then one every 50 ms until cancelled.
            instance.progressTimer.schedule(instance.progressTask, 50, 50);
        }

        /**
         * Freezes the current story. A video pauses its player, while an image cancels the shared
         * timer but leaves the bar where it is, so startProgress later continues from that value.
         */
        private void stopStory() {
            if (story.getLocation().endsWith(".mp4")) {
                videoPlayer.pause();
            } else {
                if (instance.progressTimer != null) {
                    instance.progressTimer.cancel();
                    instance.progressTimer = null;
                }

                if (instance.progressTask != null) {
                    instance.progressTask.cancel();
                    instance.progressTask = null;
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.raw_layout_home_status_pager_item, container, false);
            // Both arguments are required, so the fragment only works when built by
            // createFragment.
            position = getArguments().getInt("POSITION");
            story = (MediaItem) getArguments().getSerializable("StatusList");
            imageView = (ImageView) rootView.findViewById(R.id.IVStory);
            videoPlayer = (VideoPlayer) rootView.findViewById(R.id.VPStory);
            bottomLayout = (LinearLayout) rootView.findViewById(R.id.LLBottom);
            progressView = (StoryProgressView) rootView.findViewById(R.id.PBStory);
            // Image pages count milliseconds against 5000. Video pages replace this max with the
            // clip duration once progress updates arrive.
            progressView.setMax(5000);
            progressView.setProgress(0);

            rootView.findViewById(R.id.RLClick).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a tap, ACTION_DOWN has already stopped this story through the touch
                    // listener, and the new page's setUserVisibleHint starts its own playback. On
                    // the last page the viewer closes instead.
                    if (position == instance.stories.size() - 1) {
                        instance.finish();

                        if (instance.progressTimer != null) {
                            instance.progressTimer.cancel();
                            instance.progressTimer = null;
                        }

                        if (instance.progressTask != null) {
                            instance.progressTask.cancel();
                            instance.progressTask = null;
                        }
                    } else {
                        instance.viewPager.setCurrentItem(instance.viewPager.getCurrentItem() + 1);
                    }

                }
            });

            rootView.findViewById(R.id.RLClick).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Marks the hold so that ACTION_UP knows to resume. The fade-outs run first,
                    // and the views are hidden 300 ms later only if the finger is still down.
                    paused = true;
                    progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                    bottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (paused) {
                                progressView.setVisibility(View.GONE);
                                bottomLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 300);
                    // Consuming the long press keeps the click listener from also advancing the
                    // page when the finger lifts.
                    return true;
                }
            });

            rootView.findViewById(R.id.RLClick).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_UP resumes only after a long press. A plain tap leaves the story
                    // stopped, because the click listener then changes page.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (paused) {
                            paused = false;
                            if (MediaScanner.isVideo(story.getLocation())) {
                                videoPlayer.start();
                            } else {
                                startProgress();
                            }
                            progressView.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                            progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                            bottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                        }


                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Every touch begins by stopping playback, so a tap and a hold both freeze
                        // the story at once.
                        stopStory();
                    }
                    // Returning false lets the view's own handling continue, and that handling is
                    // what fires the click and long-click listeners above.
                    return false;
                }
            });

            rootView.findViewById(R.id.FLShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaScanner.preventDoubleClick(rootView.findViewById(R.id.FLShare));
                    MediaScanner.shareMedia(instance, story, MediaScanner.isVideo(story.getLocation()));
                    // Sharing leaves the story paused, and nothing here restarts it.
                    stopStory();
                }
            });

            if (MediaScanner.isVideo(story.getLocation())) {
                videoPlayer.setSource(Uri.parse(story.getLocation()));
                videoPlayer.getToolbar().setVisibility(View.GONE);
                videoPlayer.hideControls();
                videoPlayer.setProgressCallback(new VideoProgressListener() {
                    @Override
                    public void onVideoProgressUpdate(int progress, int duration) {
                        progressView.setMax(duration);
                        // An update of exactly 5000 is skipped. Any other value is shown against
                        // the clip duration set just above.
                        if (progress != 5000) {
                            progressView.setProgress(progress);
                        }
                    }
                });
                // Only the page that is current at creation autoplays. Neighbouring pages the
                // pager builds in advance wait for setUserVisibleHint to start them.
                if (position == instance.viewPager.getCurrentItem()) {
                    videoPlayer.setAutoPlay(true);
                }
                videoPlayer.setCallback(new PlayerListener() {
                    @Override
                    public void onPrepared(VideoPlayer player) {

                    }

                    @Override
                    public void onError(VideoPlayer player, Exception e) {

                    }

                    @Override
                    public void onPlayWhenReadyChanged(VideoPlayer player, boolean state) {

                    }

                    // At the end of the video it rewinds and the pager moves to the next page.
                    @Override
                    public void onCompletion(VideoPlayer player) {
                        player.seekTo(0);
                        instance.viewPager.setCurrentItem(instance.viewPager.getCurrentItem() + 1);
                    }

                    @Override
                    public void onBuffering(VideoPlayer player) {

                    }

                    @Override
                    public void onPlay(VideoPlayer player) {

                    }

                    @Override
                    public void onPause(VideoPlayer player) {

                    }

                    @Override
                    public void onPositionChanged(int position) {

                    }
                });
                // Hides the spin_kit view and the image view, leaving only the video surface on
                // the page.
                videoPlayer.findViewById(R.id.spin_kit).setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            } else {
                // Image pages load their picture through Glide from the item's location and drop
                // the player view.
                Glide.with(getActivity()).load(story.getLocation()).into(imageView);
                videoPlayer.setVisibility(View.GONE);
            }

            return rootView;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            if (isVisibleToUser) {
                if (videoPlayer != null) {
                    videoPlayer.start();
                }

                // Runs for video pages too, where the timer's ticks are ignored by the suffix
                // check in startProgress.
                startProgress();
            } else {
                if (videoPlayer != null) {
                    videoPlayer.pause();
                    // Leaving a video page resets its bar to the image scale and to zero, so it
                    // starts empty when shown again.
                    progressView.setMax(5000);
                    progressView.setProgress(0);
                }
                // Leaving any page cancels the shared timer, so only the visible page's timer
                // keeps running.
                if (instance.progressTimer != null) {
                    instance.progressTimer.cancel();
                    instance.progressTimer = null;
                }

                if (instance.progressTask != null) {
                    instance.progressTask.cancel();
                    instance.progressTask = null;
                }
            }
            super.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Builds each page from stories on demand. FragmentPagerAdapter keeps built fragments in the
     * FragmentManager and calls getItem only for positions that have none.
     */
    private class StoryPagerAdapter extends FragmentPagerAdapter {

        StoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        PlaceholderFragment createFragment(int position) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            // The item travels as a Serializable in the Bundle, so each fragment gets its own
            // story without indexing the list.
            bundle.putSerializable("StatusList", stories.get(position));
            bundle.putInt("POSITION", position);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        @Override
        public int getCount() {
            return stories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles.
            return null;
        }
    }
}
