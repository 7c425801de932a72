/*
 * Shows downloaded images as a grid of square cells with a selection mode driven by per-item
 * checked flags on MediaItem. A thumbnail tap reports its position through OnItemClickListener and
 * a long press through OnItemLongClickListener. selectItem reveals the check boxes, and the check
 * box taps, toggleSelectAll and clearSelection keep selectedCount, allSelected and the checked
 * flags in step. The select-all icon and count text live in
 * DownloadsActivity.DownloadedImageFragment.rootView, which selectItem and the check box listener
 * update directly, so that view must exist before selection starts. totalCount is refreshed only
 * when getCount runs, so all-selected checks compare against the size seen at that call.
 */
package toolkit.downloaderforfacebook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.activity.DownloadsActivity;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.model.MediaItem;

public class StatusImageAdapter extends LoadMoreAdapter
        implements View.OnClickListener
{
    private FrameLayout.LayoutParams layoutParams;
    private final OnItemClickListener clickListener;
    private OnItemLongClickListener itemLongClickListener;
    private ArrayList<MediaItem> items;
    private Context context;
    /**
     * checkVisibility is applied to every check box on bind: GONE outside selection mode,
     * otherwise whatever selectItem was given.
     */
    private int checkVisibility = View.GONE,totalCount,selectedCount;
    private boolean allSelected;

    public StatusImageAdapter(OnItemClickListener clickListener, Context context, ArrayList<MediaItem> items)
    {
        this.clickListener = clickListener;
        this.context = context;
        this.items = items;

        int x = MediaScanner.screenWidth < 1 ? 720 : MediaScanner.screenWidth;
        // Each cell is a third of the screen width less 5 px: a width of 1080 gives 355 px, and an
        // unknown width falls back to 720, giving 235 px.
        layoutParams = new FrameLayout.LayoutParams(x / 3 - (3 + 2), x / 3 - (3 + 2));
        layoutParams.gravity = Gravity.CENTER;
    }

    public static ImageView getImageView(RecyclerView.ViewHolder holder)
    {
        // Returns null for any holder that is not a StatusViewHolder.
        return holder instanceof StatusViewHolder ? ((StatusViewHolder) holder).thumbnail : null;
    }

    @Override   // LoadMoreAdapter
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        return createStatusViewHolder(parent, viewType);
    }

    /**
     * Adds one to the count on every call, so it expects an item not yet checked; with 3 items and
     * 2 selected, selecting the third makes selectedCount 3, equal to totalCount, and the header
     * icon becomes check_all.
     */
    public void selectItem(int position, int checkVisiblity) {
        checkVisibility = checkVisiblity;
        items.get(position).setChecked(true);

        ++selectedCount;
        allSelected = selectedCount == totalCount;
        notifyDataSetChanged();

        if (allSelected) {
            ((ImageView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.check_all);
        } else {
            ((ImageView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.uncheck_all);
        }
        ((TextView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.TVCount)).setText("" + selectedCount);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);

    }

    public void toggleSelectAll(ImageView str, TextView viewCount) {
        // The flag is flipped rather than read from the items, so a tap while some items are
        // checked and allSelected is false checks them all.
        allSelected = !allSelected;
        if (allSelected) {
            str.setImageResource(R.drawable.check_all);
        } else {
            str.setImageResource(R.drawable.uncheck_all);
        }

        for (MediaItem MI : items) {
            MI.setChecked(allSelected);
        }


        // The count is set outright to totalCount or 0 instead of being adjusted.
        int selectedCount = 0;
        if (allSelected)
            selectedCount = totalCount;

        this.selectedCount = selectedCount;
        notifyDataSetChanged();
        viewCount.setText("" + selectedCount);
    }

    public void removeItems(ArrayList<MediaItem> selectedList) {
        // Items are matched by MediaItem.equals, and selectedCount is left unchanged.
        items.removeAll(selectedList);
        notifyDataSetChanged();
    }

    protected void bindStatusViewHolder(final StatusViewHolder holder, final int position) {
        // The position is stored under tag_item for onClick to read back, while the long-click
        // listener captures it directly; itemLongClickListener must be set before any long press.
        holder.thumbnail.setTag(R.id.tag_item, position);
        holder.thumbnail.setOnClickListener(this);
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                StatusImageAdapter.this.itemLongClickListener.onItemLongClick(position);
                return true;
            }
        });
        Glide.with(context).load(items.get(position).getLocation()).centerCrop().listener(new RequestListener<String, GlideDrawable>()
        {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Both outcomes hide the placeholder icon, and only a failure shows the error
                // icon; returning false lets Glide finish as usual.
                holder.defaultIcon.setVisibility(View.GONE);
                holder.errorIcon.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                holder.defaultIcon.setVisibility(View.GONE);
                holder.errorIcon.setVisibility(View.VISIBLE);
                return false;
            }
        }).into(holder.thumbnail);


        // The check box carries its position as a plain Integer tag for the holder's listener, and
        // its checked state is restored from the item so a recycled cell shows the right mark.
        holder.checkBox.setVisibility(checkVisibility);
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(items.get(position).getChecked());
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override   // LoadMoreAdapter
    public int getCount() {
        totalCount = items.size();
        return totalCount;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public ArrayList<MediaItem> getSelectedItems() {
        // Builds a new list in grid order, which is empty when nothing is checked; the adapter's
        // own list is not changed.
        ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
        for (MediaItem item : items) {
            if (item.getChecked())
                selectedItems.add(item);
        }
        return selectedItems;
    }

    @Override   // LoadMoreAdapter
    protected void bindItem(RecyclerView.ViewHolder viewHolder, int i) {
        bindStatusViewHolder((StatusViewHolder) viewHolder, i);
    }

    protected StatusViewHolder createStatusViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout_status_image_item, parent, false);
        return new StatusViewHolder(v);
    }

    public void removeItem(int position) {
        notifyDataSetChanged();
        items.remove(position);
    }

    public void clearSelection() {
        // Leaves selection mode: every item is unchecked, the counters are zeroed and the check
        // boxes hide on the next bind.
        for (MediaItem item : items) {
            item.setChecked(false);
        }
        allSelected = false;
        checkVisibility = View.GONE;
        selectedCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // The tag is turned into text and parsed back to an int, so a view without tag_item makes
        // parseInt throw.
        int position = Integer.parseInt(String.valueOf(view.getTag(R.id.tag_item)));
        clickListener.onItemClick(position);
    }

    /**
     * Receives the adapter position read from the tapped thumbnail's tag.
     */
    public interface OnItemClickListener {
        void onItemClick(int i);
    }

    /**
     * Receives the position captured when the cell was bound.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(int i);
    }

    class StatusViewHolder extends RecyclerView.ViewHolder
    {
         ImageView thumbnail, defaultIcon, errorIcon;
         FrameLayout openFrame;
         ToggleButton checkBox;
         RelativeLayout itemLayout;

        StatusViewHolder(View view)
        {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.IVImageView);
            checkBox = (ToggleButton) view.findViewById(toolkit.downloaderforfacebook.R.id.IVCheck);
            defaultIcon = (ImageView) view.findViewById(R.id.IVDefult);
            errorIcon = (ImageView) view.findViewById(R.id.IVError);
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tap animates the check box's parent, which must be a RelativeLayout,
                    // then flips the item's flag and moves selectedCount by one either way before
                    // refreshing the header.
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_btn);
                    ((RelativeLayout) v.getParent()).startAnimation(anim);
                    int position = (Integer) v.getTag();
                    boolean checked = !StatusImageAdapter.this.items.get(position).getChecked();
                    StatusImageAdapter.this.items.get(position).setChecked(checked);
                    if (checked) {
                        StatusImageAdapter.this.selectedCount = StatusImageAdapter.this.selectedCount + 1;
                    } else {
                        StatusImageAdapter.this.selectedCount = StatusImageAdapter.this.selectedCount - 1;
                    }
                    StatusImageAdapter.this.allSelected = StatusImageAdapter.this.selectedCount == StatusImageAdapter.this.totalCount;
                    if (StatusImageAdapter.this.allSelected) {
                        ((ImageView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.check_all);
                    } else {
                        ((ImageView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.uncheck_all);
                    }
                    ((TextView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.TVCount)).setText("" + StatusImageAdapter.this.selectedCount);
                }
            });
            openFrame = (FrameLayout) view.findViewById(R.id.IVOpen);
            // The open overlay is hidden in every cell.
            openFrame.setVisibility(View.GONE);
            itemLayout = (RelativeLayout) view.findViewById(R.id.RLMain);
            // All cells share the one params object, so each takes the size computed in the
            // constructor.
            view.setLayoutParams(layoutParams);
        }
    }
}
