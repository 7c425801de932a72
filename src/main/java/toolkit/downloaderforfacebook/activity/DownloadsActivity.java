/*
 * Shows the app's recorded downloads in two tabs, photos and videos, and lets the user open, share
 * and delete them. onCreate loads the recorded items through DownloadRecorder, drops any whose
 * file no longer exists, and splits the rest into the static imageList and videoList that both
 * fragments and both delete tasks read. The fragments publish their root views, adapters and
 * gallery transition helper in static fields, so the activity's back handling and the static
 * AsyncTasks can reach them without references. A long press enters selection mode. Back first
 * closes the full-screen photo view, then leaves selection mode, then leaves the activity. The
 * delete tasks remove the file and its record, rescan it, update the adapter of the visible tab,
 * and then call onBackPressed.
 */
package toolkit.downloaderforfacebook.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.adapter.GalleryPagerAdapter;
import toolkit.downloaderforfacebook.adapter.StatusImageAdapter;
import toolkit.downloaderforfacebook.adapter.VideoAdapter;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.GallaryView.animation.PositionAnimator;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPageTransformer;
import toolkit.downloaderforfacebook.helperclass.GallaryView.options.OptionsMenuController;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPagerBase;
import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.TransitionAnimator;
import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.Transitions;
import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.tracker.ViewTracker;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.model.MediaItem;

public class DownloadsActivity extends AppCompatActivity {

    /**
     * Set in onCreate. The fragments and the static delete tasks use it for dialogs, sharing,
     * status bar height and the closing onBackPressed call, so it must point at the live activity
     * before either fragment builds its view.
     */
    public static DownloadsActivity activityInstance;

    /**
     * The same list object is handed to the grid adapter and to the gallery pager adapter, so a
     * position means the same photo in the grid, in the pager and here.
     */
    private static ArrayList<MediaItem> imageList = new ArrayList<>();
    /**
     * Read by the video fragment's adapter and click handler, and by DeleteFileTask when the video
     * tab is current.
     */
    public static ArrayList<MediaItem> videoList = new ArrayList<>();

    /**
     * Index 0 is the photo tab and index 1 is the video tab. onBackPressed and both delete tasks
     * choose which list and adapter to touch by calling getCurrentItem() on this pager. Each
     * fragment's own TabLayout is also bound to it.
     */
    private static ViewPager viewPager;

    /**
     * Set by a long press in the video fragment and cleared only in onBackPressed. While true,
     * back leaves selection mode instead of the activity.
     */
    private static boolean videoSelectionMode = false;
    /**
     * Same role as videoSelectionMode, for the photo tab.
     */
    public static boolean imageSelectionMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_downloads);

        activityInstance = this;

        // Status bar colouring exists only from API 21. To draw its own colour the window must
        // draw the bar background and must not be translucent.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Toolbar tbToolbar = (Toolbar) findViewById(R.id.TBToolbar);

        setSupportActionBar(tbToolbar);

        // The activity toolbar shows no up arrow. Each fragment's toolbar carries its own back
        // icon that routes to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The recorder is the stored list of downloads. Entries whose file has vanished are
        // removed from it below, so they stay gone on later loads too.
        DownloadRecorder recorder = new DownloadRecorder(getApplicationContext());

        ArrayList<MediaItem> downloadedPaths = recorder.loadPaths();

        // Both lists are static and outlive the activity. Without clearing them, opening the
        // screen a second time would append every item again.
        imageList.clear();
        videoList.clear();

        // Split the recorded downloads into images and videos, dropping entries whose file is gone
        for (int index = 0; index < downloadedPaths.size(); index++) {
            // MediaScanner.isVideo, given the location string, decides which tab an entry belongs
            // to. Both branches apply the same existence check.
            if (!MediaScanner.isVideo(downloadedPaths.get(index).getLocation())) {
                Boolean deleted = false;
                // For a permitted item the location is a URI string checked through DocumentFile.
                // For other items it is a plain file path checked with File.
                if (downloadedPaths.get(index).getPermitted()) {
                    DocumentFile file = DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(downloadedPaths.get(index).getLocation()));
                    if (!file.exists()) {
                        recorder.deletePath(downloadedPaths.get(index).getLocation());
                        deleted = true;
                    }
                } else {
                    File file = new File(downloadedPaths.get(index).getLocation());
                    if (!file.exists()) {
                        recorder.deletePath(downloadedPaths.get(index).getLocation());
                        deleted = true;
                    }
                }
                if (!deleted) {
                    // A fresh MediaItem keeps the location and the permitted flag, and its other
                    // two boolean arguments are passed as false.
                    imageList.add(new MediaItem(downloadedPaths.get(index).getLocation(), false, downloadedPaths.get(index).getPermitted(), false));
                }
            } else {
                Boolean deleted = false;
                if (downloadedPaths.get(index).getPermitted()) {
                    DocumentFile file = DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(downloadedPaths.get(index).getLocation()));
                    if (!file.exists()) {
                        recorder.deletePath(downloadedPaths.get(index).getLocation());
                        deleted = true;
                    }
                } else {
                    File file = new File(downloadedPaths.get(index).getLocation());
                    if (!file.exists()) {
                        recorder.deletePath(downloadedPaths.get(index).getLocation());
                        deleted = true;
                    }
                }
                if (!deleted) {
                    videoList.add(new MediaItem(downloadedPaths.get(index).getLocation(), false, downloadedPaths.get(index).getPermitted(), false));
                }
            }
        }

        // Both fragments are created by this adapter after viewPager has been assigned, so their
        // own TabLayouts can bind to it in onCreateView.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(tabPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        // Every notification this app has posted is cancelled each time the screen comes to the
        // front.
        NotificationManagerCompat.from(this.getApplicationContext()).cancelAll();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The grid scroll position and the open gallery page go into the photo fragment's static
        // fields before the superclass save. They are cleared again as soon as that call returns.
        DownloadedImageFragment.saveScrollState();
        super.onSaveInstanceState(outState);
        DownloadedImageFragment.resetSavedState();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when it
     * is missing, so the result stays 0 then. The fragments add half of this to their top margin
     * below API 21.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Order matters here. An open full-screen photo is closed first, whichever tab is current, so
     * this relies on the photo fragment having built galleryHelper. After that, the current tab's
     * selection mode is left. Only when neither applies does the activity close. The delete tasks
     * call this method after finishing, so it is also what ends selection mode after a delete.
     */
    @Override
    public void onBackPressed() {
        if (!DownloadedImageFragment.galleryHelper.isClosed()) {
            DownloadedImageFragment.galleryHelper.exit(true);
        } else if (viewPager.getCurrentItem() == 1) {
            if (videoSelectionMode) {
                videoSelectionMode = false;
                // The bar slides up first and is set to GONE 100 ms later. Hiding it at once would
                // cut off the animation.
                DownloadedVideoFragment.rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadedVideoFragment.rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.GONE);
                    }
                }, 100);
                // Video selections are cleared at once. Photo selections are cleared 200 ms later,
                // after the bar has been hidden.
                DownloadedVideoFragment.videoAdapter.clearSelection();
            } else {
                super.onBackPressed();
            }
        } else if (viewPager.getCurrentItem() == 0) {
            if (imageSelectionMode) {
                imageSelectionMode = false;
                DownloadedImageFragment.rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadedImageFragment.rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.GONE);
                    }
                }, 100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadedImageFragment.gridAdapter.clearSelection();
                    }
                }, 200);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Only shows the empty labels, never hides them. It is called after deletes, when a list may
     * have just become empty. Each fragment shows its own label in onCreateView.
     */
    public void updateEmptyViews() {
        if (imageList.size() == 0) {
            DownloadedImageFragment.rootView.findViewById(R.id.TVNOImage).setVisibility(View.VISIBLE);
        }
        if (videoList.size() == 0) {
            DownloadedVideoFragment.rootView.findViewById(R.id.TVNOVideo).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Video tab: a two-column grid of the shared videoList. A tap plays an item, and a long press
     * starts multi-select with share, delete and select-all actions. Its static fields are
     * overwritten each time a new instance is created or its view is rebuilt.
     */
    public static class DownloadedVideoFragment extends Fragment implements View.OnClickListener, VideoAdapter.ItemClickListener, VideoAdapter.ItemLongClickListener {
        public static DownloadedVideoFragment instance;

        public static VideoAdapter videoAdapter;

        public static View rootView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            instance = this;

            // Set before super.onCreate so this fragment takes part in the options menu.
            setHasOptionsMenu(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_saved_status_video_list, container, false);

            Toolbar tbToolbar = (Toolbar) rootView.findViewById(R.id.TBToolbar);

            tbToolbar.setNavigationIcon(R.drawable.icon_back);
            tbToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            rootView.findViewById(R.id.RLSelectionMode).setOnClickListener(this);
            rootView.findViewById(R.id.FLBack).setOnClickListener(this);
            rootView.findViewById(R.id.FLShare).setOnClickListener(this);
            rootView.findViewById(R.id.FLDelete).setOnClickListener(this);
            rootView.findViewById(R.id.FLCheck).setOnClickListener(this);

            TabLayout tabLayout = ((TabLayout) rootView.findViewById(R.id.tabs));
            // The fragment layout carries its own tab strip. Binding it to the activity's pager
            // keeps its titles and selection in step with the swipe.
            tabLayout.setupWithViewPager(viewPager);

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.RVVideoList);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // The list is pushed down by two action-bar heights. The cast applies before the
            // doubling: a 147.5 px height gives 147 and then 294. Below API 21 half the status bar
            // is added, so a 48 px bar makes 294 + 24 = 318.
            TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            if (Build.VERSION.SDK_INT >= 21) {
                params.topMargin = (int) styledAttributes.getDimension(0, 0) * 2;
            } else {
                params.topMargin = (int) styledAttributes.getDimension(0, 0) * 2 + DownloadsActivity.activityInstance.getStatusBarHeight() / 2;
            }
            // A TypedArray from obtainStyledAttributes has to be recycled once read.
            styledAttributes.recycle();

            rootView.findViewById(R.id.RLVideo_List).setLayoutParams(params);

            // The adapter receives the same static videoList that onItemClick and the delete tasks
            // index into.
            videoAdapter = new VideoAdapter(getActivity(), DownloadsActivity.videoList);

            recyclerView.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 2));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(videoAdapter);

            videoAdapter.setClickListener(this);
            videoAdapter.setLongClickListener(this);

            if (DownloadsActivity.videoList.size() == 0) {
                rootView.findViewById(R.id.TVNOVideo).setVisibility(View.VISIBLE);
            }

            return rootView;
        }

        @Override
        public void onItemClick(int position) {
            // The player receives the item's location and a from_download flag. Both extras are
            // keyed by string resources, so the player must read them with the same keys.
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra(getResources().getString(R.string.video_url), videoList.get(position).getLocation());
            intent.putExtra(getResources().getString(R.string.from_download), true);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(int position) {
            // The flag is set before the bar appears, so the next back press takes the selection
            // branch. The long-pressed item becomes the first selection.
            videoSelectionMode = true;
            rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
            videoAdapter.selectItem(position, 0);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.FLBack:
                    getActivity().onBackPressed();
                    break;

                case R.id.FLShare:

                    MediaScanner.preventDoubleClick(view);

                    final ArrayList<MediaItem> shareList = videoAdapter.getSelectedItems();

                    // With no selection a hint is shown. One item goes through the shared helper,
                    // with true meaning video. Several items go out as one ACTION_SEND_MULTIPLE
                    // built from a URI per location: a permitted item's own document URI, a file
                    // URI for the others.
                    if (shareList.size() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_item_share), Toast.LENGTH_SHORT).show();
                    } else if (shareList.size() == 1) {
                        MediaScanner.shareMedia(activityInstance, shareList.get(0), true);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.status_saver_share_video));
                        intent.setType(getResources().getString(R.string.type_video));

                        ArrayList<Uri> uris = new ArrayList<>();
                        for (MediaItem path : shareList) {
                            uris.add(path.getPermitted() ? Uri.parse(path.getLocation()) : Uri.fromFile(new File(path.getLocation())));
                        }

                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        // The chooser title is built by joining strings. With three items it reads
                        // the share string, then "3", then the video_using string.
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share) + uris.size() + getResources().getString(R.string.video_using)));
                    }
                    break;

                case R.id.FLDelete:

                    // Nothing is deleted until the user confirms in the dialog below. With an
                    // empty selection only a hint is shown.
                    final ArrayList<MediaItem> deleteList = videoAdapter.getSelectedItems();

                    if (deleteList.size() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_item_delete), Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityInstance);

                        if (deleteList.size() == 1) {
                            builder.setMessage(getResources().getString(R.string.delete_video));
                        } else {
                            builder.setMessage(getResources().getString(R.string.delete_videos));
                        }

                        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For one item, its index in videoList is found by matching the
                                // location; the first match stops the loop. If none matches, index
                                // ends at videoList.size(). DeleteFileTask works by position,
                                // while DeleteFilesTask takes the items themselves.
                                if (deleteList.size() == 1) {
                                    int index = 0;
                                    for (MediaItem videoPath : videoList) {
                                        if (videoPath.getLocation().equals(deleteList.get(0).getLocation())) {
                                            break;
                                        }
                                        index++;
                                    }
                                    new DeleteFileTask(getActivity(), index).execute();
                                } else {
                                    new DeleteFilesTask(getActivity(), deleteList).execute();
                                }
                            }
                        });

                        // The cancel button does nothing of its own. The AlertDialog dismisses
                        // itself when any button is pressed.
                        builder.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.show();
                    }
                    break;

                case R.id.FLCheck:
                    // Selects or clears all items in one call. The check icon and the count text
                    // are passed in so the adapter can update them.
                    videoAdapter.toggleAll((ImageView) rootView.findViewById(R.id.IVCheck), (TextView) rootView.findViewById(R.id.TVCount));
                    break;
            }
        }
    }

    /**
     * Photo tab: a three-column grid and a full-screen ViewPager over the same imageList.
     * galleryHelper animates between the grid cell and the page at the same position.
     * onPositionUpdate fades the full-screen layer in and out, and the saved static fields restore
     * scroll and page when the view is rebuilt.
     */
    public static class DownloadedImageFragment extends Fragment implements View.OnClickListener,
            StatusImageAdapter.OnItemClickListener, StatusImageAdapter.OnItemLongClickListener, PositionAnimator.PositionUpdateListener {

        public static View rootView;

        public static GalleryPagerAdapter pagerAdapter;

        static RecyclerView gridView;

        static ViewPager pager;

        static StatusImageAdapter gridAdapter;

        /**
         * Set only by the full-screen delete, which has already exited the gallery itself.
         * DeleteFileTask reads it to skip its closing onBackPressed and then resets it to false.
         */
        static boolean skipBackOnDelete = false;

        /**
         * Built in onCreateView from the grid and pager trackers. The activity's onBackPressed and
         * the full-screen toolbar call isClosed and exit on it.
         */
        public static TransitionAnimator<Integer> galleryHelper;
        /**
         * The page the pager shows, taken from scroll callbacks. The full-screen share and delete
         * buttons act on imageList at this index.
         */
        int currentPage;

        View fullBackground;

        Toolbar fullToolbar;

        /**
         * -1 means no position is saved. The same applies to savedPage below.
         */
        private static int savedPosition= -1;
        private static int savedPage= -1;
        private static int savedScrollOffset;

        /**
         * resetSavedState runs first, so a field left unset stays -1. savedPage records the pager
         * item only while the gallery is open and has pages. The grid part records the adapter
         * position of the first child and its top offset inside the padding. For example, a child
         * at position 6 with top -40 and padding 8 saves 6 and -48. An empty grid has no child, so
         * only savedPage can be set.
         */
        public static void saveScrollState() {
            resetSavedState();

            savedPage = !galleryHelper.isClosed() && pagerAdapter.getCount() != 0 ? pager.getCurrentItem() : -1;

            if (gridView.getChildCount() <= 0) {
                return;
            }

            View topLeftCell = gridView.getChildAt(0);
            savedPosition = gridView.getChildAdapterPosition(topLeftCell);
            savedScrollOffset = topLeftCell.getTop() - gridView.getPaddingTop();
        }

        public static void resetSavedState() {
            savedPosition = -1;
            savedPage = -1;
            savedScrollOffset = 0;
        }

        /**
         * Given to the pager adapter as its photo listener in onCreateView.
         */
        private OptionsMenuController galleryState;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fragment_saved_status_image_list, container, false);

            Toolbar tbToolbar = (Toolbar) rootView.findViewById(R.id.TBToolbar);

            tbToolbar.setNavigationIcon(R.drawable.icon_back);
            tbToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            TabLayout tabLayout = ((TabLayout) rootView.findViewById(R.id.tabs));
            tabLayout.setupWithViewPager(viewPager);

            gridView = (RecyclerView) rootView.findViewById(R.id.advanced_grid);
            pager = (ViewPager) rootView.findViewById(R.id.advanced_pager);

            fullBackground = rootView.findViewById(R.id.advanced_full_background);
            fullToolbar = (Toolbar) rootView.findViewById(R.id.advanced_full_toolbar);

            fullToolbar.setNavigationIcon(R.drawable.icon_back);
            // In full-screen view the back icon closes the gallery. If the gallery is already
            // closed, it falls back to the activity's back handling.
            fullToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!galleryHelper.isClosed()) {
                        galleryHelper.exit(true);
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            if (Build.VERSION.SDK_INT >= 21) {
                params.topMargin = (int) styledAttributes.getDimension(0, 0) * 2;
            } else {
                params.topMargin = (int) styledAttributes.getDimension(0, 0) * 2 + DownloadsActivity.activityInstance.getStatusBarHeight() / 2;
            }
            styledAttributes.recycle();

            rootView.findViewById(R.id.LLRV).setLayoutParams(params);

            galleryState = new OptionsMenuController();

            // Three columns, and DefaultItemAnimator animates the removals made by the delete
            // tasks.
            gridView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            gridView.setItemAnimator(new DefaultItemAnimator());

            // Grid and pager both take imageList, so grid position n and page n are the same
            // photo. The trackers and galleryHelper rely on that.
            gridAdapter = new StatusImageAdapter(this, getActivity(), imageList);

            gridView.setAdapter(gridAdapter);
            gridAdapter.setItemLongClickListener(this);

            pagerAdapter = new GalleryPagerAdapter(pager, getActivity(), imageList);

            pagerAdapter.setPhotoListener(galleryState);

            pager.setAdapter(pagerAdapter);
            // GalleryPageTransformer is applied to each page as it scrolls, with the pages drawn
            // in reverse order.
            pager.setPageTransformer(true, new GalleryPageTransformer());

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The position passed here is the page whose left part is on screen. Once a
                    // swipe settles it is the shown page, so currentPage follows swipes without
                    // using onPageSelected.
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {

                }
            });

            rootView.findViewById(R.id.RLSelectionMode).setOnClickListener(this);
            rootView.findViewById(R.id.FLBack).setOnClickListener(this);
            rootView.findViewById(R.id.FLShare).setOnClickListener(this);
            rootView.findViewById(R.id.FLDelete).setOnClickListener(this);
            rootView.findViewById(R.id.FLCheck).setOnClickListener(this);
            rootView.findViewById(R.id.FLDeleteA).setOnClickListener(this);
            rootView.findViewById(R.id.FLShareA).setOnClickListener(this);

            // Trackers that map a position to its view in the grid and in the full-screen pager
            ViewTracker gridTracker = new ViewTracker() {
                @Override
                public View getViewAt(int position) {
                    RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(position);
                    // Returns null when no view holder is bound at that position, for example when
                    // the cell is scrolled out of the grid.
                    return holder == null ? null : StatusImageAdapter.getImageView(holder);
                }
            };

            ViewTracker pagerTracker = new ViewTracker() {
                @Override
                public View getViewAt(int position) {
                    GalleryPagerBase.GalleryPageHolderBase holder = pagerAdapter.getPageHolder(position);
                    return holder == null ? null : GalleryPagerAdapter.getPhotoView(holder);
                }
            };

            // Links the grid and the pager through their trackers, keyed by an Integer position.
            // Entering and exiting report progress to the listener added next.
            galleryHelper = Transitions.from(gridView, gridTracker).into(pager, pagerTracker);

            galleryHelper.addPositionUpdateListener(this);

            // When a page was saved, the full-screen layer is made fully visible at once (progress
            // 1), so the restored page appears without a fade.
            if (savedPage != -1) {
                onPositionUpdate(1.0f, false);
            }
            gridAdapter.notifyDataSetChanged();
            // The saved page is entered only while it is still inside imageList, because deletes
            // may have shortened the list since the save. The pager is activated first, as in
            // onItemClick.
            if (savedPage != -1 && savedPage < imageList.size()) {
                pagerAdapter.setActive(true);
                galleryHelper.enter(Integer.valueOf(savedPage), false);
            }
            if (savedPosition != -1 && savedPosition < imageList.size()) {
                ((GridLayoutManager) gridView.getLayoutManager()).scrollToPositionWithOffset(savedPosition, savedScrollOffset);
            }
            // Cleared after use so a later view rebuild does not restore stale values.
            resetSavedState();

            if (imageList.size() == 0) {
                rootView.findViewById(R.id.TVNOImage).setVisibility(View.VISIBLE);
            }

            return rootView;
        }

        @Override
        public void onItemClick(int position) {
            // The pager adapter is activated before entering. It is turned off again in
            // onPositionUpdate once the gallery has fully closed.
            pagerAdapter.setActive(true);

            galleryHelper.enter(position, true);
        }

        @Override
        public void onItemLongClick(int position) {
            // Same sequence as the video tab. It also sets the flag that sends the next back press
            // into the photo selection branch.
            imageSelectionMode = true;
            rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
            gridAdapter.selectItem(position, 0);
        }

        @Override
        public void onPositionUpdate(float progress, boolean settled) {
            pager.setVisibility(progress == 0.0f ? View.GONE : View.VISIBLE);
            fullBackground.setVisibility(progress == 0.0f ? View.GONE : View.VISIBLE);
            fullBackground.getBackground().setAlpha((int) (255.0f * progress));

            fullToolbar.setVisibility(progress != 0.0f ? View.VISIBLE : View.GONE);
            fullToolbar.setAlpha(progress);
            if (settled && progress == 0.0f) {
                pagerAdapter.setActive(false);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.FLBack:
                    getActivity().onBackPressed();
                    break;

                case R.id.FLShare:

                    MediaScanner.preventDoubleClick(view);

                    final ArrayList<MediaItem> shareList = gridAdapter.getSelectedItems();

                    if (shareList.size() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_item_share), Toast.LENGTH_SHORT).show();
                    } else if (shareList.size() == 1) {
                        // false marks the item as an image for the shared share helper, where the
                        // video tab passes true.
                        MediaScanner.shareMedia(activityInstance, shareList.get(0), false);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.status_saver_share_image));
                        intent.setType(getResources().getString(R.string.type_image));

                        ArrayList<Uri> uris = new ArrayList<>();
                        for (MediaItem path : shareList) {
                            uris.add(path.getPermitted() ? Uri.parse(path.getLocation()) : Uri.fromFile(new File(path.getLocation())));
                        }

                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share) + uris.size() + getResources().getString(R.string.image_using)));
                    }
                    break;

                case R.id.FLDelete:

                    final ArrayList<MediaItem> deleteList = gridAdapter.getSelectedItems();

                    if (deleteList.size() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_item_delete), Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityInstance);

                        if (deleteList.size() == 1) {
                            builder.setMessage(getResources().getString(R.string.delete_photo));
                        } else {
                            builder.setMessage(getResources().getString(R.string.delete_photos));
                        }

                        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same single-versus-many choice as the video tab, using a
                                // location match against imageList to turn the one item into a
                                // position.
                                if (deleteList.size() == 1) {
                                    int index = 0;
                                    for (MediaItem imagePath : imageList) {
                                        if (imagePath.getLocation().equals(deleteList.get(0).getLocation())) {
                                            break;
                                        }
                                        index++;
                                    }
                                    new DeleteFileTask(getActivity(), index).execute();
                                } else {
                                    new DeleteFilesTask(getActivity(), deleteList).execute();
                                }
                            }
                        });

                        builder.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.show();
                    }

                    break;

                case R.id.FLCheck:
                    // Select-all for the grid, given the same check icon and count text as the
                    // video tab.
                    gridAdapter.toggleSelectAll((ImageView) rootView.findViewById(R.id.IVCheck), (TextView) rootView.findViewById(R.id.TVCount));
                    break;

                case R.id.FLShareA:

                    MediaScanner.preventDoubleClick(view);

                    // Shares the photo currently shown full-screen, found by currentPage rather
                    // than by selection.
                    MediaScanner.shareMedia(activityInstance, imageList.get(currentPage), false);
                    break;

                case R.id.FLDeleteA:

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(activityInstance);

                    builder1.setMessage(getResources().getString(R.string.delete_photo));

                    builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The gallery is closed first and the flag set, so DeleteFileTask will
                            // not call onBackPressed again. The delete starts 300 ms later, so the
                            // grid is changed only after the exit has had that time to run.
                            // currentPage is read when the delayed task runs.
                            galleryHelper.exit(true);
                            skipBackOnDelete = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new DeleteFileTask(getActivity(), currentPage).execute();
                                }
                            }, 300);
                        }
                    });

                    builder1.setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder1.show();
                    break;
            }
        }
    }

    /**
     * Deletes several selected items off the main thread. onPreExecute shows a bar sized to the
     * item count. The background step deletes each file, its record and its media entry and
     * publishes a running count. Completion dismisses the dialog, updates the visible tab and
     * leaves selection mode.
     */
    private static class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;

        Context context;
        ArrayList<MediaItem> items;

        /**
         * items is the adapter's selection list, kept as given. onDeleteFinished passes the same
         * items to removeItems.
         */
        DeleteFilesTask(Context context, ArrayList<MediaItem> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Called from doInBackground, so each item is deleted off the main thread. A permitted
         * item is deleted through its document URI, any other through its file path.
         */
        protected Void deleteFiles(Void... arg0) {
            int progress_count = 0;
            for (MediaItem item : items) {
                if (item.getPermitted()) {
                    DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(item.getLocation()));
                    file.delete();
                } else {
                    File file = new File(item.getLocation());
                    file.delete();
                }

                // Also dropped from the recorder so the item does not return on the next load.
                // The shown list loses it on the main thread, in onDeleteFinished.
                new DownloadRecorder(context).deletePath(item.getLocation());

                String type;
                // The media type is chosen per item from its location, not from the current tab.
                if (!MediaScanner.isVideo(item.getLocation())) {
                    type = context.getResources().getString(R.string.type_image);
                } else {
                    type = context.getResources().getString(R.string.type_video);
                }

                MediaScanner.scanFile(activityInstance, new File(item.getLocation()), type);
                progress_count++;
                // The count goes up by one per item, so three items publish 1, 2 and 3 and the bar
                // reaches the maximum set in onPreExecute.
                publishProgress(progress_count);
            }
            return null;
        }

        /**
         * Runs through onPostExecute on the main thread. The tab current at that moment decides
         * which adapter loses the items. Ending with onBackPressed takes the selection-mode branch
         * and hides the bar. Any exception on the way is caught and ignored, and then
         * super.onPostExecute still runs.
         */
        protected void onDeleteFinished(Void result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (viewPager.getCurrentItem() == 1) {
                    if (DownloadedVideoFragment.videoAdapter != null) {
                        DownloadedVideoFragment.videoAdapter.removeItems(items);
                        DownloadedVideoFragment.videoAdapter.clearSelection();
                    }
                    activityInstance.updateEmptyViews();
                } else {
                    if (DownloadedImageFragment.gridAdapter != null) {
                        DownloadedImageFragment.gridAdapter.removeItems(items);
                        DownloadedImageFragment.gridAdapter.clearSelection();
                    }
                    if (DownloadedImageFragment.pagerAdapter != null) {
                        // The pager shares imageList with the grid and is told to refresh so its
                        // pages match the shortened list.
                        DownloadedImageFragment.pagerAdapter.notifyDataSetChanged();
                    }
                    activityInstance.updateEmptyViews();
                }

                activityInstance.onBackPressed();
            } catch (Exception ignored) {

            }
            super.onPostExecute(result);
        }

        /**
         * Called from onProgressUpdate. The newest count in progress[0] becomes the bar position.
         */
        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.deleting_files));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // The maximum equals the number of items, matching the last count deleteFiles
            // publishes.
            progressDialog.setMax(items.size());
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return deleteFiles(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDeleteFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
    }

    /**
     * Deletes one item given by its position in the list of the current tab. It is used for single
     * selections and for the full-screen delete, whose skipBackOnDelete flag decides whether the
     * task ends with onBackPressed.
     */
    private static class DeleteFileTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        Context context;
        int position;

        DeleteFileTask(Context context, int position) {
            this.context = context;
            this.position = position;
        }

        /**
         * The item and its media type are both chosen by the current tab: tab 1 reads videoList,
         * any other tab reads imageList. Position must therefore be an index into that list.
         */
        protected Void deleteFile(Void... arg0) {
            MediaItem item;
            if (viewPager.getCurrentItem() == 1) {
                item = videoList.get(position);
            } else {
                item = imageList.get(position);
            }

            if (item.getPermitted()) {
                DocumentFile file = DocumentFile.fromSingleUri(activityInstance, Uri.parse(item.getLocation()));
                file.delete();
            } else {
                File file = new File(item.getLocation());
                file.delete();
            }

            // Removed from the recorder so the item is not loaded again when the screen is next
            // opened.
            new DownloadRecorder(context).deletePath(item.getLocation());

            String type;
            if (viewPager.getCurrentItem() == 0) {
                type = context.getResources().getString(R.string.type_image);
            } else {
                type = context.getResources().getString(R.string.type_video);
            }

            MediaScanner.scanFile(context, new File(item.getLocation()), type);

            return null;
        }

        /**
         * Runs on the main thread after the delete. The same position is removed from the visible
         * tab's adapter, the empty labels are updated, and then back is pressed unless
         * skipBackOnDelete was set. In that case the flag is cleared for the next delete.
         * Exceptions are caught and ignored.
         */
        protected void onDeleteFinished(Void result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (viewPager.getCurrentItem() == 1) {
                    if (DownloadedVideoFragment.videoAdapter != null) {
                        DownloadedVideoFragment.videoAdapter.removeItem(position);
                    }
                    activityInstance.updateEmptyViews();
                } else {
                    if (DownloadedImageFragment.gridAdapter != null) {
                        DownloadedImageFragment.gridAdapter.removeItem(position);
                    }
                    if (DownloadedImageFragment.pagerAdapter != null) {
                        DownloadedImageFragment.pagerAdapter.notifyDataSetChanged();
                    }
                    activityInstance.updateEmptyViews();
                }

                if (!DownloadedImageFragment.skipBackOnDelete) {
                    activityInstance.onBackPressed();
                } else {
                    DownloadedImageFragment.skipBackOnDelete = false;
                }
            } catch (Exception ignored) {

            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.deleting));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // One item, so the maximum is 1. This task publishes no progress.
            progressDialog.setMax(1);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return deleteFile(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDeleteFinished(result);
        }
    }

    /**
     * Two tabs: position 0 builds the photo fragment, any other position builds the video
     * fragment. FragmentPagerAdapter calls getItem only when the fragment manager holds no
     * fragment for that position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new DownloadedImageFragment();
            } else {
                return new DownloadedVideoFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get a null title.
            String tabTitle = null;
            switch (position) {
                case 0:
                    tabTitle = getResources().getString(R.string.photos_fragment);
                    break;
                case 1:
                    tabTitle = getResources().getString(R.string.videos_fragment);
                    break;
            }
            return tabTitle;
        }
    }
}
