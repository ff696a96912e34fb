/*
 * Lists the comma-separated names from ChatEngine.getRoomList as a vertical radio group and keeps
 * the chosen name in the private preferences file r_name_selection under key r_name. A check
 * change stores the name and passes it to the registered listener. startStopR reads the stored
 * name, or falls back to the first listed name when none is stored, and sends start or stop either
 * to ChatEngine or to the native engine. The preferences handle is static and set by the
 * constructor, so getCurrentR and setCurrentR work only after one SelectRView has been built.
 */
package com.gardario.android.foxshow.component;

import app.chat.engine.ChatEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

public class SelectRView extends LinearLayout {
	private String logTag = "TVUSelectRView";
	private OnReceiverSelectListener listener;
	private View panelView;
	private Context context;
	private LinearLayout listContainer;

	/**
	 * Shared by every instance and taken from the context of the most recently constructed view.
	 */
	private static SharedPreferences prefs;

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The button is found by its id, which buildRadioList sets to the button's position
			// among the non-empty names.
			int selected = group.getCheckedRadioButtonId();
			RadioButton r = findViewById(selected);
			String rName = (String) (r.getText());

			// The name is stored before the listener is notified, so a listener that calls
			// getCurrentR sees the new name.
			SelectRView.setCurrentR(rName);

			if (listener != null) {
				listener.onReceiverSelected(rName);
			}
		}
	};

	public SelectRView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		panelView = inflater.inflate(R.layout.select_r_panel, this, true);
		listContainer = (LinearLayout) panelView.findViewById(R.id.select_view_id);

		prefs = context.getSharedPreferences("r_name_selection", Context.MODE_PRIVATE);
	}

	static public String getCurrentR() {
		return prefs.getString("r_name", "N/A");
	}
	static public void setCurrentR(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("r_name", value);
		editor.apply();
	}

	public void buildRadioList() {
		// Drops the previous group so that repeated calls don't stack lists.
		listContainer.removeAllViewsInLayout();

		int count = 0;

		//创建单选组
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(LinearLayout.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		// clearCheck runs before the listener is attached, so it fires no callback.
		group.clearCheck();
		group.setOnCheckedChangeListener(checkedChangeListener);

		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The group is added before the room list is read, so an empty list leaves an empty group
		// on screen.
		listContainer.addView(group, params);

		String roomlistStr = ChatEngine.getRoomList();

		if(TextUtils.isEmpty(roomlistStr)) {
			return;
		}

		String currentR = getCurrentR();

		String[] rooms = roomlistStr.split(",");
		for(String r: rooms) {
			// Empty entries, as in "a,,b", are skipped and do not advance count, so the ids stay
			// 0, 1, and so on.
			if(r.equals("")) continue;

			RadioButton button = new RadioButton(this.context);
			button.setButtonDrawable(android.R.color.transparent);
			button.setCompoundDrawablesWithIntrinsicBounds(
					null, null,
					getResources().getDrawable(R.drawable.btn_radio_holo_dark),
					null);

			button.setId(count);
			button.setBackgroundResource(R.drawable.border2);
			button.setPadding(40, 10, 15, 10);//left,top,right,bottom
			button.setText(r);
			button.setTextColor(getResources().getColor(R.color.light_grey_2));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			group.addView(button, params);

			// The button is already in the group, so checking it here fires checkedChangeListener.
			// That rewrites the same name and calls the listener during the rebuild.
			if(currentR.length() != 0 &&  (currentR.equals(r)))
				button.setChecked(true);

			count ++;
		}
	}

	public void startStopR(int start_type)
	{
		String currentR = getCurrentR();

		String time = "METime: start/stop R on UI:" + System.currentTimeMillis() + ",current R:" + currentR;
		Logger.debug(logTag, time);

		//若还没有选，则选第一个 ("N/A" is what getCurrentR gives when nothing was chosen)
		if(currentR.length() == 0 || currentR.equals("N/A")) {
			// With no stored name, the first non-empty room is stored and the method calls itself
			// once. apply() updates the in-memory preferences at once, so the second call takes
			// the else branch. If no room is listed, nothing is started or stopped.
			String roomlistStr = ChatEngine.getRoomList();
			if (!TextUtils.isEmpty(roomlistStr)) {
				String[] rooms = roomlistStr.split(",");
				for (String r : rooms) {
					if (!r.equals("")) {
						currentR = r;
						break;
					}
				}
				if (currentR.length() != 0 && !currentR.equals("N/A")) {
					setCurrentR(currentR);
					startStopR(start_type);
				}
			}
		}
		else {
			// Names equal to TVUME in any letter case, or starting with the prefix checked here,
			// go to ChatEngine, where start_type 0 starts live and any other value stops it. Every
			// other name passes start_type unchanged to the native engine.
			if(currentR.equalsIgnoreCase("TVUME") || currentR.startsWith("fffffffff",0)) {
				if(start_type == 0)
					ChatEngine.startLive(context);
				else
					ChatEngine.stopLive(context);
			} else {
				TVUEngine.getInstance().native_start_stop_R(currentR, start_type);
			}
		}
	}

	public interface OnReceiverSelectListener {
		public void onReceiverSelected(String rName);
	}

	/**
	 * 接口，主要用于按钮选择的回调
	 */
	public void setOnReceiverSelectListener(OnReceiverSelectListener l) {
		this.listener = l;
	}
}
