/*
 * Shows detected media items as square image cells in a RecyclerView with multi-select. Each bind
 * loads the item's location through Glide and toggles the placeholder and error views when the
 * load ends. Clicks on the check box or the image flip the item's checked flag and keep
 * selectedCount and allSelected in step. The check box path also updates the select-all icon and
 * the "N selected" text in DetectImageListActivity.instance. A click on the open layer passes the
 * cell position to the OnItemClickListener.
 */
package toolkit.downloaderforfacebook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.activity.DetectImageListActivity;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.model.MediaItem;

public class DetectImageAdapter extends LoadMoreAdapter implements View.OnClickListener {
    /**
     * Receives the adapter position of a clicked openLayer, through onClick.
     */
    private final OnItemClickListener listener;
    private ArrayList<MediaItem> items;
    private Context context;
    private FrameLayout.LayoutParams itemLayoutParams;
    /**
     * True only while selectedCount equals items.size(); it picks the select-all icon and what
     * toggleSelectAll does next.
     */
    private boolean allSelected;
    /**
     * Running count of checked items, kept by the click handlers and reset by toggleSelectAll and
     * clearSelection; getSelectedItems recounts from the list instead.
     */
    private int selectedCount;
    /**
     * Returns null for any holder that is not an ImageHolder.
     */
    public static ImageView getImageView(RecyclerView.ViewHolder holder) {
        return holder instanceof ImageHolder ? ((ImageHolder) holder).image : null;
    }


    public DetectImageAdapter(OnItemClickListener listener, Context context, ArrayList<MediaItem> infoArrayList) {
        this.listener = listener;
        this.context = context;
        this.items = infoArrayList;
        // A screenWidth below 1 falls back to 720, so each cell is 720 / 3 - 5 = 235 px square; a
        // width of 1080 gives 355 px.
        int deviceWidth = MediaScanner.screenWidth < 1 ? 720 : MediaScanner.screenWidth;
        itemLayoutParams = new FrameLayout.LayoutParams((deviceWidth / 3) - 5, (deviceWidth / 3) - 5);
        itemLayoutParams.gravity = Gravity.CENTER;

    }



    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
                return createImageHolder(parent, viewType);
    }

    /**
     * Clearing the Glide request cancels any pending load, so a recycled view does not receive the
     * image of the item it showed before.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ImageHolder) {
            Glide.clear(((ImageHolder) holder).image);
        }
    }

    /**
     * Every holder gets the same itemLayoutParams instance, so all cells have the same size.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        ImageView image, placeholder,errorView;
        FrameLayout openLayer;
        RelativeLayout itemLayout;
        ToggleButton checkBox;

        ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.IVImageView);
            placeholder = itemView.findViewById(R.id.IVDefult);
            errorView = itemView.findViewById(R.id.IVError);
            itemView.setLayoutParams(itemLayoutParams);
            openLayer = itemView.findViewById(R.id.IVOpen);
            checkBox = itemView.findViewById(R.id.IVCheck);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RelativeLayout) v.getParent()).startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_btn));
                    // The position comes from the tag that bindImageItem sets on the check box, so
                    // it is valid only after a bind.
                    int pos = (int) v.getTag();
                    boolean isSelected = !items.get(pos).getChecked();
                    items.get(pos).setChecked(isSelected);
                    if (isSelected) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    // For example, with 5 items, checking the fifth unchecked one brings
                    // selectedCount to 5 and sets allSelected.
                    allSelected = (selectedCount == items.size());
                    // The header icon and count live in the activity, reached through its static
                    // instance, which must be set before any click.
                    if (allSelected) {
                        ((ImageView) DetectImageListActivity.instance.findViewById(R.id.IVCheckA)).setImageResource(R.drawable.check_all);
                    } else {
                        ((ImageView) DetectImageListActivity.instance.findViewById(R.id.IVCheckA)).setImageResource(R.drawable.uncheck_all);
                    }
                    ((TextView) DetectImageListActivity.instance.findViewById(R.id.TVImageCount)).setText(DetectImageAdapter.this.getSelectedItems().size() + " selected");
                }
            });
            itemLayout = itemView.findViewById(R.id.RLMain);
        }
    }

    /**
     * Flips between all checked and none checked, sets the given icon to match, and rebinds every
     * cell so the check boxes reflect the new state.
     */
    public void toggleSelectAll(ImageView view){
        allSelected=!allSelected;
        if(allSelected){
            view.setImageResource(R.drawable.check_all);
        }else{
            view.setImageResource(R.drawable.uncheck_all);
        }
        for(MediaItem mediaItem: items){
            mediaItem.setChecked(allSelected);
        }
        // The count is set directly rather than recounted, because every item now has the same
        // flag.
        selectedCount = allSelected ? items.size() : 0;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Unchecks everything without touching the activity's header views.
     */
    public void clearSelection(){
        for(MediaItem mediaItem: items){
            mediaItem.setChecked(false);
        }
        allSelected=false;
        selectedCount=0;
        notifyDataSetChanged();
    }

    /**
     * Binds one cell. A click on the image toggles the item's selection, counted as a check box
     * click is, and shows or hides the check box. A click on openLayer reaches onClick with the
     * position stored under tag_item.
     */
    protected void bindImageItem(final ImageHolder holder, final int position) {
        // Read back by onClick to find which item was opened.
        holder.openLayer.setTag(R.id.tag_item, position);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.itemLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_btn));
                // This handler updates the item, selectedCount, allSelected and check box
                // visibility, but not the activity's icon or count text.
                if (items.get(position).getChecked()) {
                    items.get(position).setChecked(false);
                    selectedCount--;
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    items.get(position).setChecked(true);
                    selectedCount++;
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                allSelected = (selectedCount == items.size());
            }
        });
        holder.openLayer.setOnClickListener(this);
        // The listener returns false in both callbacks, so Glide still places the result or error
        // into the ImageView itself.
        Glide.with(context).load(items.get(position).getLocation()).centerCrop().listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.placeholder.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                holder.placeholder.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.VISIBLE);
                return false;
            }
        }).into(holder.image);
        // Re-applies the stored checked flag, because a recycled holder may still show another
        // item's state.
        holder.checkBox.setChecked(items.get(position).getChecked());
        holder.checkBox.setTag(position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Builds a new list in the adapter's order, so it stays correct even if selectedCount drifts.
     */
    public ArrayList<MediaItem> getSelectedItems() {
        ArrayList<MediaItem> infoArrayList = new ArrayList<>();
        for (MediaItem mediaItem : items) {
            if (mediaItem.getChecked()) {
                infoArrayList.add(mediaItem);
            }
        }
        return infoArrayList;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder view, int pos) {
        // Safe only because createHolder always returns an ImageHolder.
        bindImageItem((ImageHolder) view, pos);
    }

    protected ImageHolder createImageHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout_detect_image_item, parent, false));
    }

    @Override
    public void onClick(View view) {
        // The tag holds an Integer; it is converted to text and parsed back into an int.
        int pos = Integer.parseInt(String.valueOf(view.getTag(R.id.tag_item)));

        listener.onItemClick(pos);
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }
}
