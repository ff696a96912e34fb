/*
 * A plain bean for one slot of the source list. Every field has a setter, but only id, selection,
 * path, duration and the parsed file info have getters here. Equality and hashing use only id and
 * path.
 */
package com.gardario.android.foxshow.model;

import java.util.Objects;

/**
 * One slot of the source list, stored as JSON. id 0 is an empty slot, -1 the external device,
 * otherwise the file's MediaStore _ID. Two items are equal when they hold the same file.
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
    /**
     * Parsed details of the file, kept beside the flat fields; null until set.
     */
    private ParseFileInfoBean fileInfoBean;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ParseFileInfoBean getFileInfoBean() {
        return fileInfoBean;
    }

    public void setFileInfoBean(ParseFileInfoBean fileInfoBean) {
        this.fileInfoBean = fileInfoBean;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SourceItem)) return false;
        SourceItem other = (SourceItem) o;
        // An empty slot (id 0) equals only itself, so two empty slots never match; two items with
        // id 42 and the same path match even when their selection or title differ.
        return id != 0 && id == other.id && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals() compares, so equal items hash alike; empty slots can
        // share a hash and still compare unequal.
        return Objects.hash(id, path);
    }
}
