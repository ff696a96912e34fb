/*
 * Shows a two-screen dialog for choosing an R name and a stream target, then starts a push through
 * StreamManager. onCreate reads the saved configuration JSON from StreamManager's preferences and
 * sizes the window from the display metrics. It then inflates the main view with a
 * StreamViewHolder and the settings view with a StreamSettingViewHolder, and applies the window
 * size. Both holders share the outer fields: rName and rNameList (refreshed from ChatEngine's room
 * list and SelectRView), listAdapter, and the config that saveConfig writes to preferences and
 * keeps in memory. Picking a type F target swaps in the settings view, and its apply or cancel
 * button swaps the main view back; Go toggles live on the recorder activity and dismisses the
 * dialog.
 */
package com.gardario.android.foxshow.stream;

import app.chat.engine.ChatEngine;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.labo.kaji.relativepopupwindow.RelativePopupWindow;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.bottomPanel.BottomPanelMsg;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.model.ContentBean;
import com.gardario.android.foxshow.model.StreamConfigurationBean;
import com.gardario.android.foxshow.model.StreamingActionBean;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamDialog extends Dialog {

    /**
     * Owns the main screen: an expandable list fed by listAdapter, and a Go button whose
     * background shows whether isReadyToStart holds.
     */
    class StreamViewHolder {
        Button btnGo;
        ExpandableListView mExpandableListView;
        RelativeLayout mStreamLayout;

        /**
         * The gray background marks a dialog that is not ready; the readiness check also refreshes
         * rName and rNameList as a side effect.
         */
        private void updateGoButton() {
            if (!isReadyToStart()) {
                btnGo.setBackground(context.getResources().getDrawable(R.drawable.stream_button_shape_gray));
                return;
            }
            btnGo.setBackground(context.getResources().getDrawable(R.drawable.stream_button_shape));
        }

        StreamViewHolder(View view) {
            ButterKnife.bind(this, view);
            // setupListeners must run before updateGoButton, because it creates listAdapter and
            // isReadyToStart reads that adapter.
            setupListeners();
            updateGoButton();
        }

        public void onClick(View view) {
            if (view.getId() == R.id.go) {
                AnalyticsTracker.getInstance().logClick(Integer.valueOf(R.id.go));
                // Go needs a valid R name, a selected target and a non-empty current choice from
                // the adapter; any failure falls through to the not-selected error below.
                if (isReadyToStart() && !TextUtils.isEmpty(listAdapter.getCurrentChoice())) {
                    if (listAdapter.expired) {
                        StreamManager.getInstance().showError(context.getString(R.string.stream_expired_alert));
                        return;
                    } else if (!listAdapter.sharing) {
                        StreamingActionBean streamingActionBean = new StreamingActionBean();
                        // Re-parses the saved JSON so the push uses the latest saved settings.
                        // Title, description, privacy and stream type are copied only for type F;
                        // other types send just the name and the two peer IDs.
                        if (savedConfigJson != null) {
                            config = gson.fromJson(savedConfigJson, StreamConfigurationBean.class);
                            Logger.debug(tag, "start push configure " + config);
                            if (config.getType().equals("F")) {
                                streamingActionBean.setTitle(config.getTitle());
                                streamingActionBean.setDescription(config.getDescription());
                                streamingActionBean.setPrivacy(config.getPrivacy());
                                streamingActionBean.setStreamType(config.getStreamType());
                            }
                        }
                        streamingActionBean.setName(listAdapter.getSelectedName());
                        // The first two characters of both peer IDs are removed before they are
                        // sent; the R peer ID is looked up from the adapter's current choice.
                        streamingActionBean.setTid(TVUEngine.getInstance().native_get_peerID().substring(2));
                        streamingActionBean.setRid(TVUEngine.getInstance().native_get_R_peerID(listAdapter.getCurrentChoice()).substring(2));
                        // Live is toggled on the UI thread of whichever recorder activity onCreate
                        // stored, matching the TvuUtils.useNewRecorder flag.
                        if (TvuUtils.useNewRecorder) {
                            recorderActivity.runOnUiThread(() -> recorderActivity.toggleLiveStream());
                        } else {
                            oldRecorderActivity.runOnUiThread(() -> oldRecorderActivity.toggleLive());
                        }
                        StreamManager.getInstance().startPush(streamingActionBean, config.getType());
                        dismiss();
                        return;
                    } else {
                        StreamManager.getInstance().showError(context.getString(R.string.stream_sharing_alert));
                        return;
                    }
                }
                StreamManager.getInstance().showError(context.getString(R.string.stream_not_selected_alert));
            }
        }

        /**
         * Builds listAdapter from a fresh rNameList, the current config and rName, then wires up
         * child, expand and group clicks.
         */
        private void setupListeners() {
            refreshRName();
            listAdapter = new StreamListAdapter(rNameList, config, rName);
            mExpandableListView.setAdapter(listAdapter);
            mExpandableListView.setGroupIndicator(null);
            // A rejected target returns false after showing its error, without touching the
            // adapter's selection.
            mExpandableListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {
                Object item = listAdapter.getChild(groupPosition, childPosition);
                if (item == null) {
                    return false;
                }
                // group 0 lists the R names, the other groups list stream targets
                if (groupPosition != 0) {
                    ContentBean bean = (ContentBean) item;
                    if (bean.isExpired()) {
                        StreamManager.getInstance().showError(context.getString(R.string.stream_expired_alert));
                        return false;
                    } else if (bean.isSharing()) {
                        StreamManager.getInstance().showError(context.getString(R.string.stream_sharing_alert));
                        return false;
                    } else {
                        // Clears the adapter's expired and sharing flags before recording the new
                        // target; the picked bean passed both tests above, so Go will not reject
                        // it on those grounds.
                        listAdapter.sharing = false;
                        listAdapter.expired = false;
                        expandableListView.collapseGroup(groupPosition);
                        listAdapter.update(bean.getName(), bean.getType(), "N/A", null);
                        updateGoButton();
                        streamType = bean.getType();
                        streamName = bean.getName();

                        // Non-F targets save only the name and stream type, leaving the other
                        // fields null. F targets save the defaults (timeline, EVERYONE, REGULAR)
                        // and open the settings screen with the form reset to match them.
                        if (!streamType.equals("F")) {
                            saveConfig(null, streamName, null, null, null, null, streamType);
                        } else {
                            saveConfig("", streamName, "", "timeline", "EVERYONE", "REGULAR", "F");
                            settingHolder.setDefaults();
                            settingHolder.resetForm();
                            setContentView(settingView);
                        }
                        return true;
                    }
                } else {
                    // The chosen R name is pushed to SelectRView and, with the new recorder, to
                    // its slider controller, so the next refreshRName keeps it as long as it is
                    // still in the room list.
                    rName = (String) item;
                    SelectRView.setCurrentR(rName);
                    if (TvuUtils.useNewRecorder) {
                        recorderActivity.getSliderController().setSelectRName(rName);
                    }
                    listAdapter.update(null, null, rName, null);
                    updateGoButton();
                    expandableListView.collapseGroup(groupPosition);
                    return true;
                }
            });
            mExpandableListView.setOnGroupExpandListener(groupPosition -> {
                // Collapses every other group, so at most one group is open at a time.
                int groupCount = mExpandableListView.getExpandableListAdapter().getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    if (i != groupPosition) {
                        mExpandableListView.collapseGroup(i);
                    }
                }
            });
            mExpandableListView.setOnGroupClickListener((expandableListView, view, groupPosition, id) -> {
                // Before a group opens, the room list and current R are read again so the adapter
                // shows fresh names; returning false lets the list expand or collapse the group
                // itself.
                if (!expandableListView.isGroupExpanded(groupPosition)) {
                    refreshRName();
                    listAdapter.update(null, null, rName, rNameList);
                    updateGoButton();
                }
                return false;
            });
        }

        /**
         * Ready means rName is in the current room list (not N/A) and the adapter has a selected
         * name. For example, a selected target whose R has left ChatEngine's room list gives
         * false.
         */
        private boolean isReadyToStart() {
            refreshRName();
            Logger.debug(tag, "rName = " + rName);
            String name = listAdapter.getSelectedName();
            Logger.debug(tag, "name = " + name);
            if (!rName.equals("N/A")) {
                return name != null;
            }
            return false;
        }
    }

    /**
     * Drives the settings screen: three radio groups mirrored into postTarget, privacyValue and
     * typeValue, two text fields, and two popups.
     */
    class StreamSettingViewHolder implements RadioGroup.OnCheckedChangeListener {
        private RelativePopupWindow postToPopup;
        private RelativePopupWindow typeRulePopup;
        private ListView postToList;
        private ArrayAdapter<String> postToAdapter;
        private String postTarget;
        private String privacyValue;
        private String typeValue;
        private String[] postToOptions = {"TVUME", "TVUCC", "TVUTEST"};
        EditText mDescription;
        RadioGroup mPostTo;
        RadioGroup mPrivacy;
        ScrollView mScrollView;
        RadioGroup mType;
        EditText mVideoTitle;

        StreamSettingViewHolder(View view) {
            ButterKnife.bind(this, view);
            setupPopups();
            // setDefaults must come before resetForm, which calls equals on postTarget,
            // privacyValue and typeValue and would fail on their initial nulls. The listeners are
            // attached afterwards, so this first reset does not run onCheckedChanged.
            setDefaults();
            resetForm();
            mPostTo.setOnCheckedChangeListener(this);
            mPrivacy.setOnCheckedChangeListener(this);
            mType.setOnCheckedChangeListener(this);
        }

        private void setupPopups() {
            View inflate = LayoutInflater.from(context).inflate(R.layout.stream_post_to_list, null);
            // The popup width is densityDpi/6 taken as dp, so initWindowSize must already have set
            // densityDpi; at 480 dpi this is 80 dp before conversion to pixels.
            postToPopup = new RelativePopupWindow(inflate, dpToPx(context, densityDpi / 6), -2);
            postToList = (ListView) inflate.findViewById(R.id.post_to_list);
            postToAdapter = new ArrayAdapter<>(context, R.layout.stream_post_list_item, postToOptions);
            postToList.setAdapter(postToAdapter);
            // Picking an entry shows it as a toast and closes the popup; postTarget comes from the
            // radio group, not from this list.
            postToList.setOnItemClickListener((adapterView, view, position, rowId) -> {
                Toast.makeText(context, (CharSequence) postToAdapter.getItem(position),
                        Toast.LENGTH_SHORT).show();
                postToPopup.dismiss();
            });
            postToPopup.setOutsideTouchable(true);
            typeRulePopup = new RelativePopupWindow(LayoutInflater.from(context).inflate(R.layout.stream_type_rule, null), -2, -2);
            typeRulePopup.setOutsideTouchable(true);
        }

        /**
         * Clears both text fields and checks radio buttons that mirror the three values: any
         * postTarget other than timeline checks page, and AMBIENT checks Continuous while any
         * other type checks Regular.
         */
        public void resetForm() {
            mScrollView.scrollTo(0, 0);
            mVideoTitle.setText("");
            mDescription.setText("");
            int i;
            if (!postTarget.equals("timeline")) {
                mPostTo.check(R.id.page);
            } else {
                mPostTo.check(R.id.timeline);
            }
            String type = privacyValue;
            char privacyIndex = 65535;
            // Each hash test is confirmed with equals, so only ALL_FRIENDS, SELF and EVERYONE give
            // index 0, 1 and 2. Any other value keeps 65535 and, through the branch below, checks
            // share_public.
            int hashCode = type.hashCode();
            if (hashCode != -339318601) {
                if (hashCode != 2541388) {
                    if (hashCode == 1064604011 && type.equals("EVERYONE")) {
                        privacyIndex = 2;
                    }
                } else if (type.equals("SELF")) {
                    privacyIndex = 1;
                }
            } else if (type.equals("ALL_FRIENDS")) {
                privacyIndex = 0;
            }
            if (privacyIndex != 0) {
                i = privacyIndex != 1 ? R.id.share_public : R.id.share_self;
            } else {
                i = R.id.share_friends;
            }
            mPrivacy.check(i);
            if (typeValue.equals("AMBIENT")) {
                mType.check(R.id.Continuous);
            } else {
                mType.check(R.id.Regular);
            }
        }

        public void setDefaults() {
            postTarget = "timeline";
            privacyValue = "EVERYONE";
            typeValue = "REGULAR";
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            String privacy;
            // value starts as page, so post_to maps timeline to timeline and every other button to
            // page. For type, Regular gives REGULAR and any other id gives AMBIENT.
            String value = "page";
            switch (radioGroup.getId()) {
                case R.id.post_to:
                    if (i == R.id.timeline) {
                        value = "timeline";
                    }
                    postTarget = value;
                    return;
                case R.id.privacy:
                    switch (i) {
                        case R.id.share_friends:
                            privacy = "ALL_FRIENDS";
                            break;
                        case R.id.share_public:
                            privacy = "EVERYONE";
                            break;
                        case R.id.share_self:
                            privacy = "SELF";
                            break;
                        // An unrecognized privacy id, as when the group is cleared, leaves
                        // privacyValue unchanged.
                        default:
                            return;
                    }
                    privacyValue = privacy;
                    return;
                case R.id.type:
                    if (i == R.id.Regular) {
                        value = "REGULAR";
                    } else {
                        value = "AMBIENT";
                    }
                    typeValue = value;
                    return;
                default:
                    return;
            }
        }

        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_setting_apply:
                    // Saves the form as an F configuration under the current streamName, using the
                    // mirrored radio values rather than reading the groups again.
                    saveConfig(mVideoTitle.getText().toString(), streamName, mDescription.getText().toString(), postTarget, privacyValue, typeValue, "F");
                    // fall through: reset the form and go back to the main view
                case R.id.btn_setting_cancel:
                    // Apply and cancel both reset the fields to the defaults, so the form reopens
                    // showing defaults rather than the last applied values.
                    setDefaults();
                    resetForm();
                    setContentView(mainView);
                    return;
                case R.id.page:
                    // Returns early when the list popup is already open, so it is not shown twice
                    // over the same anchor.
                    if (postToPopup.isShowing()) {
                        return;
                    }
                    postToPopup.showOnAnchor(view, 1, 2);
                    return;
                case R.id.type_rule:
                    typeRulePopup.showOnAnchor(view, 1, 2);
                    return;
                default:
                    return;
            }
        }
    }

    private View mainView;
    private View settingView;
    private SharedPreferences prefs;
    private Gson gson;
    private Context context;
    private String tag = "TVUStreamDialog";
    private StreamViewHolder streamHolder;
    private StreamSettingViewHolder settingHolder;
    private RecorderActivity recorderActivity;
    private OldRecorderActivity oldRecorderActivity;
    /**
     * The last configuration JSON; while it is null, config stays a freshly constructed bean.
     */
    private String savedConfigJson;
    private String streamName = null;
    /**
     * The current R name, or N/A when SelectRView's choice is not in the room list; each
     * refreshRName call rewrites it.
     */
    private String rName = null;
    private String streamType = null;
    private StreamConfigurationBean config = new StreamConfigurationBean();
    private List<String> rNameList;
    private StreamListAdapter listAdapter;
    private int layoutRes;
    private int windowHeight;
    private int windowWidth;
    /**
     * Only set in portrait; in landscape it stays 0.
     */
    private int windowYOffset;
    private int densityDpi;

    /**
     * Converts dp to pixels with the display's metrics, and the int cast drops any fraction.
     */
    private int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Serializes the seven values as pretty-printed JSON. type is the target's type (F or
     * another), and mType is the stream type, such as REGULAR or AMBIENT.
     */
    private String buildConfigJson(String videoTitle, String name, String description, String postTo, String privacy, String mType, String type) {
        Gson mGson = new GsonBuilder().setPrettyPrinting().create();
        StreamConfigurationBean conf = new StreamConfigurationBean();
        conf.setPost(postTo);
        conf.setTitle(videoTitle);
        conf.setName(name);
        conf.setDescription(description);
        conf.setPrivacy(privacy);
        conf.setStreamType(mType);
        conf.setType(type);
        return mGson.toJson(conf);
    }

    /**
     * Splits the comma-separated room list; null or empty input gives an empty list. For example,
     * "a,b," gives [a, b] because split drops trailing empty strings, while "a,,b" keeps an empty
     * middle entry. A non-empty result is fixed-size.
     */
    private List<String> splitRNames(String roomList) {
        List<String> roomNames = new ArrayList<>();
        if (!TextUtils.isEmpty(roomList)) {
            return Arrays.asList(roomList.split(","));
        }
        return roomNames;
    }

    private void refreshRName() {
        // contains is a plain equality check, so a current R that is null, or that is missing from
        // the list, becomes N/A.
        rNameList = splitRNames(ChatEngine.getRoomList());
        rName = SelectRView.getCurrentR();
        if (!rNameList.contains(rName)) {
            rName = "N/A";
        }
    }

    private void initWindowSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // In landscape, the height is 4/5 of the recorder's portrait preview mask height minus its
        // width, and the width is 4/5 of the screen; a gap of 500 with a 1920 screen width gives
        // 400 by 1536.
        if (TvuUtils.isLandscape) {
            int windowGap;
            if (TvuUtils.useNewRecorder) {
                windowGap = RecorderActivity.portraitPreviewMaskHeight - RecorderActivity.portraitPreviewMaskWidth;
            } else {
                windowGap = OldRecorderActivity.portraitPreviewMaskHeight - OldRecorderActivity.portraitPreviewMaskWidth;
            }
            windowHeight = windowGap * 4 / 5;
            windowWidth = metrics.widthPixels * 4 / 5;
        } else {
            // In portrait, a height of 1920 gives a y offset of -96 and a window height of 1152,
            // and the width is half the screen (1080 gives 540).
            int heightPixels = metrics.heightPixels;
            windowYOffset = (int) (((double) heightPixels) * -0.05);
            windowHeight = (heightPixels * 3) / 5;
            windowWidth = metrics.widthPixels / 2;
        }
        densityDpi = metrics.densityDpi;
        Logger.debug(tag, "dp = " + densityDpi);
        // Also restores config and streamName from the saved JSON, so the adapter built later
        // starts from the last saved target.
        if (savedConfigJson != null) {
            config = gson.fromJson(savedConfigJson, StreamConfigurationBean.class);
            Logger.debug(tag, "last configure " + config);
            streamName = config.getName();
        }
    }

    /**
     * Chains to the private constructors with the stream_view layout and the streamDialog style;
     * nothing is inflated until onCreate.
     */
    public StreamDialog(Context context) {
        this(context, R.layout.stream_view);
    }

    private StreamDialog(Context context, int layoutRes) {
        this(context, R.style.streamDialog, layoutRes);
    }

    private StreamDialog(Context context, int theme, int layoutRes) {
        super(context, theme);
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * Inflates both screens up front and shows the main one; the settings view is swapped in later
     * through setContentView.
     */
    private void inflateViews() {
        mainView = LayoutInflater.from(context).inflate(layoutRes, null);
        streamHolder = new StreamViewHolder(mainView);
        setContentView(mainView);
        ButterKnife.bind(streamHolder, mainView);
        settingView = LayoutInflater.from(context).inflate(R.layout.stream_output_setting, null);
        settingHolder = new StreamSettingViewHolder(settingView);
        ButterKnife.bind(settingHolder, settingView);
    }

    /**
     * apply writes the JSON asynchronously, but savedConfigJson and config are updated in memory
     * at once, so a Go tap right afterwards sees the new values.
     */
    private void saveConfig(String videoTitle, String name, String description, String postTo, String privacy, String sType, String type) {
        SharedPreferences.Editor editor = prefs.edit();
        String json = buildConfigJson(videoTitle, name, description, postTo, privacy, sType, type);
        Logger.debug(tag, "saveStreamConfig data " + json);
        editor.putString("STREAM_CONFIGURATION", json);
        editor.apply();
        savedConfigJson = json;
        config = gson.fromJson(savedConfigJson, StreamConfigurationBean.class);
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Uses the sizes from initWindowSize, so it must run after that method and after the
        // window exists.
        attrs.y = windowYOffset;
        attrs.height = windowHeight;
        attrs.width = windowWidth;
        window.setAttributes(attrs);
        window.getDecorView().setSystemUiVisibility(3846);
    }

    public void updateAdapter(String name, String type, String rName, List<String> rNames) {
        Logger.debug(tag, "dialog refresh");
        // Calls made before onCreate has built listAdapter are dropped.
        if (listAdapter != null) {
            listAdapter.update(name, type, rName, rNames);
        }
    }

    @Override
    public void dismiss() {
        // After closing, asks the bottom panel through the event bus, when one exists, to show its
        // top info again; show does the reverse.
        super.dismiss();
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(BottomPanelMsg.SHOW_TOP_DJI_INFO);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be a RecorderActivity or an OldRecorderActivity, matching
        // TvuUtils.useNewRecorder, or the cast throws.
        if (TvuUtils.useNewRecorder) {
            recorderActivity = (RecorderActivity) context;
        } else {
            oldRecorderActivity = (OldRecorderActivity) context;
        }
        prefs = StreamManager.getInstance().getStreamConfigPrefs();
        // Order matters: prefs, savedConfigJson and gson feed initWindowSize, whose densityDpi and
        // config are then used while inflating the views, and the window sizes are applied last.
        savedConfigJson = prefs.getString("STREAM_CONFIGURATION", null);
        gson = new Gson();
        initWindowSize();
        inflateViews();
        applyWindowLayout();
    }

    @Override
    public void show() {
        super.show();
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(BottomPanelMsg.HIDE_TOP_DJI_INFO);
        }
    }
}
