package toolkit.downloaderforfacebook.model;

import java.io.Serializable;

/**
 * The id and progress stay 0 until set; the URL and thumbnail URL stay null until set, and the
 * class does not check them.
 */
public class DetectedVideo implements Serializable {
    private int id;
    private int progress;
    private String url;
    private String thumbnailUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }
}
