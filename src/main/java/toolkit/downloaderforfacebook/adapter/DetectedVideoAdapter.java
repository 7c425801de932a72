/*
 * Shows a list of detected videos as rows, each with a thumbnail, a file name and two buttons
 * whose meaning depends on the row's state. During each bind the adapter works out two things:
 * whether the video is already saved, from paths loaded by DownloadRecorder and matched by
 * MediaScanner, and whether a thread named after its URL is running. From these it picks the
 * normal, downloading or completed look. In the normal state the buttons start a DownloadService
 * download or play the remote URL; in the completed state they play or share the saved file. Rows
 * are made in onCreateViewHolder through createHolder and filled in onBindViewHolder through
 * bindHolder.
 */
package toolkit.downloaderforfacebook.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderforfacebook.R;
import toolkit.downloaderforfacebook.activity.VideoPlayerActivity;
import toolkit.downloaderforfacebook.helperclass.DetectedVideoProgress.DetectedVideoProgressView;
import toolkit.downloaderforfacebook.helperclass.DownloadRecorder;
import toolkit.downloaderforfacebook.helperclass.MediaScanner;
import toolkit.downloaderforfacebook.model.DetectedVideo;
import toolkit.downloaderforfacebook.model.MediaItem;
import toolkit.downloaderforfacebook.service.DownloadService;

public class DetectedVideoAdapter extends RecyclerView.Adapter
{
    Context context;
    /**
     * Kept by reference, not copied, so whoever changes this list must notify the adapter for
     * getItemCount and bindHolder to agree on its size.
     */
    private ArrayList<DetectedVideo> detectedVideos;

    public DetectedVideoAdapter(Context context, ArrayList<DetectedVideo> detectedVideos) {
        this.context = context;
        this.detectedVideos = detectedVideos;
    }

    @Override   // RecyclerView.Adapter
    public int getItemCount() {
        return detectedVideos.size();
    }

    // Create new views (invoked by the layout manager)
    public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing the
        // parent still lets the row's layout params be resolved.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout_detect_video_item, parent, false);
        return new VideoViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override   // RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter hands out comes from createHolder.
        bindHolder((VideoViewHolder) holder, position);
    }
    public void bindHolder(final VideoViewHolder holder, final int position)
    {
        final DetectedVideo video = detectedVideos.get(position);
        if(video != null)
        {
            // Looked up again on every bind by reloading the saved download paths and matching
            // them against the video URL; null means no saved copy, which selects the normal or
            // downloading state below.
            holder.downloadedMedia = MediaScanner.findDownloadedMedia(new DownloadRecorder(context).loadPaths(),video.getUrl());

            // A running download is recognised only by a live thread whose name equals the video
            // URL, so the download code must keep naming its thread that way for the downloading
            // state to show. A recycled holder starts from not downloading.
            holder.downloading = false;
            // Every live thread in the process is checked; one match is enough, and later threads
            // cannot reset the flag.
            for(Thread thread:(Thread.getAllStackTraces().keySet()))
            {
                if(thread.getName().equals(video.getUrl()))
                {
                    holder.downloading = true;
                }
            }

            // Any exception while starting the thumbnail load is swallowed, so the name and
            // buttons below are still bound.
            try{
                Glide.with(context).load(video.getThumbnailUrl()).centerCrop().into(holder.thumbnail);
            }
            catch (Exception e){
            }

            ViewGroup.LayoutParams params;
            // Only the first row gets a 5 dp top margin, so adjacent rows do not double the gap
            // between them. With a single video, position 0 is also the last, so this first test
            // fails and the position==0 branch still adds the top margin.
            if(position!=detectedVideos.size()-1 && position!=0)
            {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((LinearLayout.LayoutParams) params).setMargins(holder.dpToPx(5),0,holder.dpToPx(5),holder.dpToPx(5));
            }
            else if(position==0)
            {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((LinearLayout.LayoutParams) params).setMargins(holder.dpToPx(5),holder.dpToPx(5),holder.dpToPx(5),holder.dpToPx(5));
            }
            else
            {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((LinearLayout.LayoutParams) params).setMargins(holder.dpToPx(5),0,holder.dpToPx(5),holder.dpToPx(5));
            }
            holder.itemLayout.setLayoutParams(params);
            // file name without the query part of the url
            String name = new File(video.getUrl()).getName();
            // For a URL ending in clip.mp4?token=1 the shown name is clip.mp4; a name without a
            // question mark is shown whole.
            holder.fileName.setText(name.indexOf("?") >= 0 ? name.substring(0,name.indexOf("?")) : name);


            // The two idle states both show the button frame and hide the progress views; they
            // differ only in which icons the two buttons carry.
            if(holder.downloadedMedia == null && !holder.downloading) // normal state
            {
                holder.firstButton.setBackgroundResource(0);
                holder.secondButton.setBackgroundResource(0);
                holder.firstButton.setBackgroundResource(R.drawable.video_download);
                holder.secondButton.setBackgroundResource(R.drawable.video_open);
                holder.progressView.setVisibility(View.GONE);
                holder.firstFrame.setVisibility(View.VISIBLE);
                holder.progressText.setVisibility(View.GONE);
            }
            else if(holder.downloadedMedia!=null && !holder.downloading) // completed state
            {
                holder.firstButton.setBackgroundResource(0);
                holder.secondButton.setBackgroundResource(0);
                holder.firstButton.setBackgroundResource(R.drawable.video_open);
                holder.secondButton.setBackgroundResource(R.drawable.download_share);
                holder.progressView.setVisibility(View.GONE);
                holder.firstFrame.setVisibility(View.VISIBLE);
                holder.progressText.setVisibility(View.GONE);
            }
            else if(holder.downloadedMedia==null && holder.downloading)//downloading state
            {
                holder.firstFrame.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.VISIBLE);
                // The percentage is read from the DetectedVideo at bind time, and the text and the
                // progress view show the same value.
                holder.progressText.setText(video.getProgress()+ "%");
                holder.progressView.setProgress(video.getProgress());
                holder.progressView.setVisibility(View.VISIBLE);
            }

            // The listener reads holder.downloadedMedia when tapped, so it acts on the state found
            // at the last bind; in the downloading state this frame is GONE and receives no taps.
            holder.firstFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if(holder.downloadedMedia == null) // now in normal state
                    {
                        // The request carries the whole DetectedVideo under the Download extra
                        // with the start.download.detect.video action, and DownloadService must
                        // recognise that action name.
                        Intent download = new Intent(new Intent(context, DownloadService.class));
                        download.setAction("start.download.detect.video");
                        download.putExtra("Download",video);
                        context.startService(download);

                        // The row switches to the progress look at once, showing 0%, without
                        // waiting for the service; the next bind decides the state again from the
                        // running threads.
                        holder.firstFrame.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.progressText.setVisibility(View.VISIBLE);
                        holder.progressText.setText("0%");
                    }
                    else // now in completed state
                        {
                        Intent playVideo = new Intent(new Intent(context, VideoPlayerActivity.class));
                        // The local file location goes with From_Download set to true, whereas the
                        // normal-state play button sends the remote URL without that flag.
                        playVideo.putExtra("Video_Url", holder.downloadedMedia.getLocation());
                        playVideo.putExtra("From_Download", true);
                        context.startActivity(playVideo);
                    }
                }
            });
            holder.secondFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if(holder.downloadedMedia==null) // now in normal state
                    {
                        Intent playVideo = new Intent(new Intent(context, VideoPlayerActivity.class));
                        playVideo.putExtra("Video_Url", video.getUrl());
                        context.startActivity(playVideo);
                    }

                    else // now in completed state
                    {
                        // The tapped view is passed to MediaScanner.preventDoubleClick before the
                        // saved file is shared.
                        MediaScanner.preventDoubleClick(v);
                        MediaScanner.shareMedia(context,holder.downloadedMedia, true);
                    }
                }
            });
        }
    }

    /**
     * Holds the row's views plus the per-bind downloading and downloadedMedia values, which the
     * click listeners read to learn the row's state.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder
    {
          ImageView thumbnail;
          TextView fileName;
          public ImageButton firstButton;
          public ImageButton secondButton;
          LinearLayout itemLayout;
          public DetectedVideoProgressView progressView;
          public TextView progressText;
          public FrameLayout firstFrame, secondFrame;
          public boolean downloading = false;
          public MediaItem downloadedMedia;

          VideoViewHolder(View v)
          {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.IVThumb);
            fileName = (TextView) v.findViewById(R.id.TVFileName);
            firstButton = (ImageButton) v.findViewById(R.id.BTNFirst);
            secondButton = (ImageButton) v.findViewById(R.id.BTNSecond);
            progressView = (DetectedVideoProgressView) v.findViewById(R.id.Progress);
            itemLayout = (LinearLayout) v.findViewById(R.id.LLMain);
            progressText = (TextView) v.findViewById(R.id.TVProgress);
            firstFrame = (FrameLayout) v.findViewById(R.id.FLFirst);
            secondFrame = (FrameLayout) v.findViewById(R.id.FLSecond);
        }

        /**
         * Scales by the screen's horizontal physical dpi over the 160 dpi baseline and rounds: at
         * an xdpi of 320, 5 dp becomes 10 px.
         */
        int dpToPx(int dp)
        {
            DisplayMetrics displayMetrics = DetectedVideoAdapter.this.context.getResources().getDisplayMetrics();
            return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }
    }

    /**
     * The create call is routed to createHolder, so every holder is a VideoViewHolder; viewType is
     * ignored.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}
