package com.gardario.android.foxshow.model;

import java.util.Objects;

/**
 * One slot of the external/local source list, stored as JSON. Id 0 is an empty slot, -1 the
 * external camera, any other id the MediaStore id of a video. Two items are equal when they name
 * the same video (id and path), so a file already in the list is seen as a repeat.
 */
public class SourceItem {
    private int id;
    private boolean selected;
    private String path;
    private String thumbPath;
    private String title;
    private String createdTime;
    private String displayName;
    private String mimeType;
    private long duration;
    private long size;
    private String resolution;
    private String description;
    private double latitude;
    private double longitude;
    private ParseFileInfoBean fileInfoBean;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public void setThumbPath(String thumbPath) { this.thumbPath = thumbPath; }
    public void setTitle(String title) { this.title = title; }
    public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public void setSize(long size) { this.size = size; }
    public void setResolution(String resolution) { this.resolution = resolution; }
    public void setDescription(String description) { this.description = description; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public ParseFileInfoBean getFileInfoBean() { return fileInfoBean; }
    public void setFileInfoBean(ParseFileInfoBean fileInfoBean) { this.fileInfoBean = fileInfoBean; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SourceItem)) return false;
        SourceItem other = (SourceItem) o;
        return id == other.id && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, path);
    }

    @Override
    public String toString() {
        return "SourceItem{id=" + id + ", selected=" + selected + ", path=" + path + ", title=" + title
                + ", duration=" + duration + ", size=" + size + ", resolution=" + resolution + "}";
    }
}
