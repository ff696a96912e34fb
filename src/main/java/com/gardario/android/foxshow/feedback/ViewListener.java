package com.gardario.android.foxshow.feedback;

import android.view.View;

/**
 * Notified with a code and the replacement view whenever the view changes.
 */
public interface ViewListener {

	/**
	 * view改变通知
	 * 
	 * @param view
	 *            新的view
	 */
	void onViewChanged(int code, View view);
}
