package com.gardario.android.foxshow.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import java.util.List;

/**
 * Adapts a caller-supplied list of MetaDataItem rows to a list view, using a view holder stored in
 * each row's tag so recycled rows skip the view lookups. The adapter keeps the caller's list
 * reference, so a delete tap removes the item from that same list, and item IDs are just
 * positions.
 */
public class MetadataAdapter extends BaseAdapter {

    private Context context;
    private List<MetaDataItem> items;

    public MetadataAdapter(Context context, List<MetaDataItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MetaDataItem dataItem = items.get(position);
        ItemViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.metadata_custom_row, parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.tv_item_name);
            viewHolder.contentView = convertView.findViewById(R.id.tv_item_content);
            viewHolder.deleteButton = convertView.findViewById(R.id.delete_metadata_item);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was put in its tag when it was first
            // inflated.
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(dataItem.getName());
        viewHolder.contentView.setText(dataItem.getContent());
        // The listener is rebound on every call because a recycled row may now show a different
        // position; it captures this call's position, and notifyDataSetChanged then rebinds all
        // rows so later items shift down, e.g. deleting row 1 of 3 makes old row 2 the new row 1.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                items.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    class ItemViewHolder {
        TextView nameView;
        TextView contentView;
        Button deleteButton;
    }
}
