/*
 * Feeds an ExpandableListView from a map of group name to a map of peer name to CallPeer. Group
 * order follows the key order of the map passed to setData. Within a group, child order follows
 * that group's key set, which getChildrenCount copies into addNames or callNames. Each child row
 * uses one of two layouts chosen by the peer's type: an add row showing name and detail, or a call
 * row that also shows either the elapsed time or a running connecting animation, depending on the
 * peer's state.
 */
package com.gardario.android.foxshow.webrtc;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallListAdapter extends BaseExpandableListAdapter {

	/**
	 * Snapshot of groupMap's keys taken in setData; position i in this list is group i.
	 */
	private List<String> groupNames;
	private Map<String, Map<String, CallPeer>> groupMap;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * formatBuilder is the target buffer of formatter, so formatDuration clears it before each
	 * use.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;


	public CallListAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
	}

	/**
	 * Splits a count of seconds into parts; for example 3725 gives hour 1, minute 2, second 5 and
	 * "01:02:05", while 125 gives "02:05". Resetting the builder is needed because the Formatter
	 * appends to it, so otherwise a second call would also return the earlier text.
	 */
	private String formatDuration(int timeSR) {
		int second = timeSR%60;
		int minute = timeSR/60%60;
		int hour = timeSR/3600;
		String mFormatDuration = "";

		formatBuilder.setLength(0);
		if(hour > 0)  //show as hh:mm:ss
			mFormatDuration =  formatter.format("%02d:%02d:%02d", hour,minute,second).toString();
		else  mFormatDuration =  formatter.format("%02d:%02d", minute,second).toString(); //only show as mm:ss
		return mFormatDuration;
	}

	/**
	 * A null map replaces groupMap but leaves groupNames as they were and triggers no refresh.
	 */
	public void setData(Map<String, Map<String, CallPeer>> data) {
		groupMap = data;
		if (groupMap != null) {
			groupNames = new ArrayList<String>(data.keySet());
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String key = (String) getGroup(groupPosition);
		Map<String, CallPeer> childMap;
		if(groupPosition == 0)
			childMap = groupMap.get(key);
		else
			childMap = groupMap.get(key);
		List<String> childNames;
		// Group 0 reads names from addNames and other groups from callNames, so getChildrenCount
		// must have run for the group beforehand to fill that list in the current key order.
		if(groupPosition == 0)
			childNames = addNames;
		else
			childNames = callNames;
		return childMap.get(childNames.get(childPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Type 1 selects the call row; a null peer or any other type falls back to the add row, and
	 * getChildTypeCount's value of 2 matches these two cases.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		CallPeer callPeer = (CallPeer)getChild(groupPosition, childPosition);
		if (callPeer != null && callPeer.getType() == 1)
			return 1;
		return 0;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		CallPeer callPeer = (CallPeer)getChild(groupPosition, childPosition);


		int type = getChildType(groupPosition, childPosition);
		switch (type) {
			case 0: {
				AddItemHolder holder;
				// A recycled view is only passed back for the same child type, so its tag is the
				// holder that matches this layout.
				if (convertView == null){
					holder = new AddItemHolder();
					convertView = inflater.inflate(R.layout.multi_call_add_list_item, null);
					holder.peerName = (TextView)convertView.findViewById(R.id.tv_add_item_peername);
					ImageView addMoreIcon = (ImageView)convertView.findViewById(R.id.image_view_add_more);
					convertView.setTag(holder);
				}
				else
					holder = (AddItemHolder)convertView.getTag();

				if (callPeer != null)
					holder.peerName.setText(String.format(context.getString(R.string.str_call_bookmark_content), callPeer.getName(), callPeer.getDetail()));

				break;
			}
			case 1: {
				CallItemHolder holder;
				if (convertView == null){
					holder = new CallItemHolder();
					convertView = inflater.inflate(R.layout.multi_call_call_list_item, null);
					holder.peerName = (TextView)convertView.findViewById(R.id.tv_call_item_peername);
					holder.time = (TextView)convertView.findViewById(R.id.tv_call_item_time);
					holder.connectingIcon = (ImageView)convertView.findViewById(R.id.image_view_connecting);
					ImageView removeIcon = (ImageView)convertView.findViewById(R.id.image_view_remove);
					convertView.setTag(holder);
				}
				else
					holder = (CallItemHolder) convertView.getTag();

				if (callPeer != null){
					holder.peerName.setText(String.format(context.getString(R.string.str_call_bookmark_content), callPeer.getName(), callPeer.getDetail()));
					// State 1 shows the formatted duration; any other state hides the time and
					// starts the connecting frame animation set as the icon background.
					if (callPeer.getState() == 1){
						holder.time.setVisibility(View.VISIBLE);
						holder.time.setText(formatDuration(callPeer.getDuration()));
						holder.connectingIcon.setVisibility(View.INVISIBLE);
					}
					else {
						holder.time.setVisibility(View.INVISIBLE);
						holder.connectingIcon.setVisibility(View.VISIBLE);
						holder.connectingIcon.setBackgroundResource(R.drawable.anim_voice_call_connecting);
						((AnimationDrawable)holder.connectingIcon.getBackground()).start();
					}
				}
				break;
			}
		}

		return convertView;
	}
	private List<String> addNames;
	private List<String> callNames;

	@Override
	public int getChildrenCount(int groupPosition) {
		String key = (String) getGroup(groupPosition);
		Map<String, CallPeer> childMap;
		childMap = groupMap.get(key);

		List<String> childNames;
		if(groupPosition == 0){
			addNames = new ArrayList<String>(childMap.keySet());
			childNames = addNames;
		}
		else{
			callNames = new ArrayList<String>(childMap.keySet());
			childNames = callNames;
		}
		return childNames.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupNames == null ? 0 : groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String groupName = (String) getGroup(groupPosition);
		GroupHolder holder;
		if (convertView == null){
			holder = new GroupHolder();
			convertView = inflater.inflate(R.layout.multi_call_group_list_item, null);
			holder.title = (TextView)convertView.findViewById(R.id.tv_group_title);
			convertView.setTag(holder);
		}
		else
		{
			holder = (GroupHolder) convertView.getTag();
		}
		holder.title.setText(groupName);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class GroupHolder{
		private TextView title;
	}

	static class AddItemHolder{
		private TextView peerName;
	}

	static class CallItemHolder{
		private TextView peerName;
		private TextView time;
		private ImageView connectingIcon;
	}
}
