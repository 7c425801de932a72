/*
 * Shows downloaded videos as a two-column grid of square thumbnails with multi-select. Selection
 * state lives on each MediaItem, while the adapter keeps a shared checkbox visibility, a running
 * checkedCount and an allChecked flag. checkedCount is compared with itemCount, which is cached
 * whenever RecyclerView asks for the item count. selectItem, toggleAll and each checkbox tap
 * update the select-all icon and the count text, in most paths through
 * DownloadsActivity.DownloadedVideoFragment.rootView. Click and long-click listeners must be set
 * before any thumbnail is tapped, because the handlers call them directly.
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.activity.DownloadsActivity;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.model.MediaItem;

public class VideoAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<MediaItem> videos;
    private FrameLayout.LayoutParams itemParams;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    /**
     * A single visibility value applies to the checkbox of every row, so entering or leaving
     * selection mode affects the whole grid on the next rebind.
     */
    private int checkBoxVisibility = View.GONE, checkedCount, itemCount;
    private boolean allChecked;

    public VideoAdapter(Context context, List<MediaItem> videos) {
        this.videos = videos;
        this.context = context;

        // Each cell is a square of half the screen width minus 15 px; at a width of 1080 that is
        // 1080 / 2 − 15 = 525 px, and with the 720 fallback it is 345 px.
        int w = MediaScanner.screenWidth;
        if (w < 1) {
            w = 720; // fallback when the screen width is not known yet
        }
        // This one params object is later set on the thumbnail, the checkbox and the item view of
        // every holder, so all of them share the same size.
        itemParams = new FrameLayout.LayoutParams(w / 2 - 15, w / 2 - 15);
        itemParams.setMargins(2, 2, 2, 2);
        itemParams.gravity = Gravity.CENTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VideoViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Caching the size here keeps the all-checked comparisons in step with the list length as
        // RecyclerView last saw it.
        itemCount = videos.size();
        return itemCount;
    }

    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_layout_video_item, parent, false);
        return new VideoViewHolder(itemView);
    }

    public void bindItem(final VideoViewHolder holder, final int position) {
        MediaItem item = videos.get(position);
        Glide.with(context)
                .load(item.getLocation())
                .centerCrop()
                .override(itemParams.width, itemParams.width)
                .into(holder.thumbnail);
        // The tag carries the row's position so the checkbox click handler can find its MediaItem
        // without holding a reference to it.
        holder.checkBox.setTag(position);
        holder.checkBox.setVisibility(checkBoxVisibility);
        holder.checkBox.setChecked(item.getChecked());
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickListener.onItemLongClick(position);
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire.
                return true;
            }
        });
    }

    public void removeItems(ArrayList<MediaItem> items) {
        // Removal matches items with MediaItem's equals, and the whole grid is rebound instead of
        // animating single rows.
        videos.removeAll(items);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // RecyclerView is told about the removal before the backing list shrinks.
        notifyItemRemoved(position);
        videos.remove(position);
    }

    /**
     * Called to start selection mode: the given visibility is applied to all checkboxes and the
     * item is counted as checked; with itemCount 3 and two rows already checked, a third call sets
     * allChecked and shows the check-all icon.
     */
    public void selectItem(final int position, int visibility) {
        checkBoxVisibility = visibility;
        videos.get(position).setChecked(true);
        checkedCount += 1;
        allChecked = checkedCount == itemCount;
        notifyDataSetChanged();
        if (allChecked) {
            ((ImageView) DownloadsActivity.DownloadedVideoFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.check_all);
        } else {
            ((ImageView) DownloadsActivity.DownloadedVideoFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.uncheck_all);
        }

        ((TextView) DownloadsActivity.DownloadedVideoFragment.rootView.findViewById(R.id.TVCount)).setText("" + checkedCount);
    }

    public void toggleAll(ImageView imageView, TextView textView) {
        // The next state comes from the flag, not from counting rows: with 4 of 5 rows checked the
        // flag is false, so this call checks all 5 and sets the count to 5.
        allChecked = !allChecked;
        if (allChecked) {
            imageView.setImageResource(R.drawable.check_all);
        } else {
            imageView.setImageResource(R.drawable.uncheck_all);
        }
        for (MediaItem item : videos) {
            item.setChecked(allChecked);
        }
        checkedCount = allChecked ? itemCount : 0;
        notifyDataSetChanged();
        textView.setText("" + checkedCount);
    }

    /**
     * Restores the state before selection: every item is unchecked, the counters are zeroed and
     * the checkboxes are hidden, but the header icon and count text are left as they are.
     */
    public void clearSelection() {
        for (MediaItem item : videos) {
            item.setChecked(false);
        }
        allChecked = false;
        checkBoxVisibility = View.GONE;
        checkedCount = 0;
        notifyDataSetChanged();
    }

    public ArrayList<MediaItem> getSelectedItems() {
        // Builds a new list in adapter order from the items whose checked flag is set, so it is
        // empty when nothing is selected.
        ArrayList<MediaItem> items = new ArrayList<>();
        for (MediaItem item : videos) {
            if (item.getChecked()) {
                items.add(item);
            }
        }
        return items;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface ItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ToggleButton checkBox;

        VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivImage);
            thumbnail.setLayoutParams(itemParams);
            checkBox = (ToggleButton) itemView.findViewById(R.id.checkBox1);
            checkBox.setLayoutParams(itemParams);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FrameLayout) v.getParent()).startAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.scale_btn));
                    int position = (Integer) v.getTag();
                    // The new state is the inverse of the item's stored flag, not the toggle's own
                    // checked state, so the MediaItem stays the source of truth.
                    boolean isChecked = !videos.get(position).getChecked();
                    videos.get(position).setChecked(isChecked);

                    if (isChecked) {
                        checkedCount += 1;
                    } else {
                        checkedCount -= 1;
                    }

                    // Recomputed after every tap, so unchecking one row of a fully checked grid
                    // switches the header back to the uncheck-all icon.
                    allChecked = checkedCount == itemCount;

                    if (allChecked) {
                        ((ImageView) DownloadsActivity.DownloadedVideoFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.check_all);
                    } else {
                        ((ImageView) DownloadsActivity.DownloadedVideoFragment.rootView.findViewById(R.id.IVCheck)).setImageResource(R.drawable.uncheck_all);
                    }

                    ((TextView) DownloadsActivity.DownloadedVideoFragment.rootView.findViewById(R.id.TVCount)).setText("" + checkedCount);
                }
            });
            // The whole cell takes the shared square size, which is what gives the grid its two
            // equal columns.
            itemView.setLayoutParams(itemParams);
        }
    }
}
