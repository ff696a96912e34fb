/*
 * Two constants naming hide and show requests for top info.
 */
package com.gardario.android.foxshow.bottomPanel;

public enum BottomPanelMsg
{
	HIDE_TOP_DJI_INFO, SHOW_TOP_DJI_INFO,
}
