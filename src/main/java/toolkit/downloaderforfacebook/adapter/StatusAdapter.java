/*
 * Shows a list of MediaItem statuses as circular thumbnails, loaded by Glide at a fixed 60 dp
 * size, with a play icon over items that MediaScanner reports as video. Tapping a thumbnail opens
 * StoryViewerActivity and passes the item's index in the list as the POSITION extra, so the viewer
 * must read the same ordering. The pixel size is worked out once in the constructor from the
 * display density and reused for every bind.
 */
package toolkit.downloaderforfacebook.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.activity.StoryViewerActivity;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.helperclass.CircleTransformation;
import toolkit.downloaderforfacebook.model.MediaItem;

public class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<MediaItem> statuses;
    /**
     * Square edge in pixels for every thumbnail request, fixed at construction from the context's
     * display metrics.
     */
    private int thumbnailSize;

    public StatusAdapter(Context context, ArrayList<MediaItem> statuses) {
        this.statuses = statuses;
        this.context = context;
        thumbnailSize = (int) dpToPx(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_status, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final StatusViewHolder viewHolder = (StatusViewHolder) holder;
        final MediaItem item = statuses.get(position);
        // A failure while starting the image request is swallowed, so the play icon and click
        // handler below are still set for that row.
        try {
            Glide.with(context)
                    .load(item.getLocation())
                    .override(thumbnailSize, thumbnailSize)
                    .transform(new BitmapTransformation[]{new CircleTransformation(context)})
                    .into(viewHolder.thumbnail);
        } catch (Exception e) {}
        if (MediaScanner.isVideo(item.getLocation())) {
            viewHolder.playIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.playIcon.setVisibility(View.GONE);
        }
        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, StoryViewerActivity.class);
                // The bound position is captured when the row is bound, so the viewer receives the
                // index the item had at that time.
                intent.putExtra("POSITION", position);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Returning the position makes each row its own view type, and RecyclerView reuses a holder
     * only for a row of the same type, so holders are not shared between positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    /**
     * Converts 60 dp to pixels with the Android baseline of 160 dpi; at densityDpi 480 this gives
     * 480 / 160 × 60 = 180 px.
     */
    private float dpToPx(Context context) {
        return (context.getResources().getDisplayMetrics().densityDpi / 160.0f ) * 60f;
    }

    private class StatusViewHolder extends RecyclerView.ViewHolder {
        private ImageView playIcon;
        private ImageView thumbnail;

        StatusViewHolder(View itemView) {
            super(itemView);
            playIcon = (ImageView) itemView.findViewById(R.id.IVPlay);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivStoryImage);
        }
    }
}
