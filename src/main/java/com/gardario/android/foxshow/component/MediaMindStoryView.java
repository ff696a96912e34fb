/*
 * Shows a list of stories and two actions, go and voice, that act on the selected story through
 * MediaMindController. The list comes from setDate and is drawn by the inner StoryAdapter. Tapping
 * a row records its position in the adapter and calls back onViewChanged on this view, which
 * stores the selected bean, enables both buttons and rebinds the rows so the select icon follows
 * the choice. The setSelectItem overloads select a story from outside in the same way. Go starts a
 * receiver check for the selection, and holding voice records audio that is uploaded on release.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.foxshow.feedback.ViewListener;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.List;

public class MediaMindStoryView extends LinearLayout implements ViewListener {
    private RecyclerView storyRecyclerView;
    public TextView goButton;
    public TextView voiceButton;
    private StoryAdapter adapter;
    /**
     * Time of the last touch-down in whole seconds, compared by the move handler.
     */
    private long touchDownTime;
    /**
     * True from the moment recording starts until the finger lifts or the gesture is cancelled, so
     * the up handler stops and uploads only when recording began.
     */
    private boolean longPressing;
    /**
     * Adapter index that shows the select icon; -1 shows none.
     */
    private int selectedPosition = -1;
    private List<MediaMindStoryListBean.ContentBean> storyList = null;
    private MediaMindStoryListBean.ContentBean selectedBean = null;

    public MediaMindStoryView(Context context) {
        this(context, null);
    }

    private View.OnClickListener onGoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.getInstance().logClick(v.getId());
            MediaMindController.getInstance().insertUuid();
            MediaMindController.getInstance().startReceiverCheck(selectedBean);
        }
    };

    private View.OnTouchListener onVoiceTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch event, moves included, is logged as a click.
            AnalyticsTracker.getInstance().logClick(v.getId());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Logger.error("MediaMindStoryView", "onTouch: down");
                    // Returning true on down is what makes the later move and up events arrive
                    // here.
                    touchDownTime = System.currentTimeMillis() / 1000;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Logger.error("MediaMindStoryView", "onTouch: ACTION_UP--" + longPressing);
                    // A release without a started recording does nothing, so a short tap neither
                    // records nor uploads.
                    if (longPressing) {
                        longPressing = false;
                        Logger.error("MediaMindStoryView", "onReceive: up");
                        MediaMindController.getInstance().dismissVoiceRecordingDialog();
                        MediaMindController.getInstance().stopRecording();
                        MediaMindController.getInstance().uploadAudio(selectedBean);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // holding for at least a second starts voice recording
                    if (!longPressing) {
                        // Recording starts only when a move event arrives, not from a timer. Times
                        // are truncated to seconds, so the check passes once the second counter
                        // changes. A down at 4.9 s and a move at 5.1 s give 5 - 4 = 1 and start
                        // recording after 0.2 s, while a down at 5.0 s needs a move at 6.0 s or
                        // later.
                        if ((System.currentTimeMillis() / 1000 - touchDownTime) >= 1) {
                            longPressing = true;
                            MediaMindController.getInstance().showVoiceRecordingDialog();
                            MediaMindController.getInstance().startRecording();
                        }
                    }
                    break;
            }
            return false;
        }

    };

    public MediaMindStoryView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }


    public MediaMindStoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_mediamind_story, this);
        storyRecyclerView = findViewById(R.id.story_list);
        goButton = findViewById(R.id.story_go);
        voiceButton = findViewById(R.id.story_voice);
        goButton.setOnClickListener(onGoClickListener);
        voiceButton.setOnTouchListener(onVoiceTouchListener);
        goButton.setEnabled(false);
        voiceButton.setEnabled(false);

        adapter = new StoryAdapter();
        adapter.setItemClickListener(this);

        storyRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        storyRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        storyRecyclerView.setAdapter(adapter);
        // With no view cache, rows scrolled off go straight to the recycled pool and are rebound
        // when they return.
        storyRecyclerView.setItemViewCacheSize(0);
    }

    /**
     * Linear search by id that returns -1 when no item matches. storyList must already be set,
     * since a null list throws.
     */
    private int indexOf(MediaMindStoryListBean.ContentBean searchBean) {
        int positon = -1;
        for (int i = 0; i < storyList.size(); i++) {
            MediaMindStoryListBean.ContentBean bean = storyList.get(i);
            if (bean.getId().equals(searchBean.getId())) {
                return i;
            }
        }
        return positon;
    }

    @Override
    public void onViewChanged(int position, View view) {
        Logger.error("MediaMindStoryView", "onListItemClick: position = " + position);
        // position is the adapter index captured when the row was bound, and the adapter has
        // already stored it in selectedPosition.
        selectedBean = storyList.get(position);
        goButton.setEnabled(true);
        voiceButton.setEnabled(true);
        // Rebinding the rows moves the select icon to the new position.
        adapter.notifyDataSetChanged();
    }

    public MediaMindStoryListBean.ContentBean getmSelectContentBean() {
        return selectedBean;
    }

    class StoryViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameText;
        ImageView selectIcon;

        StoryViewHolder(View view) {
            super(view);
            itemView = view;
            nameText = view.findViewById(R.id.story_item_name);
            selectIcon = view.findViewById(R.id.story_item_select_icon);
        }
    }

    public class StoryAdapter extends RecyclerView.Adapter<StoryViewHolder> {
        private ViewListener itemClickListener;

        StoryAdapter() {
        }

        public void setItemClickListener(ViewListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        @NonNull
        public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_story_view_item, parent, false);
            return new StoryViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull final StoryViewHolder holder, final int position) {
            if (storyList != null && storyList.size() > 0) {
                holder.nameText.setText(storyList.get(position).getTitle());
                holder.selectIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
                if (itemClickListener != null) {
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores the index before the callback, so the rebind in onViewChanged
                            // draws the icon on this row.
                            selectedPosition = position;
                            itemClickListener.onViewChanged(position, v);
                        }
                    });
                }
            }


        }

        @Override
        public int getItemCount() {
            return storyList == null ? 0 : storyList.size();
        }

    }

    /**
     * Replaces the list and rebinds it. selectedPosition and selectedBean are left as they were,
     * so the icon stays at the same index in the new list.
     */
    public void setDate(List<MediaMindStoryListBean.ContentBean> newList) {
        this.storyList = newList;
        adapter.notifyDataSetChanged();
    }

    /**
     * If the bean is not in the list, selectedPosition becomes -1 and no row shows the icon, yet
     * both buttons are enabled and selectedBean holds the given bean.
     */
    public void setSelectItem(MediaMindStoryListBean.ContentBean selectedBean) {
        this.selectedBean = selectedBean;
        selectedPosition = indexOf(selectedBean);
        goButton.setEnabled(true);
        voiceButton.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * If no id matches, the previous selectedBean is kept and the buttons are still enabled. With no
     * previous selection and no match, nothing changes.
     */
    public void setSelectItem(String uuid) {
        // storyList must be set; the loop keeps the first item whose id equals uuid.
        for (MediaMindStoryListBean.ContentBean bean : storyList){
            if (bean.getId().equals(uuid)){
                selectedBean = bean;
                break;
            }
        }
        if (selectedBean == null) {
            return;
        }
        selectedPosition = indexOf(selectedBean);
        goButton.setEnabled(true);
        voiceButton.setEnabled(true);
        adapter.notifyDataSetChanged();
    }
}
