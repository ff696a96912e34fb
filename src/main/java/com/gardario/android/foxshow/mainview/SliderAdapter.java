/*
 * Supplies the rows of the vertical settings menu. updateItems turns menu keys into localized
 * labels and stores the context; it must run before RecyclerView asks for rows, because
 * onCreateViewHolder inflates with that context. Binding colours the selected row green and the
 * rest white, and greys the Beauty row when it is unavailable. Row clicks go through one shared
 * listener to OnItemClickListener, which works out the position itself.
 */
package com.gardario.android.foxshow.mainview;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderItemViewHolder>{
    private Context context;
    private OnItemClickListener itemClickListener;
    private int selectedPosition = -1;
    private List<String> items = new ArrayList<>();
    private RecorderActivity activity;
    /**
     * One listener object shared by all rows; a click before setOnItemClickListener is ignored.
     */
    private View.OnClickListener itemClick = view -> {
        if (itemClickListener != null)
            itemClickListener.onItemClick(view);
    };

    class SliderItemViewHolder extends RecyclerView.ViewHolder{
        TextView menuItem;
        SliderItemViewHolder(View view){
            super(view);
            ButterKnife.bind(this,view);
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(View view);
    }

    /**
     * Keys with no case are skipped, so items can end up shorter than menuDescs and positions
     * would no longer line up with the keys. The activity is kept only when the context is a
     * RecorderActivity; onBindViewHolder reads it.
     */
    public void updateItems(Context context,List<String> menuDescs,int position) {
        this.context = context;
        selectedPosition = position;
        if (context instanceof RecorderActivity) {
            activity = (RecorderActivity)context;
        }
        items.clear();
        for (String desc : menuDescs) {
            switch (desc) {
                case "MIC":
                    items.add(context.getString(R.string.str_menu_item_mic));
                    break;
                case "EXPOSURE":
                    items.add(context.getString(R.string.str_menu_item_exposure));
                    break;
                case "BEAUTY":
                    items.add(context.getString(R.string.str_menu_item_beauty));
                    break;
                case "ZOOM":
                    items.add(context.getString(R.string.str_menu_item_zoom));
                    break;
                case "LIGHT":
                    items.add(context.getString(R.string.str_menu_item_light));
                    break;
                case "WB":
                    items.add(context.getString(R.string.str_menu_item_wb));
                    break;
            }
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    /**
     * Stores the index without notifying; the caller has to refresh the list for the highlight to
     * move.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SliderItemViewHolder holder,int position) {
        if (items == null || items.size() == 0)
            return;
        // The selected colour is set first so the grey for Beauty below overrides it.
        if (selectedPosition == position) {
            holder.menuItem.setTextColor(context.getResources().getColor(R.color.green));
        } else {
            holder.menuItem.setTextColor(context.getResources().getColor(android.R.color.white));
        }
        // Beauty is shown greyed out when it is unavailable or the video is 3840x2160.
        if (PlaybackState.isPlaying() || (activity.getVideoHeight() == 2160 && activity.getVideoWidth() == 3840)) {
            // Beauty is found by comparing the row's label with the localized Beauty string.
            if (context.getString(R.string.str_menu_item_beauty).equals(items.get(position))) {
                holder.menuItem.setTextColor(context.getResources().getColor(R.color.dark_grey));
            }
        }
        holder.menuItem.setText(items.get(position));

    }

    @NonNull
    @Override
    public SliderAdapter.SliderItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view  = LayoutInflater.from(context).inflate(R.layout.layout_slider_item,viewGroup,false);
        view.setOnClickListener(itemClick);
        return new SliderItemViewHolder(view);
    }

    /**
     * Returning the position gives each row its own view type, so a holder is never reused for a
     * different position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
