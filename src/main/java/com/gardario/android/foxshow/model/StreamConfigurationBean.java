/*
 * A plain holder of seven string settings with no checks; every field is null until set.
 */
package com.gardario.android.foxshow.model;

/**
 * The last stream destination settings, saved as JSON.
 */
public class StreamConfigurationBean {
    /**
     * Has a setter but no getter in this class.
     */
    private String post;
    private String title;
    private String name;
    private String description;
    private String privacy;
    private String streamType;
    /**
     * Kept apart from streamType; neither setter reads or changes the other.
     */
    private String type;

    public void setPost(String post) {
        this.post = post;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
