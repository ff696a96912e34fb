/*
 * Callback that receives a result text and a success flag.
 */
package com.gardario.android.foxshow.feedback;

public interface ResultListener {
	/**
	 * 执行结果
	 */
	public void onResult(String result, boolean state);

}
