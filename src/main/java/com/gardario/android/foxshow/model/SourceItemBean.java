/*
 * Wraps one list of SourceItem; the getter returns the same list reference the setter stored, not
 * a copy.
 */
package com.gardario.android.foxshow.model;

import java.util.List;

public class SourceItemBean {
    private List<SourceItem> mSourceItems;

    public List<SourceItem> getSourceItems() {
        return mSourceItems;
    }

    public void setSourceItems(List<SourceItem> mSourceItems) {
        this.mSourceItems = mSourceItems;
    }
}
