/*
 * Shows the photos gathered by BatchSaveActivity in a three-column grid and a full-screen pager
 * that are both built from one list, and saves the selected photos to storage. A
 * TransitionAnimator links the two views: tapping a grid cell enters the pager at that index, and
 * onPositionUpdate fades the full-screen toolbar, background and bottom bar as the transition
 * moves between 0 and 1. Selection is kept as a checked flag on each MediaItem, so the pager's
 * check button and the grid's select-all both change the count the adapter reports. A download
 * press snapshots the selection into SaveImagesTask, which copies each photo on a pool thread
 * while updating a notification and a progress dialog, then clears the selection.
 */
package toolkit.downloaderforfacebook.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.adapter.DetectImageAdapter;
import toolkit.downloaderforfacebook.adapter.GalleryPagerAdapter2;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.StorageHelper;
import toolkit.downloaderforfacebook.helperclass.GallaryView.animation.PositionAnimator;
import toolkit.downloaderforfacebook.helperclass.GallaryView.options.OptionsMenuController;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPageTransformer;
import toolkit.downloaderforfacebook.helperclass.GallaryView.pager.GalleryPagerBase;
import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.TransitionAnimator;
import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.Transitions;
import toolkit.downloaderforfacebook.helperclass.GallaryView.transition.tracker.ViewTracker;
import toolkit.downloaderforfacebook.model.MediaItem;

public class DetectImageListActivity extends AppCompatActivity implements View.OnClickListener, DetectImageAdapter.OnItemClickListener, PositionAnimator.PositionUpdateListener {
    /**
     * Assigned in onCreate, so it holds the most recently created instance for code outside this
     * class.
     */
    @SuppressLint("StaticFieldLeak")
    public static DetectImageListActivity instance;
    /**
     * The pager's check icon, swapped between the selected and unselected drawables to match the
     * item on the current page.
     */
    ImageView checkImage;
    TextView imageCountText;
    Notification notification;
    DetectImageAdapter gridAdapter;
    ProgressDialog progressDialog;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Both adapters are built from this list, and a pager index is used directly as a grid index,
     * so index i names the same MediaItem in both.
     */
    ArrayList<MediaItem> images = new ArrayList<>();
    /**
     * A value of -1 means no saved position; resetScrollState puts these fields back to -1, -1 and
     * 0.
     */
    private int gridPosition = -1;
    private int scrollOffset;
    private int pagerPosition = -1;
    private ActivityViews views;
    private OptionsMenuController optionsMenu;
    private GalleryPagerAdapter2 pagerAdapter;
    private TransitionAnimator<Integer> selectionManager;

    /**
     * A back press while isClosed() reports false calls exit(true) and stays on this
     * screen; only otherwise does the activity handle back normally.
     */
    public void onBackPressed() {
        if (!this.selectionManager.isClosed())
            this.selectionManager.exit(true);
        else
            super.onBackPressed();
    }

    /**
     * Handles clicks on the FLCheckA, FLCheck and FLDownload views; any other id matches no case
     * and does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.FLCheckA:
                MediaScanner.preventDoubleClick(view);
                // Flips the checked flag of the item shown in the pager and swaps the icon to
                // match, then redraws the grid cell at the same index so both views agree before
                // the label is refreshed, e.g. "3 selected".
                if (images.get(views.pager.getCurrentItem()).getChecked()) {
                    images.get(views.pager.getCurrentItem()).setChecked(false);
                    checkImage.setImageResource(R.drawable.download_unselected);
                } else {
                    images.get(views.pager.getCurrentItem()).setChecked(true);
                    checkImage.setImageResource(R.drawable.download_selected);
                }
                views.gridView.getAdapter().notifyItemChanged(views.pager.getCurrentItem());
                ((TextView) findViewById(R.id.TVImageCount)).setText(gridAdapter.getSelectedItems().size() + " selected");
                break;
            case R.id.FLCheck:
                // The select-all toggle is handed the IVCheckA icon, and the label is refreshed
                // from the adapter's selected count afterwards.
                gridAdapter.toggleSelectAll((ImageView) findViewById(R.id.IVCheckA));
                imageCountText.setText(gridAdapter.getSelectedItems().size() + " selected");
                break;
            case R.id.FLDownload:
                // With nothing selected only a toast is shown; otherwise the dialog starts at zero
                // of the selected count, e.g. "Downloading Photos (0/5)", before the task updates
                // it.
                if (gridAdapter.getSelectedItems().size() == 0) {
                    Toast.makeText(this, "No Photos Selected", Toast.LENGTH_LONG).show();
                } else {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Downloading Photos (0/" + gridAdapter.getSelectedItems().size() + ")");
                    progressDialog.show();
                    // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                    // queueing on the default serial executor. The String[0] is passed as the
                    // varargs array itself, which doInBackground casts back to String[].
                    new SaveImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
                break;
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_detect_image_list);
        // ActivityViews looks up its views in field initializers, so it must be built after
        // setContentView or every lookup would return null.
        this.views = new ActivityViews();
        instance = this;
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        // BatchSaveActivity.instance must already be set; its items are copied and then reversed,
        // so this screen lists them in the opposite order.
        images.addAll(BatchSaveActivity.instance.imageItems);
        Collections.reverse(images);

        this.optionsMenu = new OptionsMenuController();
        setSupportActionBar(this.views.toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        checkImage = (ImageView) findViewById(R.id.IVCheck);
        imageCountText = (TextView) findViewById(R.id.TVImageCount);

        this.views.gridView.setLayoutManager(new GridLayoutManager(this, 3));
        this.views.gridView.setItemAnimator(new DefaultItemAnimator());
        gridAdapter = new DetectImageAdapter(this, getApplicationContext(), images);
        this.views.gridView.setAdapter(gridAdapter);
        // The pager adapter reports to optionsMenu, which also builds and handles the action menu
        // in onCreateOptionsMenu and onOptionsItemSelected.
        this.pagerAdapter = new GalleryPagerAdapter2(this.views.pager, getApplicationContext(), images);
        this.pagerAdapter.setListener(this.optionsMenu);
        this.views.pager.setAdapter(this.pagerAdapter);
        this.views.pager.setPageTransformer(true, new GalleryPageTransformer());
        this.views.fullToolbar.setNavigationIcon(R.drawable.icon_back);
        this.views.fullToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        DetectImageListActivity.this.onBackPressed();
                    }
                });
        // Each tracker maps an adapter position to the image view now showing it, or null when
        // that grid cell or pager page has no holder; Transitions.from(...).into(...) is given
        // both trackers.
        ViewTracker gridTracker = new ViewTracker() {
            public View getViewAt(int pos) {
                RecyclerView.ViewHolder v = DetectImageListActivity.this.views.gridView.findViewHolderForAdapterPosition(pos);
                return v == null ? null : DetectImageAdapter.getImageView(v);
            }
        };
        ViewTracker pagerTracker = new ViewTracker() {
            public View getViewAt(int pos) {
                GalleryPagerBase.GalleryPageHolderBase h = DetectImageListActivity.this.pagerAdapter.getPageHolder(pos);
                return h == null ? null : GalleryPagerAdapter2.getPhotoView(h);
            }
        };

        this.selectionManager = Transitions.from(this.views.gridView, gridTracker).into(this.views.pager, pagerTracker);
        // Registering this activity makes onPositionUpdate run as the transition moves.
        this.selectionManager.addPositionUpdateListener(this);
        // With a pager position set, the full-screen bars are shown at full opacity at once, and
        // the pager is entered without animation if the index still fits the list; a grid position
        // scrolls the grid back to that item and offset.
        if (this.pagerPosition != -1)
            onPositionUpdate(1.0F, false);
        gridAdapter.notifyDataSetChanged();
        if (this.pagerPosition != -1 && this.pagerPosition < this.images.size()) {
            this.pagerAdapter.setVisible(true);
            this.selectionManager.enter(this.pagerPosition, false);
        }
        if (this.gridPosition != -1 && this.gridPosition < this.images.size()) {
            ((GridLayoutManager) this.views.gridView.getLayoutManager()).scrollToPositionWithOffset(this.gridPosition, this.scrollOffset);
        }
        findViewById(R.id.FLCheckA).setOnClickListener(this);
        findViewById(R.id.FLCheck).setOnClickListener(this);
        // onPageScrolled, not onPageSelected, keeps the check icon and the counter in step with
        // paging: the icon follows the position argument, and the label uses the current item,
        // e.g. item 4 of 10 shows "5/10".
        this.views.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                     public void onPageScrollStateChanged(int state) {
                                                     }

                                                     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                                         if (images.get(position).getChecked()) {
                                                             checkImage.setImageResource(R.drawable.download_selected);
                                                         } else {
                                                             checkImage.setImageResource(R.drawable.download_unselected);
                                                         }
                                                         ((TextView) findViewById(R.id.TVCurrentImage)).setText((views.pager.getCurrentItem() + 1) + "/" + gridAdapter.getCount());
                                                     }

                                                     public void onPageSelected(int position) {
                                                     }
                                                 }
        );
        findViewById(R.id.FLDownload).setOnClickListener(this);
        findViewById(R.id.FLCheck).setOnClickListener(this);
        // Returns the three scroll fields to -1, -1 and 0 once onCreate has used them.
        resetScrollState();
        // An empty list only reveals the TVNOImage message.
        if (images.size() == 0) {
            findViewById(R.id.TVNOImage).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.TVCurrentImage)).setText((views.pager.getCurrentItem() + 1) + "/" + gridAdapter.getCount());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return this.optionsMenu.createMenu(menu);
    }

    /**
     * A menu item handled by optionsMenu forces the menu to be rebuilt, the home arrow acts like
     * back, and anything else goes to the superclass, whose result is returned; the first two
     * cases return true.
     */
    public boolean onOptionsItemSelected(MenuItem menu) {
        boolean ret = true;
        if (this.optionsMenu.handleItemSelected(menu)) {
            supportInvalidateOptionsMenu();
        } else if (menu.getItemId() == android.R.id.home)
            onBackPressed();
        else
            ret = super.onOptionsItemSelected(menu);
        return ret;
    }

    /**
     * The scroll state is captured, the superclass saves its view state, and the fields are then
     * reset to -1, -1 and 0; nothing is written into outState here.
     */
    protected void onSaveInstanceState(Bundle outState) {
        saveScrollState();
        super.onSaveInstanceState(outState);
        resetScrollState();
    }

    /**
     * The pager is made visible before enter so the transition can show it; onPositionUpdate hides
     * it again once leaving reaches 0.
     */
    public void onItemClick(int position) {
        this.pagerAdapter.setVisible(true);
        this.selectionManager.enter(position, true);
    }

    /**
     * The position value sets the opacity of the full-screen views: 1 gives alpha 255, 0.5 gives
     * 127, and exactly 0 hides the toolbar, background and bottom bar.
     */
    public void onPositionUpdate(float position, boolean isLeaving) {
        this.views.fullBackground.setVisibility((position == 0.0F) ? View.INVISIBLE : View.VISIBLE);
        this.views.fullBackground.getBackground().setAlpha((int) (255.0F * position));
        this.views.fullToolbar.setVisibility((position == 0.0F) ? View.INVISIBLE : View.VISIBLE);
        this.views.fullToolbar.setAlpha(position);
        this.views.bottomBar.setVisibility((position != 0.0F) ? View.VISIBLE : View.INVISIBLE);
        this.views.bottomBar.setAlpha(position);
        // The pager is hidden only once an exit has fully finished, which pairs with the
        // setVisible(true) in onItemClick.
        if (isLeaving && position == 0.0F)
            this.pagerAdapter.setVisible(false);
    }

    private void resetScrollState() {
        this.pagerPosition = -1;
        this.gridPosition = -1;
        this.scrollOffset = 0;
    }

    /**
     * The grid's first attached child gives the position to restore and its top edge relative to
     * the padding, e.g. a child at top 10 with padding 16 gives an offset of -6 for a partly
     * scrolled row.
     */
    private void saveScrollState() {
        resetScrollState();
        // Stays -1 when isClosed() is true or there are no pages.
        this.pagerPosition = (this.selectionManager.isClosed() || this.pagerAdapter.getCount() == 0) ? -1 : this.views.pager.getCurrentItem();
        if (this.views.gridView.getChildCount() > 0) {
            View firstChild = this.views.gridView.getChildAt(0);
            this.gridPosition = this.views.gridView.getChildAdapterPosition(firstChild);
            this.scrollOffset = firstChild.getTop() - this.views.gridView.getPaddingTop();
        }
    }

    /**
     * Its field initializers call findViewById on the enclosing activity when an instance is
     * constructed.
     */
    private class ActivityViews {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        RecyclerView gridView = (RecyclerView) findViewById(R.id.advanced_grid);
        ViewPager pager = (ViewPager) findViewById(R.id.advanced_pager);
        Toolbar fullToolbar = (Toolbar) findViewById(R.id.advanced_full_toolbar);
        View fullBackground = findViewById(R.id.advanced_full_background);
        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.LLBottomBar);

    }

    /**
     * A raw AsyncTask: parameters, progress values and the result are plain Objects, so the
     * overrides below cast them back.
     */
    private class SaveImagesTask extends AsyncTask {
        StorageHelper downloadHelper;
        /**
         * total is the selected count fixed in onPreExecute; notificationId keys the notification
         * that showProgress updates and onDownloadFinished cancels.
         */
        int total;
        int notificationId;
        ArrayList<MediaItem> selectedImages = new ArrayList<>();

        /**
         * Each selected photo has its own try block, so a failure records the message and the loop
         * moves on to the next photo.
         */
        protected String downloadAll(String... sUrl) {
            String result = null;
            for (int i = 0; i < selectedImages.size(); i++) {
                // Progress is published before each download, so "(1/3)" shows while the first of
                // three photos is fetched. The Integer[] is passed as the varargs array itself, so
                // onProgressUpdate can cast it to Integer[].
                publishProgress(new Integer[]{i + 1});
                try {
                    URL url = new URL(selectedImages.get(i).getLocation());
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    OutputStream output = null;
                    File outputFile = null;
                    Boolean downloaded = false;
                    DocumentFile docFile = null;
                    if (downloadHelper.isMainDirSelected()) {
                        try {
                            // the lookup throws when no such document exists yet
                            docFile = downloadHelper.getPhotosDocumentFolder().findFile(new File(selectedImages.get(i).getLocation()).getName().split("\\?")[0]);
                            // exists() dereferences the lookup result, so a name findFile cannot
                            // match (it returns null) also lands in the catch branch, which
                            // creates the document and opens its stream.
                            docFile.exists();
                            downloaded = true;
                        } catch (Exception ex) {
                            docFile = downloadHelper.getPhotosDocumentFolder().createFile("image/*", new File(selectedImages.get(i).getLocation()).getName().split("\\?")[0]);
                            output = getApplicationContext().getContentResolver().openOutputStream(docFile.getUri());
                        }
                    } else {
                        outputFile = new File(downloadHelper.getPhotosFolder() + "/" + new File(selectedImages.get(i).getLocation()).getName().split("\\?")[0]);
                        // An existing file is not downloaded again, but its path is still recorded
                        // and scanned below.
                        downloaded = outputFile.exists() ? true : false;
                        if (!downloaded) {
                            output = new FileOutputStream(outputFile);
                        }
                    }

                    if (!downloaded) {
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();
                    }
                    // The recorded path is the document URI string in the document-folder case and
                    // the file path otherwise; the same string is passed to the media scan.
                    DownloadRecorder downloadRecorder = new DownloadRecorder(getApplicationContext());
                    if (downloadHelper.isMainDirSelected()) {
                        downloadRecorder.savePath(String.valueOf(docFile.getUri()));
                        MediaScanner.scanFile(getApplicationContext(), String.valueOf(docFile.getUri()));
                    } else {
                        downloadRecorder.savePath(String.valueOf(outputFile));
                        MediaScanner.scanFile(getApplicationContext(), String.valueOf(outputFile));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "Some photos could not be saved";
                }
            }

            // The result is null when every photo was saved, else the message to show instead.
            return result;
        }

        /**
         * The cast works because executeOnExecutor was passed a String[].
         */
        protected Object doInBackground(Object[] sUrl) {
            return downloadAll((String[]) sUrl);
        }

        /**
         * Runs on the main thread with the value returned by downloadAll.
         */
        protected void onPostExecute(Object result) {
            onDownloadFinished((String) result);
        }

        /**
         * Cancels the notification, closes the dialog, clears the selection and shows "Photos
         * saved" when result is null; any exception thrown by these UI steps is ignored.
         */
        protected void onDownloadFinished(String result) {
            try {
                notificationManager.cancel(notificationId);
                progressDialog.dismiss();
                gridAdapter.clearSelection();
                imageCountText.setText(gridAdapter.getSelectedItems().size() + " selected");
                Toast.makeText(getApplicationContext(), result == null ? "Photos saved" : result, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the main thread for each published value: the notification gets a determinate
         * bar of selectedImages.size() steps, and it and the dialog both show "n/total".
         */
        protected void showProgress(Integer... progress) {
            notificationBuilder.setProgress(selectedImages.size(), progress[0], false);
            notificationBuilder.setContentText("Downloading Photos (" + progress[0] + "/" + total + ")");
            notificationManager.notify(notificationId, notificationBuilder.build());
            progressDialog.setMessage("Downloading Photos (" + progress[0] + "/" + total + ")");
        }

        /**
         * Runs on the main thread before downloadAll, so the selection snapshot, the notification
         * and the StorageHelper exist before the first progress update. The notification id is the
         * current time truncated to an int.
         */
        protected void onPreExecute() {
            selectedImages = gridAdapter.getSelectedItems();
            total = selectedImages.size();
            notificationId = (int) System.currentTimeMillis();
            notificationBuilder = new NotificationCompat.Builder(DetectImageListActivity.this);
            notificationBuilder.setTicker("Saving").setSmallIcon(R.drawable.noti_downloading).setContentTitle("Downloader for Facebook").setContentText("Downloading Photos (0/" + total + ")");
            notification = notificationBuilder.build();
            notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
            downloadHelper = new StorageHelper(getApplicationContext());
            super.onPreExecute();
        }

        /**
         * values is the Integer[] built in downloadAll.
         */
        protected void onProgressUpdate(Object[] values) {
            showProgress((Integer[]) values);
        }
    }
}
