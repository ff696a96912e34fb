/*
 * Backs an ExpandableListView with two fixed groups: receiver names held in the adapter, and push
 * destinations read live from StreamManager's static list on every call. The chosen destination is
 * remembered by name and type. checkSelected re-matches it against the current list whenever the
 * adapter is built or updated, refreshing expired and sharing or forgetting the choice. update is
 * the one entry point for new picks and lists, and it ends with notifyDataSetChanged so both
 * titles are redrawn with the current picks.
 */
package com.gardario.android.foxshow.stream;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.gardario.android.foxshow.model.ContentBean;
import com.gardario.android.foxshow.model.StreamConfigurationBean;
import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream dialog's list: group 0 holds the receiver (R) names, group 1 the push destinations
 * of the last fetched list (StreamManager.contentList). Each group's title shows the current
 * choice. expired and sharing tell whether the chosen destination is usable.
 */
public class StreamListAdapter extends BaseExpandableListAdapter {
    /**
     * Copied from the matched destination by checkSelected; both stay false when nothing is chosen
     * or the choice was dropped.
     */
    public boolean expired;
    public boolean sharing;

    private List<String> rNames;
    private String rName;
    private String selectedName;
    private String selectedType;

    public StreamListAdapter(List<String> rNames, StreamConfigurationBean config, String rName) {
        // A null receiver list becomes an empty one, so getChildrenCount and getCurrentChoice
        // never meet null.
        this.rNames = rNames == null ? new ArrayList<>() : rNames;
        this.rName = rName;
        if (config != null) {
            selectedName = config.getName();
            selectedType = config.getType();
        }
        checkSelected();
    }

    private List<ContentBean> destinations() {
        // Read on each call rather than copied, so a list fetched later shows at the next
        // notifyDataSetChanged; a null list counts as empty.
        List<ContentBean> list = StreamManager.contentList;
        return list == null ? new ArrayList<>() : list;
    }

    // A chosen destination that is no longer listed is dropped.
    private void checkSelected() {
        expired = false;
        sharing = false;
        if (selectedName == null) {
            return;
        }
        for (ContentBean bean : destinations()) {
            // A null selectedType matches any type. With name "News" and type "A", an entry "News"
            // of type "B" does not match, and if no other entry does, the choice is cleared.
            if (selectedName.equals(bean.getName()) && (selectedType == null || selectedType.equals(bean.getType()))) {
                expired = bean.isExpired();
                sharing = bean.isSharing();
                return;
            }
        }
        // Only the name is cleared, so group 1's title shows no pick; selectedType keeps its old
        // value until the next pick.
        selectedName = null;
    }

    public void update(String name, String type, String rName, List<String> rNames) {
        // A null name, as in a receiver-only change, keeps the current destination.
        if (name != null) {
            selectedName = name;
            selectedType = type;
        }
        // A destination pick passes "N/A": the chosen receiver stays.
        if (rName != null && !"N/A".equals(rName)) {
            this.rName = rName;
        }
        if (rNames != null) {
            this.rNames = rNames;
        }
        checkSelected();
        notifyDataSetChanged();
    }

    /** The chosen receiver, or null when none of the room list is chosen. */
    public String getCurrentChoice() {
        // rName may no longer be in the room list; it still shows in group 0's title but is not
        // reported as the choice.
        return rNames.contains(rName) ? rName : null;
    }

    public String getSelectedName() {
        return selectedName;
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition == 0 ? rNames.size() : destinations().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition == 0 ? rName : selectedName;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The count is re-read here because the static destination list may have been replaced, so
        // out-of-range positions give null instead of throwing.
        if (childPosition < 0 || childPosition >= getChildrenCount(groupPosition)) {
            return null;
        }
        return groupPosition == 0 ? rNames.get(childPosition) : destinations().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private TextView row(View convertView, ViewGroup parent) {
        // Reuses the recycled row when it is a TextView; otherwise the inflated layout is cast, so
        // stream_post_list_item must have a TextView as its root.
        if (convertView instanceof TextView) {
            return (TextView) convertView;
        }
        return (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_post_list_item, parent, false);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = row(convertView, parent);
        String choice = (String) getGroup(groupPosition);
        String title = parent.getContext().getString(groupPosition == 0 ? R.string.str_top_panel_select_r : R.string.stream_not_selected_alert);
        // With no pick the group shows only its title, otherwise "title: choice".
        view.setText(choice == null ? title : title + ": " + choice);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = row(convertView, parent);
        Object child = getChild(groupPosition, childPosition);
        if (child instanceof ContentBean) {
            ContentBean bean = (ContentBean) child;
            view.setText(bean.getName());
            // Destinations that are expired or already being shared are drawn disabled.
            view.setEnabled(!bean.isExpired() && !bean.isSharing());
        } else {
            view.setText((String) child);
            view.setEnabled(true);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
