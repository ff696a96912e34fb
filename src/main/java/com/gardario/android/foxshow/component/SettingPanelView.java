/*
 * Builds the settings panel. It inflates a layout chosen by a build-target string resource, then
 * wires rows for frame rate, resolution, color format, switch status and transport mode. Each row
 * opens a dialog of radio buttons generated from a comma-joined option list. Picking a button
 * writes an int to the av_config_pre preferences (mode goes to CONFIGURATION) and updates the row
 * label when the value changed, tracked by paired applied/selected fields. Other buttons start
 * activities by custom intent actions or forward to a SettingButtonListener, and ten quick taps
 * open a server configuration form saved to CONFIGURATION. Static helpers derive the resolution
 * list, device name, peer id and device JSON.
 */
package com.gardario.android.foxshow.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A LinearLayout that inflates its own children in the constructor, so it is created in code with
 * the hosting Activity passed in; that Activity starts every intent the panel sends.
 */
public class SettingPanelView extends LinearLayout {

	/**
	 * Receives clicks from the stream and media buttons; it stays null until
	 * setOnSettingButtonListener is called, and both click handlers dereference it directly.
	 */
	private SettingButtonListener settingButtonListener;
	private Context context = null;
	private Activity activity = null;
	public static int resolutionIndexDefault = 0;
	public static int defaultWidth = 1280;
	public static int defaultHeight = 720;
	public static int defaultResolutionIndex = 2;
	public static int defaultFramerate = 30;
	/**
	 * The two codes stored under the colorformat key; get_current_colorformat maps each to a
	 * display string, and any other stored code maps to an empty label.
	 */
	public static int colorFormatFirst = 1000;
	public static int colorFormatSecond = 1001;
	

	/**
	 * CONFIGURATION preferences, holding the transport mode and the server fields written by
	 * saveConfiguration; the per-picker values live in the separate av_config_pre file.
	 */
	private SharedPreferences configPrefs;
	private AlertDialog configurationDialog;
	private ConfigurationView configurationView;

	/**
	 * Comma-joined resolution names built by buildResolutionList; static, so every panel shares
	 * it, and it stays empty until that method has run.
	 */
	private static String resolutionList = ""; 
	private LinearLayout resolutionContainer;
	/**
	 * Each picker keeps an applied/selected pair: selected is the last stored pick, applied is
	 * what the row label shows, and the listeners rewrite the label only when the two differ.
	 */
	private int appliedColorFormat = colorFormatFirst;
	private int selectedColorFormat = colorFormatFirst;
	private TextView colorFormatValueView;
	private LinearLayout colorFormatRow, colorFormatContainer;
	private View colorFormatDialogView;
	private Builder colorFormatDialogBuilder;
	private AlertDialog colorFormatDialog;
	private int appliedFramerate = 0;
	private int selectedFramerate = 0;
	private TextView framerateValueView;
	private LinearLayout framerateRow, framerateContainer;
	private View framerateDialogView;
	private Builder framerateDialogBuilder;
	private AlertDialog framerateDialog;
	private TextView resolutionValueView;
	private int appliedResolution = 1;
	private int selectedResolution = 1;
	private LinearLayout resolutionRow;
	private View resolutionDialogView;
	private Builder resolutionDialogBuilder;
	private AlertDialog resolutionDialog;
	private int appliedMode = 1;
	private int selectedMode = 1;
	private LinearLayout modeContainer;
	
	private TextView modeValueView;
	private LinearLayout modeRow;
	private View modeDialogView;
	private Builder modeDialogBuilder;
	private AlertDialog modeDialog;
	private Button metadataButton;
	private AlertDialog metadataDialog;
	
	/**
	 * Switch status codes are 100 or 101, matching the two names that get_current_switch_status
	 * returns.
	 */
	private int appliedSwitchStatus = 100;
	private int selectedSwitchStatus = 100;
	private LinearLayout switchStatusRow;
	private LinearLayout switchStatusContainer;
	private View switchStatusDialogView;
	private Builder switchStatusDialogBuilder;
	private AlertDialog switchStatusDialog;
	private String[] framerateOptions;
	private String[] modeOptions;
	private String[] colorFormatOptions;
	private String[] switchStatusOptions;
	/**
	 * Option arrays joined with a trailing comma after each name; the populate methods split them
	 * again to create one radio button per name.
	 */
	private String framerateList = "";
	private String colorFormatList = "";
	private String switchStatusList = "";
	private String modeList = "";
	
	private Button mediaMindButton;	
	/**
	 * Read from the CONFIGURATION key ENABLE_MEDIA_MIND in the constructor, default true, and used
	 * there to show or hide the media button.
	 */
	public static boolean mediaMindEnabled = false;
	private Button setMetadataButton;
	/**
	 * Read by updateConfigButtonVisibility to show or hide the button that opens the multi-call
	 * web view.
	 */
	public static boolean configButtonVisible = false;
	private Button tvuCcButton;
	private Button twitterButton;
	private Button tvuAlertButton;
	private Button streamButton;
	private Button subSettingButton;
	private Button aboutButton;	
	/**
	 * 0 when the disabled-feature text lacks metadata; only then does the metadata button get its
	 * touch handler.
	 */
	private int metadataSupported = 0;
	// build target name
	private String buildTarget = ""; 
	// features disabled for the build target
	private String disabledFeatures = ""; 
	
	/**
	 * Counts rapid taps on the blank button; reset to 1 whenever more than 500 ms pass between
	 * taps.
	 */
	private int clickCount;
	private long lastClickTime;
	private Button blankButton;
	
	public static boolean groupTokenEnabled = true;
	public static boolean cropModeEnabled = false;
	public static boolean allow4kCapture = false;
	public static boolean autoPanSupported = true;
	public static boolean uvcEnabled = false;
	// Other names the two recorder screens read (each is set, if at all, by the screen using it).
	public static boolean camera2Enabled = true;
	public static boolean panelShowing = false;
	
	public static String settingsSummary;
	
	/**
	 * Order matters: the layout must be inflated before any findViewById, and the option arrays
	 * must load before framerateName and the build list calls read them. Each dialog's content
	 * view is inflated once here and reused on every show. The Activity is kept so that click
	 * handlers can start intents.
	 */
	public SettingPanelView(Context context, AttributeSet attrs, final Activity activity) {
		super(context, attrs);
		this.context = context;
		this.activity = activity;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// get build_target and features
		Logger.debug("TVUChatSettingView", "============= Build Info =============");
		buildTarget = getResources().getString(R.string.build_target);
		Logger.debug("TVUChatSettingView", "build_target:" + buildTarget);
		// The build target name also names a string resource that lists disabled features; if no
		// such resource exists, getIdentifier returns 0 and getString throws
		// Resources.NotFoundException.
		int disableFeatureResId = getResources().getIdentifier(buildTarget, "string", context.getPackageName());
		disabledFeatures = getResources().getString(disableFeatureResId);
		Logger.debug("TVUChatSettingView", "disable_feature:" + disabledFeatures);
		Logger.debug("TVUChatSettingView", "======================================");
		
		// Each build target has its own panel layout, named setting_panel_ plus the target,
		// inflated as children of this view.
		String layoutName = "setting_panel_" + buildTarget;
		int layoutResId = getResources().getIdentifier(layoutName, "layout", context.getPackageName());
		inflater.inflate(layoutResId, this, true);
		
		framerateOptions = getResources().getStringArray(R.array.array_framerate);
		modeOptions = getResources().getStringArray(R.array.mode_select);
		
		// av_config_pre holds framerate, resolution, colorformat and switch_status as ints;
		// framerate defaults to index 2 when never stored, and both applied and selected start
		// from it.
		SharedPreferences pref = this.getContext().getSharedPreferences("av_config_pre", 0);
		this.configPrefs = this.context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
		this.selectedFramerate = this.appliedFramerate = pref.getInt("framerate", 2);
		
		colorFormatOptions = getResources().getStringArray(R.array.array_color);
		framerateValueView = (TextView) findViewById(R.id.framerate_value);
		framerateValueView.setText(framerateName(appliedFramerate));
		
		framerateRow = (LinearLayout) findViewById(R.id.framerate_LinearLayout);
		// Touch listeners open the dialog on ACTION_UP and return false, so the event is not
		// consumed and the row's normal touch handling still runs.
		framerateRow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					showFramerateDialog();
				}
				return false;
			}
		});
		
		// The list must exist before the first showFramerateDialog, since populateFramerateGroup
		// adds no buttons while it is empty.
		buildFramerateList();
		// The dialog and its content view are created once; each show repopulates the container
		// inside that same view.
		framerateDialogView = inflater.inflate(R.layout.framerate_setting, null);
		framerateDialogBuilder = new Builder(context);
		framerateDialogBuilder.setView(framerateDialogView);
		framerateDialogBuilder.setTitle("Frame rate");
		framerateDialog = framerateDialogBuilder.create();
		
		resolutionRow = (LinearLayout) findViewById(R.id.resolution_LinearLayout);
		resolutionRow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					showResolutionDialog();
				}
				return false;
			}
		});
		
		resolutionValueView = (TextView) findViewById(R.id.resolution_value);
		// Besides setting the label, get_current_resolution resets appliedResolution and
		// selectedResolution to the stored index.
		updateResolutionText();
		resolutionDialogView = inflater.inflate(R.layout.resolution_setting, null);
		resolutionDialogBuilder = new Builder(context);
		resolutionDialogBuilder.setView(resolutionDialogView);
		resolutionDialogBuilder.setTitle("Resolution");
		resolutionDialog = resolutionDialogBuilder.create();
		// A plain substring search over the feature text, so any occurrence of metadata, even
		// inside a longer word, counts as disabled.
		if (disabledFeatures.indexOf("metadata") < 0) {
			metadataSupported = 0;
		} else {
			metadataSupported = 1;
		}
		if (metadataSupported == 0) {
			metadataButton = (Button) findViewById(R.id.buttonMetadata);
			metadataButton.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {

					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						showMetadataDialog();
					}
					return false;
				}
			});
		}
		
		setMetadataButton = (Button) findViewById(R.id.buttonSetMetadata);
		setMetadataButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button and the metadata dialog's OK button start the same implicit action;
				// which screen opens depends on the activity that declares it.
				Intent setMetadataIntent = new Intent("android.intent.action.METADATA");
				activity.startActivity(setMetadataIntent);
			}
		});
		
		streamButton = (Button) findViewById(R.id.buttonStream);
		streamButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingButtonListener.onSettingButtonClicked(v);
			}
		});
		
		twitterButton = (Button) findViewById(R.id.buttonTwitter);
		// Hidden at setup; its handler stays attached and fires only if the button is made visible
		// again.
		twitterButton.setVisibility(View.GONE);
		twitterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.FOX_TWITTER");
				activity.startActivity(intent);
			}
		});

		
		subSettingButton = (Button) findViewById(R.id.buttonSubSetting);
		subSettingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each launching button logs its view id with the analytics tracker before
				// starting its activity.
				AnalyticsTracker.getInstance().logClick(v.getId());
				Intent intent = new Intent("android.intent.action.FOX_TVU_SETTINGS");
				activity.startActivity(intent);
			}
		});
		tvuAlertButton = (Button) findViewById(R.id.buttonTVUAlert);
		tvuAlertButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().logClick(v.getId());
				Intent intent = new Intent("android.intent.action.FOX_TVU_ALERT");
				activity.startActivity(intent);
			}
		});

		tvuCcButton = (Button) findViewById(R.id.buttonTVUCC);
		tvuCcButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().logClick(v.getId());
				Intent intent = new Intent("android.intent.action.FOX_MultiCallWebViewActivity");
				activity.startActivity(intent);
			}
		});
		
		colorFormatValueView = (TextView) findViewById(R.id.colorformat_value);
		updateColorFormatText();
		buildColorFormatList();
		colorFormatRow = (LinearLayout) findViewById(R.id.colorformat_LinearLayout);
		colorFormatRow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					Logger.debug("SettingView", "excute showColorFormatDialog");
					showColorFormatDialog();
				}
				return false;
			}
		});
		colorFormatDialogView = inflater.inflate(R.layout.colorformat_setting, null);
		colorFormatDialogBuilder = new Builder(context);
		colorFormatDialogBuilder.setView(colorFormatDialogView);
		colorFormatDialogBuilder.setTitle("Colorformat");
		colorFormatDialog = colorFormatDialogBuilder.create();
		
		mediaMindButton = (Button) findViewById(R.id.buttonMediaMind);
		SharedPreferences preferences = context.getSharedPreferences(
				"CONFIGURATION", 0);
		mediaMindEnabled = preferences.getBoolean("ENABLE_MEDIA_MIND", true);
		// GONE removes the button from layout entirely rather than leaving an empty gap.
		mediaMindButton.setVisibility(mediaMindEnabled ? View.VISIBLE : View.GONE);
		mediaMindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingButtonListener.onSettingButtonClicked(v);
			}
		});
		
		aboutButton = (Button) findViewById(R.id.buttonAbout);
		aboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().logClick(v.getId());
				// A new AboutView and dialog are built on every click, unlike the metadata dialog,
				// which is kept.
				AboutView aboutView = new AboutView(context, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				AlertDialog dialog = builder.setView(aboutView.getAboutView())
						.setTitle(context.getString(R.string.menu_about)).create();
				dialog.show();
			}
		});
		
		blankButton = (Button)findViewById(R.id.button_blank);
		blankButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: taps at 0, 300 and 700 ms give elapsed 300 and 400, so counts 1, 2, 3;
				// a tap at 1300 ms (elapsed 600) resets to 1. The first tap compares against
				// lastClickTime 0, so its large elapsed time also starts at 1.
				long currentTime = System.currentTimeMillis();				
				long elapsedTime = currentTime - lastClickTime;
				lastClickTime = currentTime;
				if (elapsedTime <= 500) {
					++clickCount;
				} else {
					clickCount = 1;
				}
				Logger.debug("TVUChatSettingView", "clickTimes:" + clickCount + ", elapsedTime:" + elapsedTime);
				
				// ten quick taps open the hidden configuration dialog
				if (clickCount == 10) {
					// Equality, not at least: an eleventh quick tap does not reopen it, and the
					// count must fall back to 1 after a pause before it can reach 10 again.
					getLayoutDialog().show();
				}
			}
		});
		
		// Options must load before updateSwitchStatusText and buildSwitchStatusList read them;
		// switchStatusValueView is declared further down the class but assigned here.
		switchStatusOptions = getResources().getStringArray(R.array.array_switch_status);
		switchStatusValueView = (TextView) findViewById(R.id.switch_status_value);
		updateSwitchStatusText();
		buildSwitchStatusList();
		switchStatusRow = (LinearLayout) findViewById(R.id.switch_status_LinearLayout);
		switchStatusRow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					Logger.debug("TVUChatSettingView", "excute showSwitchStatusDialog");
					showSwitchStatusDialog();
				}
				return false;
			}
		});
		
		switchStatusDialogView = inflater.inflate(R.layout.switch_status_setting, null);
		switchStatusDialogBuilder = new Builder(context);
		switchStatusDialogBuilder.setView(switchStatusDialogView);
		switchStatusDialogBuilder.setTitle(R.string.title_switch_status);
		switchStatusDialog = switchStatusDialogBuilder.create();
		
		// Mode defaults to 1, which modeName and populateModeGroup both treat as the second
		// option.
		selectedMode = appliedMode = configPrefs.getInt("MODE_VALUE", 1);
		modeValueView = (TextView) findViewById(R.id.mode_value);
		modeValueView.setText(modeName(selectedMode));
		buildModeList();
		modeRow = (LinearLayout) findViewById(R.id.mode_LinearLayout);
		modeRow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					showModeDialog();
				}
				return false;
			}
		});
		
		modeDialogView = inflater.inflate(R.layout.mode_setting, null);
		modeDialogBuilder = new Builder(context);
		modeDialogBuilder.setTitle("Enable IS+");
		modeDialogBuilder.setView(modeDialogView);
		modeDialog = modeDialogBuilder.create();
	}
	
	/**
	 * Maps stored index 0, 1 or 2 to the matching option name; any other index, negatives
	 * included, shows the third option, so framerateOptions must hold at least three entries.
	 */
	private String framerateName(int framerate) {
		if(framerate == 0) {
			return framerateOptions[0];
		} else if(framerate == 1) {
			return framerateOptions[1];
		} else if(framerate == 2) {
			return framerateOptions[2];
		} else {
			return framerateOptions[2];
		}
	}

	private TextView switchStatusValueView;
	
	/**
	 * Mode 1 names the second option; 0 or any other value names the first.
	 */
	private String modeName(int mode) {
		if(mode == 1) {
			return modeOptions[1];
		} else {
			return modeOptions[0];
		}
	}
		
	/**
	 * Must be set before the stream or media button is clicked, since both handlers call the
	 * listener without a null check.
	 */
	public void setOnSettingButtonListener(SettingButtonListener listener) {
		settingButtonListener = listener;
	}
	
	/**
	 * When the default preferences hold no device name, falls back to Android_ plus the last four
	 * characters of the engine's peer id; a peer id ending in 1A2B gives Android_1A2B. A peer id
	 * shorter than four characters makes substring throw.
	 */
	public static String deviceName(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		String peerid = TVUEngine.getInstance().native_get_peerID();
    	String default_device_name = "Android_" + peerid.substring(peerid.length()-4, peerid.length());
		String deviceName = preferences.getString(
				context.getString(R.string.str_key_devicename_pref),
				default_device_name);
		return deviceName;
	}
	
	/**
	 * Returns the stored ALERT_URL cut just after the first occurrence of the five-letter marker
	 * that contains() checks, so the following slash and page name are dropped; returns null when
	 * the value is empty or lacks the marker.
	 */
	public static String ccBaseUrl(SharedPreferences preferences) {
		String url;
		url = preferences.getString("ALERT_URL",
				"http://cc.example/tvucc/newAlertPage.jsp");
		if(!TextUtils.isEmpty(url) && url.contains("tvucc")) {
			int length = url.indexOf("tvucc") + 5;
			return url.substring(0, length);
		}
		return null;
	}
	/**
	 * Rebuilds the static list from a capability bitmask, appending names in a fixed order: bit
	 * 0x100, then 0x08, 0x04 and 0x10, each followed by a comma. For example, 0x0C gives the
	 * fourth then the third resolution name; other bits are ignored, and 0 leaves the list empty.
	 * The trailing comma adds no button because String.split drops trailing empty strings.
	 */
	public static void buildResolutionList(Context context, int resolution)
	{
		resolutionList = "";
		if ((resolution&0x100) != 0) {
			resolutionList += context.getResources().getString(R.string.sixth_resolution);
			resolutionList += ",";
		}
		if ((resolution&0x08) != 0) {
			resolutionList += context.getResources().getString(R.string.fourth_resolution);
			resolutionList += ",";
		}
		if ((resolution&0x04) != 0) {
			resolutionList += context.getResources().getString(R.string.thrid_resolution);
			resolutionList += ",";
		}
		if ((resolution&0x10) != 0) {
			resolutionList += context.getResources().getString(R.string.fifth_resolution);
			resolutionList += ",";
		}

		Logger.debug("TVUChatSettingView", "support resolution list:" + resolutionList);
		return;
	}
	
	/**
	 * Builds a flat JSON object whose keys contain dots rather than nesting; a JSONException is
	 * only printed, so the returned string may hold fewer fields.
	 */
	public static String buildDeviceInfoJson(Context context) {
		JSONObject jsonObj = new JSONObject();
		try {
			String peerId = getDevicePeerId();
			
			jsonObj.put("device.peerId", peerId);					
			jsonObj.put("device.name", deviceName(context));			
			jsonObj.put("device.version", "1.1.4.15");	
			jsonObj.put("device.type", "Android_T");
			               		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	/**
	 * Keeps the text after the first x, so 0x1A2B yields 1A2B; with no x, indexOf returns -1 and
	 * the whole id is kept.
	 */
	private static String getDevicePeerId() {
		String peerid=TVUEngine.getInstance().native_get_peerID();
		peerid = peerid.substring(peerid.indexOf("x")+1);
		return peerid;
	}
	
	/**
	 * Builds a fresh ConfigurationView and dialog on each call and stores both in fields, so
	 * saveConfiguration reads the form of the dialog opened last. The dialog is not cancelable:
	 * back presses and outside taps cannot close it, only its two buttons.
	 */
	private AlertDialog getLayoutDialog() {
        Builder builder = new Builder(context);
        configurationView = new ConfigurationView(context, null);

        configurationDialog = builder.setTitle(R.string.configuration).setView(configurationView)
                .setPositiveButton(R.string.apply_configuration, configDialogListener)
                .setNegativeButton(R.string.cancel_configuration, configDialogListener).create();
        configurationDialog.setCancelable(false);
        return configurationDialog;
    }
	
	/**
	 * Positive saves the form, and negative only closes it. Both end by dismissing only while the
	 * dialog is still showing, which avoids a second dismiss once the framework has closed it
	 * after the click. Any other button id returns without dismissing.
	 */
	private DialogInterface.OnClickListener configDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    saveConfiguration();
                    if (!configurationDialog.isShowing()) {
                    	return;
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                default:
                    return;
            }
            if (!configurationDialog.isShowing()) {
        		return;
        	}
        	configurationDialog.dismiss();
        }
    };

    /**
     * All thirteen fields must be non-empty; otherwise nothing is written and a toast asks for
     * them. Port texts go through Integer.valueOf, so a non-numeric port throws
     * NumberFormatException before commit and nothing is saved. On success the values and the
     * debug flag are committed synchronously and the restart notice is shown.
     */
    private void saveConfiguration() {
        Editor editor = configPrefs.edit();

        String mode = configurationView.getSelect_mode();
        String peerService_ip = configurationView.getTextById(R.id.text_peerservice_ip);
        String peerService_port = configurationView.getTextById(R.id.text_peerservice_port);
        String msgPipe_ip = configurationView.getTextById(R.id.text_msgpipe_ip);
        String msgPipe_port = configurationView.getTextById(R.id.text_msgpipe_port);
        String token_ip = configurationView.getTextById(R.id.text_token_ip);
        String token_port = configurationView.getTextById(R.id.text_token_port);
        String blob_ip=configurationView.getTextById(R.id.text_blob_ip);
        String blob_port=configurationView.getTextById(R.id.text_blob_port);
        String usersService_url = configurationView.getTextById(R.id.text_userservice);
        String tvume_Url = configurationView.getTextById(R.id.text_tvume);
        String tpds_Url = configurationView.getTextById(R.id.text_tpds);
        String tpc_Url = configurationView.getTextById(R.id.text_tpc);

        if (TextUtils.isEmpty(mode) || TextUtils.isEmpty(peerService_ip)
                || TextUtils.isEmpty(peerService_port)
                || TextUtils.isEmpty(msgPipe_ip) || TextUtils.isEmpty(msgPipe_port)
                || TextUtils.isEmpty(token_ip) || TextUtils.isEmpty(token_port)
                || TextUtils.isEmpty(blob_ip) || TextUtils.isEmpty(blob_port)
                || TextUtils.isEmpty(usersService_url) || TextUtils.isEmpty(tvume_Url)
                || TextUtils.isEmpty(tpds_Url) || TextUtils.isEmpty(tpc_Url)) {
            Toast.makeText(context, "Please fill in the blank item", Toast.LENGTH_SHORT).show();
        } else {
            editor.putString("MODE",mode);
            editor.putString("PEER_SERVICE_IP", peerService_ip);
            editor.putInt("PEER_SERVICE_PORT", Integer.valueOf(peerService_port));
            editor.putString("MSG_PIPE_IP", msgPipe_ip);
            editor.putInt("MSG_PIPE_PORT", Integer.valueOf(msgPipe_port));
            editor.putString("TOKEN_IP", token_ip);
            editor.putInt("TOKEN_PORT", Integer.valueOf(token_port));
            editor.putString("BLOB_IP", blob_ip);
            editor.putInt("BLOB_PORT", Integer.valueOf(blob_port));
            editor.putString("USER_SERVICE_URL", usersService_url);
            editor.putString("TVUME_URL", tvume_Url);
            editor.putString("TPDS_URL", tpds_Url);
            editor.putString("TPC_URL", tpc_Url);
            editor.putBoolean("CATCH_DEBUG", configurationView.isCatchDebug());
            editor.commit();
            restartDialog().show();
        }

    }
    
    /**
     * A notice showing the restart string, with an OK button that only closes it; built anew on
     * each call.
     */
    private AlertDialog restartDialog() {
        Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getContext().getString(R.string.str_prompt)).setMessage(
                getContext().getString(R.string.str_restart));
        builder.setPositiveButton(R.string.dialog_ok, null);
        return builder.create();
    }
	
	///
	/// populate switch status dialog
	///
	
	private void showSwitchStatusDialog() {
		// The container is looked up in the dialog view on each show, and the group is rebuilt
		// before show so that it reflects the stored value.
		switchStatusContainer = (LinearLayout) switchStatusDialogView.findViewById(R.id.switch_status_id);
		populateSwitchStatusGroup();
		switchStatusDialog.show();
	}
	
	private void populateSwitchStatusGroup() {
		// Clearing first keeps radio groups from piling up across repeated opens.
		switchStatusContainer.removeAllViewsInLayout();
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.clearCheck();
		// The listener is attached before buttons are added, so checking the preselected button
		// below fires it during population. With the dialog not yet showing, it just recommits the
		// stored code and skips the dismiss.
		group.setOnCheckedChangeListener(switchStatusListener);
		
		RadioGroup.LayoutParams params = 
				new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		switchStatusContainer.addView(group, params);
		
		// Empty only if the resource array has no entries; the dialog then shows an empty group.
		if(switchStatusList.length() == 0) {
			return;
		}
		
		// Also resets appliedSwitchStatus and selectedSwitchStatus to the stored code, so the
		// check during population normally causes no password change.
		String curSwitchStatus = get_current_switch_status();
		String[] switchStatusNames = switchStatusList.split(",");
		
		RadioButton firstButton = null;
		boolean selected = false;
		int index = 0;
		for(String switchStatusName: switchStatusNames) {
			RadioButton button = new RadioButton(context);
			if(index == 0) {
				firstButton = button;
			}
			
			button.setButtonDrawable(android.R.color.transparent);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
			// Button ids are list positions 0, 1, 2 and so on; the listener passes them back to
			// findViewById on the dialog view to recover the button.
			button.setId(index);
			button.setBackgroundResource(R.drawable.border_spinner_style);
			button.setPadding(40, 10, 15, 10);
			button.setText(switchStatusName);
			button.setTextColor(getResources().getColor(R.color.light_grey_2));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			group.addView(button, params);
			
			// The stored code's name selects its button; if none matches (an unknown code gives an
			// empty name), the first button is checked instead.
			if(curSwitchStatus.length() != 0 
					&& curSwitchStatus.equals(switchStatusName)) {
				button.setChecked(true);
				selected = true;
			}
			++index;
		}
		if (!selected && firstButton != null) {
			firstButton.setChecked(true);
		}
	}
	
	/**
	 * Maps the picked name to code 100 or 101 and commits it; a name matching neither leaves the
	 * editor empty, but commit still runs and the selected code is unchanged.
	 */
	private RadioGroup.OnCheckedChangeListener switchStatusListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int id = group.getCheckedRadioButtonId();
			RadioButton button = (RadioButton) switchStatusDialogView.findViewById(id);
			String curSwitchStatusName = button.getText().toString();
			Editor editor = getContext().getSharedPreferences("av_config_pre", 0).edit();
			String pass = "<SWITCH_PASSWORD_1>";
			if(curSwitchStatusName.equals(getResources().getString(R.string.first_switch_status))) {
				editor.putInt("switch_status", 100);
				pass = "<SWITCH_PASSWORD_1>";
				selectedSwitchStatus = 100;
				Logger.debug("TVUChatSettingView", "current switch status = " + selectedSwitchStatus);
			} else if(curSwitchStatusName.equals(getResources().getString(R.string.second_switch_status))) {
				editor.putInt("switch_status", 101);
				pass = "<SWITCH_PASSWORD_2>";
				selectedSwitchStatus = 101;
				Logger.debug("TVUChatSettingView", "current switch status = " + selectedSwitchStatus);
			} 			
			editor.commit();
			if (switchStatusDialog != null && switchStatusDialog.isShowing()) {
				switchStatusDialog.dismiss();
			}
			 // Only a change from the applied code updates the label and hands that code's
			 // password to the engine; re-picking the current status does neither.
			 if (appliedSwitchStatus != selectedSwitchStatus) {
				appliedSwitchStatus = selectedSwitchStatus;
				switchStatusValueView.setText(curSwitchStatusName);
				TVUEngine.getInstance().changePassword(pass);
			}
		}
	};
	
	/**
	 * The second option stores MODE_VALUE 1 with MODE_SWITCH UDP; every other name stores 0 with
	 * TCP. The restart notice appears only when the dialog is showing, so the check made during
	 * populateModeGroup commits silently, while a user pick shows it.
	 */
	private RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int id = group.getCheckedRadioButtonId();
			RadioButton button = (RadioButton) modeDialogView.findViewById(id);
			String modeName = button.getText().toString();
			Editor editor = configPrefs.edit();
			if (modeName.equals(modeOptions[1])) {
				editor.putInt("MODE_VALUE", 1);
				editor.putString("MODE_SWITCH", "UDP");
				selectedMode = 1;
			} else {
				editor.putInt("MODE_VALUE", 0);
				editor.putString("MODE_SWITCH", "TCP");
				selectedMode = 0;
			}
			editor.commit();
			
			if(modeDialog.isShowing()) {
				modeDialog.dismiss();
				restartDialog().show();
			}
			if (appliedMode != selectedMode) {
				appliedMode = selectedMode;
				modeValueView.setText(modeName);
			}
		}
	};
	
	/**
	 * Also resets the applied and selected switch codes to the stored one.
	 */
	private void updateSwitchStatusText() {
		String switchStatus = get_current_switch_status();
		switchStatusValueView.setText(switchStatus);
	}
		
	/**
	 * Joins names with a trailing comma each; an option name that itself contains a comma would be
	 * split into two buttons when the list is parsed.
	 */
	private void buildModeList() {
		modeList = "";
		for(String optionName: modeOptions) {
			modeList += optionName;
			modeList += ",";
		}
	}
	
	private void buildSwitchStatusList() {
		switchStatusList = "";
		for (String switchStatusName: switchStatusOptions) {
			switchStatusList += switchStatusName;
			switchStatusList += ",";
		}  
	}
	
	private void showModeDialog() {
		modeContainer = (LinearLayout) modeDialogView.findViewById(R.id.mode_id);
		populateModeGroup();
		modeDialog.show();
	}
	
	private void showResolutionDialog() {
		resolutionContainer = (LinearLayout) resolutionDialogView.findViewById(R.id.resolution_id);
		populateResolutionGroup();
		resolutionDialog.show();
	}
	/**
	 * Built on first use and kept, so later calls reshow the same dialog; OK starts the metadata
	 * activity and Cancel only closes it.
	 */
	private void showMetadataDialog() {
		if (metadataDialog == null) {
			metadataDialog = new Builder(context).setTitle(R.string.str_title_metadata)
					.setPositiveButton(R.string.dialog_ok, (dialog, which) -> activity.startActivity(new Intent("android.intent.action.METADATA")))
					.setNegativeButton(R.string.dialog_cancel, null).create();
		}
		metadataDialog.show();
	}
	private void showColorFormatDialog() {
		colorFormatContainer = (LinearLayout) colorFormatDialogView.findViewById(R.id.colorformat_id);
		populateColorFormatGroup();
		colorFormatDialog.show();
	}
	private void showFramerateDialog() {
		framerateContainer = (LinearLayout) framerateDialogView.findViewById(R.id.framerate_id);
		populateFramerateGroup();
		framerateDialog.show();
	}
	/**
	 * Preselects by position: the button whose index equals selectedMode is checked, so mode 1
	 * checks the second option; a mode outside the list's range falls back to the first button.
	 */
	private void populateModeGroup() {
		modeContainer.removeAllViews();
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.clearCheck();
		group.setOnCheckedChangeListener(modeListener);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		modeContainer.addView(group, params);
		
		if(TextUtils.isEmpty(modeList)) {
			return;
		}
		
		String modeOptionNames[] = modeList.split(",");
		boolean hasSelected = false;
		int index = 0;
		RadioButton firstRadioButton = null;
		for (String optionName : modeOptionNames) {
			RadioButton button = new RadioButton(context);
			if (index == 0) {
				firstRadioButton = button;
			}
			button.setButtonDrawable(android.R.color.transparent);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(
							R.drawable.btn_radio_holo_dark), null);
			button.setId(index);
			button.setBackgroundResource(R.drawable.border_spinner_style);
			button.setPadding(40, 10, 15, 10);
			button.setText(optionName);
			button.setTextColor(getResources().getColor(
					R.color.light_grey_2));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			group.addView(button, params);

			if (index == selectedMode) {
				button.setChecked(true);
				hasSelected = true;
			}
			++index;
		}
		if (!hasSelected && null != firstRadioButton) {
			firstRadioButton.setChecked(true);
		}
	}
	/**
	 * Matches buttons by the name that get_current_colorformat derives from the stored code; that
	 * call also resets appliedColorFormat and selectedColorFormat before the listener fires during
	 * population.
	 */
	public void populateColorFormatGroup() {
		colorFormatContainer.removeAllViewsInLayout();
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.clearCheck();
		group.setOnCheckedChangeListener(colorFormatListener);
		
		RadioGroup.LayoutParams params = 
				new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		colorFormatContainer.addView(group, params);
		
		// An empty list leaves the group without buttons, but the caller still shows the dialog.
		if(colorFormatList.length() == 0) {
			return;
		}
		
		String curColorFormat = get_current_colorformat();
		String[] colorNames = colorFormatList.split(",");

		RadioButton firstButton = null;
		boolean selected = false;
		int index = 0;
		for(String colorName: colorNames) {
			RadioButton button = new RadioButton(context);
			if(index == 0) {
				firstButton = button;
			}
			
			button.setButtonDrawable(android.R.color.transparent);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
			button.setId(index);
			button.setBackgroundResource(R.drawable.border_spinner_style);
			button.setPadding(40, 10, 15, 10);
			button.setText(colorName);
			button.setTextColor(getResources().getColor(R.color.light_grey_2));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			group.addView(button, params);
			
			Logger.debug("SettingView", "color_name = " + colorName);
			if(curColorFormat.length() != 0 && curColorFormat.equals(colorName)) {
				button.setChecked(true);
				selected = true;
			}
			++index;
		}
		if (!selected && firstButton != null) {
			firstButton.setChecked(true);
		}
	}
	
	/**
	 * Preselects by position against selectedFramerate, which is the stored index 0 to 2 rather
	 * than a name.
	 */
	public void populateFramerateGroup() {
		framerateContainer.removeAllViewsInLayout();
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.clearCheck();
		group.setOnCheckedChangeListener(framerateListener);
		
		RadioGroup.LayoutParams params = 
				new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		framerateContainer.addView(group, params);
		
		if(framerateList.length() == 0) {
			return;
		}
				
		String framerateNames[] = framerateList.split(",");
		
		boolean selected = false;
		int index = 0;
		
		RadioButton firstButton = null;
		for(String framerateName: framerateNames) {
			RadioButton button = new RadioButton(context);
			if(index == 0) {
				firstButton = button;
			}
			
			button.setButtonDrawable(android.R.color.transparent);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
			button.setId(index);
			button.setBackgroundResource(R.drawable.border_spinner_style);
			button.setPadding(40, 10, 15, 10);
			button.setText(framerateName);
			button.setTextColor(getResources().getColor(R.color.light_grey_2));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			group.addView(button, params);
			
			if(index == selectedFramerate) {
				button.setChecked(true);
				selected = true;
			}
			++index;
		}
		if (!selected && firstButton != null) {
			firstButton.setChecked(true);
		}

	}
	
	/**
	 * Reads the static resolution list, so buildResolutionList must have run first or the dialog
	 * is empty. Preselection matches the name of the stored index and falls back to the first
	 * button when that name is not in the list.
	 */
	public void populateResolutionGroup() {
		resolutionContainer.removeAllViewsInLayout();
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.VERTICAL);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.clearCheck();
		group.setOnCheckedChangeListener(resolutionListener);
		
		RadioGroup.LayoutParams params = 
				new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		resolutionContainer.addView(group, params);
		
		if(resolutionList.length() == 0) {
			return;
		}
		
		String curResolution = get_current_resolution();
		String[] resolutionNames = resolutionList.split(",");

		RadioButton firstButton = null;
		boolean selected = false;
		int index = 0;
		for(String resolutionName: resolutionNames) {
			RadioButton button = new RadioButton(context);
			if(index == 0) {
				firstButton = button;
			}
			
			button.setButtonDrawable(android.R.color.transparent);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
			button.setId(index);
			button.setBackgroundResource(R.drawable.border_spinner_style);
			button.setPadding(40, 10, 15, 10);
			button.setText(resolutionName);
			button.setTextColor(getResources().getColor(R.color.light_grey_2));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			group.addView(button, params);
			
			if(curResolution.length() != 0 && curResolution.equals(resolutionName)) {
				button.setChecked(true);
				selected = true;
			}
			++index;
		}
		if (!selected && null != firstButton) {
			firstButton.setChecked(true);;
		}
	}
	/**
	 * Maps the picked name back to its index 0 to 5 by comparing it with the six resolution
	 * strings, commits it, and dismisses the dialog unconditionally. That dismiss also runs during
	 * population before show, where a dialog that is not showing is left as it is.
	 */
	private RadioGroup.OnCheckedChangeListener resolutionListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int id = group.getCheckedRadioButtonId();
			RadioButton button = (RadioButton) resolutionDialogView.findViewById(id);
			String curResolutionName = button.getText().toString();
			Editor editor = getContext().getSharedPreferences("av_config_pre", 0).edit();
			if(curResolutionName.equals(getResources().getString(R.string.first_resolution))) {
				editor.putInt("resolution", 0);
				selectedResolution = 0;
			} else if(curResolutionName.equals(getResources().getString(R.string.second_resolution))) {
				editor.putInt("resolution", 1);
				selectedResolution = 1;
			} else if(curResolutionName.equals(getResources().getString(R.string.thrid_resolution))) {
				editor.putInt("resolution", 2);
				selectedResolution = 2;
			} else if(curResolutionName.equals(getResources().getString(R.string.fourth_resolution))) {
				editor.putInt("resolution", 3);
				selectedResolution = 3;
			} else if(curResolutionName.equals(getResources().getString(R.string.fifth_resolution))) {
				editor.putInt("resolution", 4);
				selectedResolution = 4;
			} else if(curResolutionName.equals(getResources().getString(R.string.sixth_resolution))) {
				editor.putInt("resolution", 5);
				selectedResolution = 5;
			}
			
			editor.commit();
			resolutionDialog.dismiss();
			if (appliedResolution != selectedResolution) {
				appliedResolution = selectedResolution;
				resolutionValueView.setText(curResolutionName);
			}
		}
	};
	/**
	 * Stores colorFormatFirst or colorFormatSecond; a name matching neither commits no change and
	 * leaves the selected code as it was.
	 */
	private RadioGroup.OnCheckedChangeListener colorFormatListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int id = group.getCheckedRadioButtonId();
			RadioButton button = (RadioButton) colorFormatDialogView.findViewById(id);
			String curColorFormatName = button.getText().toString();
			Editor editor = getContext().getSharedPreferences("av_config_pre", 0).edit();
			if(curColorFormatName.equals(getResources().getString(R.string.first_color))) {
				editor.putInt("colorformat", colorFormatFirst);
				selectedColorFormat = colorFormatFirst;
				Logger.debug("TVUChatSettingView", "curcolorid1 = " + selectedColorFormat);
			} else if(curColorFormatName.equals(getResources().getString(R.string.second_color))) {
				editor.putInt("colorformat", colorFormatSecond);
				selectedColorFormat = colorFormatSecond;
				Logger.debug("TVUChatSettingView", "curcolorid2 = " + selectedColorFormat);
			}
			
			editor.commit();
			colorFormatDialog.dismiss();
			if (appliedColorFormat != selectedColorFormat) {
				appliedColorFormat = selectedColorFormat;
				colorFormatValueView.setText(curColorFormatName);
			}
		}
	};
	/**
	 * Compares only against the first three options, storing index 0, 1 or 2; any further option
	 * in the array would store nothing.
	 */
	private RadioGroup.OnCheckedChangeListener framerateListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int id = group.getCheckedRadioButtonId();
			RadioButton button = (RadioButton) framerateDialogView.findViewById(id);
			String curFramerateName = button.getText().toString();
			Editor editor = getContext().getSharedPreferences("av_config_pre", 0).edit();
			if(curFramerateName.equals(framerateOptions[0])) {
				editor.putInt("framerate", 0);
				selectedFramerate = 0;
			} else if(curFramerateName.equals(framerateOptions[1])) {
				editor.putInt("framerate", 1);
				selectedFramerate = 1;
			} else if(curFramerateName.equals(framerateOptions[2])) {
				editor.putInt("framerate", 2);
				selectedFramerate = 2;
			}
			
			editor.commit();
			framerateDialog.dismiss();
			
			if (appliedFramerate != selectedFramerate) {
				appliedFramerate = selectedFramerate;
				framerateValueView.setText(curFramerateName);
			}

		}
	};
	public void buildColorFormatList() {
		colorFormatList = "";
		for(String optionName: colorFormatOptions) {
			colorFormatList += optionName;
			colorFormatList += ",";
		}
	}

	public void buildFramerateList() {
		framerateList = "";
		for(String optionName: framerateOptions) {
			framerateList += optionName;
			framerateList += ",";
		}
	}

	/**
	 * Maps the stored code to its display name, or to empty for unknown codes. It also resets
	 * appliedColorFormat and selectedColorFormat to the stored code, so calling it discards any
	 * unsaved difference between them.
	 */
	public String get_current_colorformat() {
		SharedPreferences siPref = this.getContext().getSharedPreferences("av_config_pre", 0);
		int id = siPref.getInt("colorformat", colorFormatFirst);
		
		String cur_colorformate = "";
		if(id == colorFormatFirst) {
			cur_colorformate = getResources().getString(R.string.first_color);
		} else if(id == colorFormatSecond) {
			cur_colorformate = getResources().getString(R.string.second_color);
		}
		appliedColorFormat = id;
		selectedColorFormat = id;
		return cur_colorformate;
	}
	
	/**
	 * Code 100 or 101 maps to its name and anything else to empty; also resets the applied and
	 * selected switch codes to the stored one.
	 */
	private String get_current_switch_status() {
		SharedPreferences srPref = this.getContext().getSharedPreferences("av_config_pre", 0);
		int id = srPref.getInt("switch_status", 100);
		
		String cur_switch_status = "";
		if(id == 100) {
			cur_switch_status = getResources().getString(R.string.first_switch_status);
		} else if(id == 101) {
			cur_switch_status = getResources().getString(R.string.second_switch_status);
		}
		appliedSwitchStatus = id;
		selectedSwitchStatus = id;		
		return cur_switch_status;
	}
	
	/**
	 * Uses defaultResolutionIndex (2) when nothing is stored; indexes 0 to 5 map to the six names
	 * and any other index to empty.
	 */
	public String get_current_resolution() {
		SharedPreferences siPref = this.getContext().getSharedPreferences("av_config_pre", 0);
		int id = siPref.getInt("resolution", defaultResolutionIndex);
		
		String cur_resolution = "";
		if(id == 0) {
			cur_resolution = getResources().getString(R.string.first_resolution);
		} else if(id == 1) {
			cur_resolution = getResources().getString(R.string.second_resolution);
		} else if( id == 2) {
			cur_resolution = getResources().getString(R.string.thrid_resolution);
		} else if( id == 3) {
			cur_resolution = getResources().getString(R.string.fourth_resolution);
		} else if( id == 4) {
			cur_resolution = getResources().getString(R.string.fifth_resolution);
		} else if( id == 5) {
			cur_resolution = getResources().getString(R.string.sixth_resolution);
		}
		
		appliedResolution = id;
		selectedResolution = id;
		
		return cur_resolution;
	}

	/**
	 * Refreshes the label from storage; the applied value is overwritten by the stored one as a
	 * side effect.
	 */
	public void updateColorFormatText() {
		String textColor = get_current_colorformat();
		colorFormatValueView.setText(textColor);
	}
	
	public void updateResolutionText() {
		String textResolution = get_current_resolution();
		resolutionValueView.setText(textResolution);
		
	}
	
	/**
	 * Applies the static configButtonVisible flag; the constructor does not read it, so a change
	 * to the flag shows only after this call.
	 */
	public void updateConfigButtonVisibility() {
		tvuCcButton.setVisibility(configButtonVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the static list as last built by buildResolutionList, or empty if it has not run.
	 */
	public static String getResolution_list() {
		return(resolutionList);
	}
		
	/**
	 * Implemented by the host to handle the stream and media buttons; the clicked view is passed,
	 * so the handler can tell the two apart by id.
	 */
	public interface SettingButtonListener {
		
		void onSettingButtonClicked(View v);
	}

}
