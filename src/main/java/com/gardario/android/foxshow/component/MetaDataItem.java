/*
 * Holds one name and content pair, both fixed at construction since there are no setters.
 */
package com.gardario.android.foxshow.component;

/**
 * One custom metadata entry: a name and its content, as shown in the metadata list and written
 * as one XML element.
 */
public class MetaDataItem {
    private String name;
    private String content;

    public MetaDataItem(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
