package toolkit.downloaderforfacebook.model;

import java.io.Serializable;

/**
 * Width and height stay 0 until set; the name and path fields stay null until set, and the class
 * does not check them.
 */
public class DetectedVideo implements Serializable {
    private int width;
    private int height;
    private String name;
    private String path;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
