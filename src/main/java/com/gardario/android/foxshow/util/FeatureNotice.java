/*
 * Decides whether a feature, named by one of five fixed strings, can be turned on now, by reading
 * static flags kept in SettingPanelView, PlaybackState and TvuUtils. getUnavailableMessage checks,
 * in a fixed order for each feature, for an active feature that conflicts with it. It returns the
 * not-available message naming the requested feature and the first conflict found, or null.
 * showIfUnavailable wraps it for callers that want the message shown in a PopMessageView and a
 * yes-or-no answer.
 */
package com.gardario.android.foxshow.util;

import android.content.Context;
import android.text.TextUtils;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.tvutalkshow.R;

public class FeatureNotice {

	// Returns a message when the given feature conflicts with one already active, otherwise null.
	public static String getUnavailableMessage(Context context, String current) {
		// Names must match exactly, case included. Any other name falls through to null and counts
		// as available, and a null name throws NullPointerException from the string switch.
		switch (current) {
		case "VFB":

			if (SettingPanelView.cropModeEnabled) {
				// The format string gets two arguments, the requested feature first and the
				// conflicting one second; crop mode is reported as PAN.
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								"VFB",
								"PAN");
				return taget;
			}

			// Either PIP flag blocks VFB.
			if (PlaybackState.pipActive || PlaybackState.pipMode) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								"VFB",
								"PIP");
				return taget;
			}

			if (TvuUtils.objectTrackingOn) {
				String taget = String.format(
						context.getString(R.string.str_feature_not_available),
						"VFB",
						context.getString(R.string.str_object_tracking));
				return taget;
			}

			break;
		case "PIP":

			if (SettingPanelView.cropModeEnabled) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								"PIP", "PAN");
				return taget;
			}

			if (TvuUtils.rvfStarted) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								"PIP", "VFB");
				return taget;
			}
			// Object tracking is checked after VFB, so when both are on the message names VFB.
			if (TvuUtils.objectTrackingOn) {
				String taget = String.format(
						context.getString(R.string.str_feature_not_available),
						"PIP",
						context.getString(R.string.str_object_tracking));
				return taget;
			}
			break;
		case "External Source":

			if (SettingPanelView.cropModeEnabled) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								context.getString(R.string.str_external_source),
								"PAN");
				return taget;
			}

			if (TvuUtils.objectTrackingOn) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								context.getString(R.string.str_external_source),
								context.getString(R.string.str_object_tracking));
				return taget;
			}
			break;
		case "Object Tracking":

			if (SettingPanelView.cropModeEnabled) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								context.getString(R.string.str_object_tracking),
								"PAN");
				return taget;
			}

			// External source is checked only when VFB is off. useCameraSource being false means
			// a source is in use.
			if (TvuUtils.rvfStarted) {
				String taget = String.format(
						context.getString(R.string.str_feature_not_available),
						context.getString(R.string.str_object_tracking),
						"VFB");
				return taget;
			} else if (!TvuUtils.useCameraSource) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								context.getString(R.string.str_object_tracking),
								context.getString(R.string.str_external_source));
				return taget;
			}
			break;
		case "Switch Camera":

			if (SettingPanelView.cropModeEnabled) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								context.getString(R.string.str_switch_camera),
								"PAN");
				return taget;
			}

			if (TvuUtils.objectTrackingOn) {
				String taget = String
						.format(context
								.getString(R.string.str_feature_not_available),
								context.getString(R.string.str_switch_camera),
								context.getString(R.string.str_object_tracking));
				return taget;
			}
			break;
		}

		return null;
	}

	public static boolean showIfUnavailable(Context ctx, PopMessageView view,
			String name) {
		String unavailableMessage = getUnavailableMessage(ctx, name);
		// getUnavailableMessage returns null when nothing conflicts, and TextUtils.isEmpty turns
		// that into true.
		boolean available = TextUtils.isEmpty(unavailableMessage);
		if (!available) {
			// A null view skips the popup but the result is still returned, so a caller can check
			// availability without showing anything.
			if (view != null) {
				view.showMessage(unavailableMessage);
			}
		}
		return available;
	}
}
