/*
 * Commands a SliderMenuMessage can carry: screen, zoom, exposure and menu actions.
 */
package com.gardario.android.foxshow.mainview;

public enum SliderMenuMessageType {
    MESSAGE_TYPE_TURN_ON_SCREEN,
    MESSAGE_TYPE_TURN_OFF_SCREEN,
    MESSAGE_TYPE_ADJUST_ZOOM,
    MESSAGE_TYPE_ADJUST_EXPOSURE,
    MESSAGE_TYPE_SHOW_MENU,
    MESSAGE_TYPE_HIDE_MENU
}
