/*
 * Holds one recorded download: its location, a selection flag, and a permitted flag telling
 * whether the location is a document URI or a file path.
 */
package toolkit.downloaderforfacebook.model;

import java.io.Serializable;

public class MediaItem implements Serializable {
    private String location;
    private Boolean checked;
    private Boolean permitted;

    public MediaItem() {}

    /**
     * The second argument becomes checked and the third permitted; the fourth is not stored.
     */
    public MediaItem(String location, Boolean selected, Boolean permission, Boolean check) {
        this.location = location;
        this.checked = selected;
        this.permitted = permission;
    }

    public Boolean getPermitted() {
        return permitted;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setLocation(String destination) {
        this.location = destination;
    }

    public String getLocation() {
        return location;
    }

    public Boolean getChecked() {
        return checked;
    }
}
