/*
 * Lists the peers of a map in key order and keeps a parallel boolean array of marks, indexed like
 * peerIds. setPeers replaces the data, and setSelection applies marks, writes ongoing 1 or 0 into
 * each CallPeer and reports the marked peers to the listener in list order. resetSelection clears
 * every mark. Rows are built in code and reused through convertView.
 */
package com.gardario.android.foxshow.webrtc;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices the page offers for a group call, one row each in the key order of the peer map, with
 * a choose mark. Every change of the selection hands the chosen peers (marked ongoing) to the
 * listener.
 */
public class PeerChooserAdapter extends BaseAdapter {

	public interface PeerListListener {
		void onPeersChanged(Map<String, CallPeer> peers);
	}

	private final Context context;
	private PeerListListener listener;
	private Map<String, CallPeer> peers = new LinkedHashMap<>();
	/**
	 * Snapshot of the map's keys taken in setPeers; positions in the list and in selection both
	 * follow this order.
	 */
	private List<String> peerIds = new ArrayList<>();
	private boolean[] selection = new boolean[0];

	public PeerChooserAdapter(Context context) {
		this.context = context;
	}

	public void setListener(PeerListListener listener) {
		this.listener = listener;
	}

	public void setPeers(Map<String, CallPeer> peers) {
		this.peers = peers;
		peerIds = new ArrayList<>(peers.keySet());
		// A new array is made only when the count changes, so the marks at each position survive a
		// refresh with the same number of peers even if the keys differ.
		if (selection.length != peerIds.size()) {
			selection = new boolean[peerIds.size()];
		}
		notifyDataSetChanged();
	}

	public void setSelection(boolean[] selection) {
		this.selection = selection;
		Map<String, CallPeer> chosen = new LinkedHashMap<>();
		// Bounded by both lengths so neither list is indexed past its end; peers beyond the array
		// keep their earlier ongoing value.
		for (int i = 0; i < selection.length && i < peerIds.size(); i++) {
			CallPeer peer = peers.get(peerIds.get(i));
			peer.setOngoing(selection[i] ? 1 : 0);
			if (selection[i]) {
				chosen.put(peerIds.get(i), peer);
			}
		}
		if (listener != null) {
			listener.onPeersChanged(chosen);
		}
	}

	public void resetSelection() {
		// setSelection alone does not redraw, so the view is notified here; the all-false array
		// also reports an empty map to the listener.
		setSelection(new boolean[peerIds.size()]);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return peerIds.size();
	}

	@Override
	public Object getItem(int position) {
		return peers.get(peerIds.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// 12 dp converted to pixels, e.g. 36 px at density 3.
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			row.setPadding(padding, padding, padding, padding);
			TextView name = new TextView(context);
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			ImageView choose = new ImageView(context);
			// The id lets a reused row find its mark again, while the name text is reached as
			// child 0.
			choose.setId(R.id.image_view_choose);
			row.addView(choose);
			convertView = row;
		}
		CallPeer peer = (CallPeer) getItem(position);
		((TextView) ((ViewGroup) convertView).getChildAt(0)).setText(String.format(
				context.getString(R.string.str_call_bookmark_content), peer.getName(), peer.getDetail()));
		((ImageView) convertView.findViewById(R.id.image_view_choose)).setImageResource(
				selection[position] ? R.drawable.voice_call_choose_light : R.drawable.voice_call_choose_grey);
		return convertView;
	}
}
