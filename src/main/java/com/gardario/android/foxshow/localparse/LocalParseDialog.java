/*
 * Manages a six-slot grid of video sources in a dialog, where most slots hold local video files
 * and the last slot stands for an external camera. Tapping an empty slot opens the system document
 * picker. The picked result returns through handlePickedIntent and is inspected on a worker
 * thread, first by the engine's getFileInfo and then by MediaStore queries, before addSourceItem
 * stores it in the slot remembered in pendingPosition. Tapping a filled slot starts a parse thread
 * for its path, and long presses toggle an adapter-level selection. The slot list is saved as JSON
 * in shared preferences after changes, and notices go out on the shared EventBus. onCreate must
 * run before any click or selection method, because it creates prefs and the adapter.
 */
package com.gardario.android.foxshow.localparse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonSyntaxException;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.AppIntroActivity;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.GlobalFlags;
import com.gardario.android.foxshow.NamedThreadFactory;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.bottomPanel.BottomPanelMsg;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.model.ParseFileInfoBean;
import com.gardario.android.foxshow.model.SourceItem;
import com.gardario.android.foxshow.model.SourceItemBean;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.settings.FileUploader;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.FeatureNotice;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalParseDialog extends BaseDialog {
    /**
     * These view fields are not assigned in this class. onCreate dereferences mMultiSourceList, so
     * it must be set before the dialog is created, while updatePipState checks the PIP views for
     * null.
     */
    RecyclerView mMultiSourceList;
    AppCompatImageView mPipView;
    TextView mPipText;
    AppCompatImageView img_switch_camera;
    TextView str_switch_camera_title;
    Group mGroup;

    private Activity activity;
    /**
     * Detail dialog built with the same theme, shown only when the selected, still-parsing slot is
     * tapped in debug mode.
     */
    private FileDetailDialog detailDialog;
    /**
     * Slot currently flagged as the active source. selectItem, restoreSelection and deselectItem
     * keep it in step with the items' selected flags.
     */
    private SourceItem selectedItem;
    /**
     * After loadItems this holds six slots: index 5 is the external camera entry with id -1, id 0
     * means the click handler treats the slot as empty, and other ids are MediaStore row ids set
     * by fillItemDetails.
     */
    private List<SourceItem> sourceItems = new ArrayList<>();
    /**
     * Slot index recorded when the picker is opened, so the asynchronous pick result replaces that
     * slot.
     */
    private int pendingPosition = -1;
    private LocalFileListAdapter adapter;
    /**
     * Static path of the file last tapped for parsing. It is set before the existence check, so it
     * can name a file that turned out to be missing.
     */
    public static String currentPath = "";
    private Thread parseThread;
    private android.content.SharedPreferences prefs;
    /**
     * Item whose parse thread was last started successfully. It is exposed through getCurrentItem.
     */
    private SourceItem currentItem;
    /**
     * Set for one second after a parse thread starts, so rapid repeat taps are dropped.
     */
    private boolean clickLocked = false;

    public LocalParseDialog(@NonNull Activity mainActivity, int themeResId) {
        super(mainActivity, themeResId);
        this.activity = mainActivity;
        detailDialog = new FileDetailDialog(activity, themeResId);
    }

    @Override
    int getLayoutId() {
        return R.layout.multi_source_dialog;
    }

    /**
     * Tap handler, which runs its guards in order: disabled, invalid position, click lock, crop
     * mode, and then an active long-press selection.
     */
    private ItemActionListener itemClickListener = new ItemActionListener() {
        @Override
        public void onItemClick(View v, int position) {
            if (!clickable) {
                Logger.error("LocalParseDialog", "onItemClick: not clickable.");
                return;
            }

            if (position == -1) {
                Logger.error("LocalParseDialog", "onItemClick: position = -1.");
                return;
            }

            if (clickLocked) {
                Logger.error("LocalParseDialog", "onItemClick: click too quickly.");
                return;
            }

            // In crop mode no source can be switched, so the tap only posts a not-supported
            // notice.
            if (SettingPanelView.cropModeEnabled) {
                if (EventBusHolder.getInstance().getEventBus() != null) {
                    LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.str_not_support_external_device_tip));
                    EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
                }
                return;
            }

            // While the adapter has a long-press selection, a tap never acts. A tap on another
            // slot clears that selection, and a tap on the selected slot does nothing.
            int selectedPos = adapter.getSelectedPosition();
            if (selectedPos != -1) {
                if (position != selectedPos) {
                    adapter.setSelectedPosition(-1);
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            SourceItem item = sourceItems.get(position);
            int id = item.getId();
            // Slot id picks the action: 0 is an empty slot to fill, -1 is the external camera, and
            // any other id is a stored local file.
            switch (id) {
                case 0: {
                    // The picker opens only when there is no live stream, no recording and no
                    // voice call. Otherwise the user is told which of these blocks it.
                    if (TvuUtils.liveState != 1 && TvuUtils.recordState != 1 && !VoiceCallManager.peerCallActive) {
                        // Stored before the picker opens, because addSourceItem later replaces
                        // exactly this index.
                        pendingPosition = position;
                        openDocumentPicker();
                    } else {
                        showLivingWarning();
                    }
                }
                break;
                case -1:
                    // An external device counts when the DJI product is ready or a UVC camera is
                    // connected. The OSMO MOBILE 2 model is excluded and falls through to the
                    // guide branch.
                    boolean externalDeviceAvailable = DjiStatusManager.getInstance().isProductReady() || UvcCameraManager.getInstance().isConnected();
                    boolean isOsmoMobile2 = "OSMO MOBILE 2".equals(DjiStatusManager.getInstance().getProductModelName());
                    if (externalDeviceAvailable && (!isOsmoMobile2)) {
                        // Running parse threads are stopped and reset before switching. Without
                        // running threads and without useCameraSource there is nothing to switch from, so
                        // the tap is dropped without selecting.
                        if (LocalParseUtil.getInstance().hasThreads()) {
                            GlobalFlags.NestedFlags.externalSourceRequested = true;
                            LocalParseManager.getInstance().getCurrentStruct().stopImmediately = true;
                            LocalParseUtil.getInstance().reset();
                        } else if (TvuUtils.useCameraSource) {
                            GlobalFlags.NestedFlags.externalSourceRequested = true;
                            if (EventBusHolder.getInstance().getEventBus() != null) {
                                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAl_PARSE_CHANGE_TO_EXTERNAL_CAMERA);
                            }
                        } else {
                            return;
                        }

                        // Set to true only for a UVC camera. When only the DJI product is ready,
                        // this flag becomes false.
                        TvuUtils.uvcSourceActive = UvcCameraManager.getInstance().isConnected();
                        selectItem(item);
                    } else {
                        // With no usable external device, the intro/guide activity opens with an
                        // extra naming this dialog, unless a live, recording or call state blocks
                        // it.
                        if (TvuUtils.liveState != 1 && TvuUtils.recordState != 1 && !VoiceCallManager.peerCallActive) {
                            AnalyticsTracker.getInstance().logClick("ExtSourceUserGuide");
                            Intent intent = new Intent(activity, AppIntroActivity.class);
                            intent.putExtra("start_activity_name_key", LocalParseDialog.class.getSimpleName());
                            activity.startActivity(intent);
                        } else {
                            showLivingWarning();
                        }
                    }
                    break;
                default:
                    // Tapping the slot that is already selected and still parsing does not restart
                    // it. It shows details when debugMode is set, otherwise an "is parsing" notice.
                    if (selectedItem != null && selectedItem.getId() == id && LocalParseUtil.getInstance().hasThreads()) {
                        if (TvuUtils.debugMode) {
                            detailDialog.show();
                            detailDialog.updateViews();
                        } else {
                            if (EventBusHolder.getInstance().getEventBus() != null) {
                                LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.local_file_parse_str_is_parsing));
                                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
                            }
                        }
                        return;
                    }
                    // A slot whose file has been deleted is reset and persisted, so it does not
                    // keep failing on later taps.
                    currentPath = item.getPath();
                    if (!TvuUtils.fileExists(currentPath)) {
                        if (EventBusHolder.getInstance().getEventBus() != null) {
                            LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.local_file_parse_str_file_not_exist));
                            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
                        }
                        clearItemAt(position);
                        return;
                    }
                    if (EventBusHolder.getInstance().getEventBus() != null) {
                        // The source button is disabled before the thread is created, including
                        // when creation then fails.
                        EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAl_PARSE_DISABLE_SOURCE_BUTTON);
                    }
                    Logger.debug("LocalParseDialog", "onItemClick: " + sourceItems.get(position).toString());
                    // A null thread is reported as a full thread queue and nothing else changes.
                    parseThread = LocalParseUtil.getInstance().newParseThread(currentPath);
                    if (parseThread != null) {

                        clickLocked = true;
                        // The no-argument Handler binds to the calling thread's looper, so the
                        // unlock runs on the same thread as the tap.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                clickLocked = false;
                            }
                        }, 1000);

                        // Only currentItem is updated here. selectedItem and the selected flags
                        // are not changed on this path.
                        parseThread.start();

                        currentItem = item;

                        // A local file becomes the source, so the UVC flag is cleared.
                        TvuUtils.uvcSourceActive = false;

                        AnalyticsTracker.getInstance().logClick("ExtSourceSwitchToLocalFile");
                    } else {
                        Logger.error("LocalParseDialog", "onItemClick: thread queue is full");
                        LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg("Thread queue is full !");
                        if (EventBusHolder.getInstance().getEventBus() != null) {
                            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
                        }
                    }
            }
        }

        // Resets the slot at position through the adapter, drops the long-press selection and
        // persists the list.
        @Override
        public void onItemLongClick(View v, int position) {
            adapter.refreshItem(position);
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
            saveItems();
        }
    };

    /**
     * Resets one slot and persists it, but does not clear the adapter selection, unlike
     * onItemLongClick.
     */
    private void clearItemAt(int position) {
        adapter.refreshItem(position);
        saveItems();
    }

    /**
     * Turns a picked document Uri into a SourceItem off the UI thread. Every failure path ends
     * without filling a slot.
     */
    private void generateItemFromUri(final Uri uri) {
        if (uri == null) {
            // Passing null to addSourceItem leaves every slot unchanged.
            addSourceItem(null);
            return;
        }

        NamedThreadFactory.Builder builder = new NamedThreadFactory.Builder();
        builder.setNamePattern("parse_file_info");
        // The engine call and MediaStore queries block, so they run on a named worker thread.
        // addSourceItem later posts only the adapter refresh to the UI thread.
        final Thread parseInfoThread = builder.build()
                .newThread(new Runnable() {
                    public void run() {
                        SourceItem item = new SourceItem();
                        String path = FileUploader.getPathFromUri(context, uri);
                        Logger.error("LocalParseDialog", "generateItem: " + path);
                        // The engine returns JSON that is read as ParseFileInfoBean. A code of 0
                        // means the file is accepted, and any other code is explained by
                        // showParseError.
                        String retString = TVUEngine.getInstance().getFileInfo(path);
                        Logger.error("LocalParseDialog", "generateItem: " + retString);
                        try {
                            ParseFileInfoBean bean = gson.fromJson(retString, ParseFileInfoBean.class);
                            if (bean == null) {
                                Logger.error("LocalParseDialog", "onError: receive wrong msg!");
                                addSourceItem(null);
                                return;
                            } else if (bean.getCode() != 0) {
                                showParseError(bean);
                                addSourceItem(null);
                                return;
                            } else {
                                item.setFileInfoBean(bean);
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }

                        // fillItemDetails returns null for unsupported files, and addSourceItem
                        // then adds nothing.
                        item = fillItemDetails(uri, item, path);

                        addSourceItem(item);
                    }
                });
        parseInfoThread.start();
    }

    /**
     * Fills the item from MediaStore. A query failure, or an id still 0 after the query (no
     * matching row), is reported as an unsupported type and gives null, so nothing is added.
     */
    private SourceItem fillItemDetails(Uri uri, SourceItem item, String path) {
        android.database.Cursor kindCursor = null;
        android.database.Cursor cursor = null;
        // Projection for the thumbnail lookup, which uses the DATA column as the thumbnail path.
        String[] proje = {MediaStore.Video.Media.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        try {
            // Document ids have the form type:id. A document id without a colon makes split[1]
            // throw, which the catch below turns into an unsupported file.
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String selection;
            String[] selectionArgs;
            String id = split[1];
            // External-storage documents are matched by file path in DATA. Other documents are
            // matched by the numeric part of the document id against _ID.
            if (FileUploader.isExternalStorageDocument(uri)) {
                selection = MediaStore.Video.Media.DATA + "=?";
                selectionArgs = new String[]{path};
            } else {
                selection = MediaStore.Video.Media._ID + "=?";
                selectionArgs = new String[]{id};
            }

            Logger.error("LocalParseDialog", "generateItem: " + Arrays.toString(split));
            // The null projection returns all columns, which the TITLE, SIZE, RESOLUTION and other
            // reads below rely on.
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int thumbId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                // The MediaStore row id becomes the slot id. Being non-zero is what later routes
                // taps on this slot to the local-file branch.
                item.setId(thumbId);
                // A video with no thumbnail row leaves thumbPath unset, and the item is still
                // kept.
                kindCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, proje, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + thumbId, null, null);
                if (kindCursor.moveToFirst()) {
                    String thumbPath = kindCursor.getString(kindCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    item.setThumbPath(thumbPath);
                }
                item.setPath(path);
                item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                item.setCreatedTime(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)));
                item.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                item.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
                // The duration is read as an int and widened. When it is 0, the retriever reads it
                // from the file, and a missing metadata value makes parseLong throw, which marks
                // the file unsupported.
                long duration = (long) cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                if (0 == duration) {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(path);
                    duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    metaRetriever.release();
                }
                item.setDuration(duration);
                item.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                item.setResolution(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RESOLUTION)));
                item.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DESCRIPTION)));
                item.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LATITUDE)));
                item.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LONGITUDE)));
                Logger.debug("LocalParseDialog", "generateItem: " + item.toString());
            }
        } catch (Exception e) {
            Logger.error("LocalParseDialog", "generateItem: " + e.getMessage());
            // A failed query counts as an unsupported file
            item = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (kindCursor != null) {
                kindCursor.close();
            }

            if (item != null && item.getId() == 0) {
                Logger.error("LocalParseDialog", "generateItem: if not get detail info by query, return null;");
                item = null;
            }
        }

        if (item == null) {
            Logger.error("LocalParseDialog", "onActivityResult: nonsupport item!");
            if (EventBusHolder.getInstance().getEventBus() != null) {
                LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.local_file_parse_str_nonsupport_type));
                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
            }
        }
        return item;
    }

    /**
     * Turns engine error codes into user text. Codes -7 to -10 format the engine's errorInfo into
     * a localized template, -11 uses a fixed text, -1 to -6 share the generic unsupported text,
     * and any other code shows errorInfo unchanged.
     */
    private void showParseError(ParseFileInfoBean bean) {
        int code = bean.getCode();
        String msg = bean.getErrorInfo();
        switch (code) {
            case -11:
                msg = context.getString(R.string.local_file_add_str_duration_nonsupport);
                break;
            case -10:
                msg = String.format(context.getString(R.string.local_file_add_str_audio_codec_nonsupport), msg);
                break;
            case -9:
                msg = String.format(context.getString(R.string.local_file_add_str_resolution_nonsupport), msg);
                break;
            case -8:
                msg = String.format(context.getString(R.string.local_file_add_str_fps_nonsupport), msg);
                break;
            case -7:
                msg = String.format(context.getString(R.string.local_file_add_str_video_codec_nonsupport), msg);
                break;
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                msg = context.getString(R.string.local_file_parse_str_nonsupport_type);
                break;
            default:
                break;
        }
        LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(msg);
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
        }
    }

    /**
     * Stores a picked item in the pendingPosition slot. The duplicate check runs before the null
     * check and uses SourceItem.equals, so an already listed file posts a repeated-item notice and
     * changes nothing.
     */
    private void
    addSourceItem(SourceItem item) {

        if (sourceItems.contains(item)) {
            Logger.error("LocalParseDialog", "onActivityResult: repeated item!");
            if (EventBusHolder.getInstance().getEventBus() != null) {
                LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.local_file_parse_str_repeated_item));
                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
            }
            return;
        }

        if (item == null) {
            return;
        }

        // Removing and then inserting at the same index keeps the list at six slots. The list is
        // changed on the calling worker thread, and only the adapter notification is posted to the
        // UI thread.
        sourceItems.remove(pendingPosition);
        sourceItems.add(pendingPosition, item);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyItemChanged(pendingPosition);
            }
        });
        saveItems();

        if (EventBusHolder.getInstance().getEventBus() != null) {
            // The success text is sent through the same message object used for errors.
            LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.local_file_parse_str_add_success));
            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
        }

        AnalyticsTracker.getInstance().logClick("ExtSourceClickOnAdd");
    }

    /**
     * Replaces null slots with new blank items and picks the selected item. If several stored
     * items are flagged, the last one wins. For example, with flags at indexes 1 and 3, slot 1 is
     * unflagged and slot 3 becomes selectedItem.
     */
    private void restoreSelection() {
        for (int i = 0; i < sourceItems.size(); i++) {
            SourceItem sourceItem = sourceItems.get(i);
            if (sourceItem == null) {
                SourceItem nullItem = new SourceItem();
                sourceItems.remove(i);
                sourceItems.add(i, nullItem);
                continue;
            }
            if (sourceItem.isSelected()) {
                if (selectedItem != null) {
                    selectedItem.setSelected(false);
                }
                selectedItem = sourceItem;
            }
        }
    }

    /**
     * When setClickable(false) is called, both taps and long presses are ignored.
     */
    private boolean clickable = true;

    /**
     * Restores the slot list saved by saveItems and pads it to six entries. For example, with four
     * stored items, two blanks are appended, and the one added when the size is 5 gets id -1. A
     * stored list of six or more is not padded.
     */
    private void loadItems() {
        String mapJson = prefs.getString("source_item_list", null);
        if (mapJson != null) {
            SourceItemBean bean = gson.fromJson(mapJson, SourceItemBean.class);
            sourceItems = bean.getSourceItems();
        }
        if (sourceItems == null) {
            sourceItems = new ArrayList<>();
        }

        // Six slots; the last one (id -1) is the external camera entry
        while (sourceItems.size() < 6) {
            SourceItem sourceItem = new SourceItem();
            if (sourceItems.size() == 5) {
                sourceItem.setId(-1);
            }
            sourceItems.add(sourceItem);
        }

        restoreSelection();
    }

    /**
     * Entry point for the picker result. A null intent adds nothing, and the slot stays empty.
     */
    public void handlePickedIntent(Intent data) {
        if (data != null) {
            generateItemFromUri(data.getData());
        }
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(
                Build.MODEL.compareTo("Redmi Note 3") == 0 ? "*/*" : "video/*"
        );
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
        activity.startActivityForResult(intent, 3);
    }

    /**
     * Flags item as selected and clears the previous selection only when its id differs.
     * Reselecting the same slot therefore keeps it flagged, and the change is persisted.
     */
    public void selectItem(final SourceItem item) {
        if (item == null) {
            return;
        }
        item.setSelected(true);
        if (selectedItem != null && selectedItem.getId() != item.getId()) {
            selectedItem.setSelected(false);
        }
        adapter.notifyDataSetChanged();
        selectedItem = item;
        saveItems();
    }

    /**
     * Picks the blocking reason in priority order: live, then recording, then voice call. If none
     * applies, the reason is an empty string formatted into the notice.
     */
    private void showLivingWarning() {
        String reason = "";
        if (TvuUtils.liveState == 1) {
            reason = context.getString(R.string.menu_start_r);
        } else if (TvuUtils.recordState == 1) {
            reason = context.getString(R.string.menu_record);
        } else if (VoiceCallManager.peerCallActive) {
            reason = context.getString(R.string.str_tvu_voice);
        }

        if (EventBusHolder.getInstance().getEventBus() != null) {
            LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(String.format(context.getString(R.string.local_file_parse_str_is_living), reason));
            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
        }
    }

    /**
     * Enabling is skipped while useCameraSource is set. Disabling resets the icon and colour unless PIP
     * is on or shown, then dims the views to 30%.
     */
    public void updatePipState(boolean pipEnable) {
        // Until the PIP views exist, both enabling and disabling do nothing.
        if (mPipView == null || mPipText == null) {
            return;
        }

        if (pipEnable) {
            if (TvuUtils.useCameraSource) {
                return;
            }
            mPipView.setAlpha(1f);
            mPipText.setAlpha(1f);
            mPipView.setEnabled(true);
            mPipText.setEnabled(true);
        } else {
            // The icon and colour are reset only when PIP is neither on nor shown, so an active
            // PIP keeps its own look while dimmed.
            if (!PlaybackState.pipMode && !PlaybackState.pipActive) {
                mPipView.setImageResource(R.drawable.ic_pip_on);
                mPipText.setTextColor(context.getResources().getColor(R.color.white));
            }
            mPipView.setAlpha(0.3f);
            mPipText.setAlpha(0.3f);
            mPipView.setEnabled(false);
            mPipText.setEnabled(false);
        }
    }

    public void setClickable(boolean b) {
        this.clickable = b;
    }

    /**
     * Syncs the external slot with device state, and only while the dialog is visible. With useCameraSource
     * set, any selection is dropped.
     */
    public void checkExternalSource() {
        if (!isShowing()) {
            return;
        }

        if (TvuUtils.useCameraSource) {
            deselectItem();
            return;
        }

        boolean extrnalV =
                DjiStatusManager.getInstance().isProductReady()
                        || UvcCameraManager.getInstance().isConnected();
        // useCameraSource is already known to be false here, so in practice only running parse
        // threads block selecting the external slot.
        boolean canChangeExtrnalV =
                !TvuUtils.useCameraSource
                        && !LocalParseUtil.getInstance().hasThreads();
        // Index 5 is the external camera slot created by loadItems.
        SourceItem externalItem = sourceItems.get(5);
        if (extrnalV && canChangeExtrnalV) {
            GlobalFlags.NestedFlags.externalSourceRequested = true;
            selectItem(externalItem);
            adapter.notifyDataSetChanged();
        }
        // When the device disappears, the selection is dropped only if the external slot was the
        // selected one. A selected local file is kept.
        if (!extrnalV) {
            if (selectedItem != null && selectedItem.getId() == -1) {
                deselectItem();
            }
        }
    }

    @Override
    public void dismiss() {
        // Clears the long-press selection before closing and restores the top DJI info that show
        // hides.
        clearSelection();
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(BottomPanelMsg.SHOW_TOP_DJI_INFO);
        }
        super.dismiss();
    }

    public void clearSelection() {
        // The check is on the list view, but the adapter is what gets changed, and it exists only
        // after onCreate.
        if (mMultiSourceList != null) {
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

    public AppCompatImageView getSwitchCameraIcon() {
        return img_switch_camera;
    }

    public TextView getPipText() {
        return mPipText;
    }

    public AppCompatImageView getPipView() {
        return mPipView;
    }

    public SourceItem getCurrentItem() {
        return currentItem;
    }

    public TextView getSwitchCameraTitle() {
        return str_switch_camera_title;
    }

    /**
     * Unflags and forgets the active slot, then persists and refreshes. Nothing happens when no
     * slot is selected.
     */
    public void deselectItem() {
        if (selectedItem != null) {
            selectedItem.setSelected(false);
            selectedItem = null;
            saveItems();
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set before loadItems, which reads the saved list from them.
        prefs = context.getSharedPreferences("source_item_preference", Context.MODE_PRIVATE);
        loadItems();

        // The adapter gets the same list instance, so later slot replacements in sourceItems
        // appear after a notify. The three columns show the six slots in two rows.
        adapter = new LocalFileListAdapter(context, sourceItems);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        mMultiSourceList.addItemDecoration(new FrameSpacingDecoration());
        mMultiSourceList.setLayoutManager(layoutManager);
        adapter.setOnItemLongClickListener(itemLongClickListener);
        adapter.setOnItemClickListener(itemClickListener);
        mMultiSourceList.setAdapter(adapter);
    }

    /**
     * Long-press handler that toggles the adapter selection. The condition at the branch holds
     * when nothing is selected, or when the pressed slot differs from the selected one and holds a
     * file. For example, with slot 2 selected, a long press on 2 clears it, and a long press on a
     * file slot 4 moves the selection to 4.
     */
    private ItemSelectListener itemLongClickListener = new ItemSelectListener() {
        @Override
        public void onItemSelect(View v, int position) {
            if (!clickable) return;
            if (position == -1) {
                Logger.error("LocalParseDialog", "onItemLongClick: position = -1");
                return;
            }

            if (SettingPanelView.cropModeEnabled) {
                if (EventBusHolder.getInstance().getEventBus() != null) {
                    LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.str_not_support_external_device_tip));
                    EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
                }
                return;
            }

            boolean selectable;
            SourceItem item = sourceItems.get(position);
            // Only slots holding a local file can be selected
            selectable = item.getId() != 0 && item.getId() != -1;
            int selectedPos = adapter.getSelectedPosition();

            if (selectedPos == -1 || !(selectedPos == position || !selectable)) {
                if (!selectable) {
                    return;
                }

                // A file slot that is the active source and still parsing cannot be selected. The
                // selection is cleared instead, and an is-parsing notice is posted.
                if (selectedItem != null
                        && selectedItem.getId() == item.getId()
                        && LocalParseUtil.getInstance().hasThreads()) {
                    if (EventBusHolder.getInstance().getEventBus() != null) {
                        LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(context.getString(R.string.local_file_parse_str_is_parsing));
                        EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
                    }
                    selectedPos = -1;
                } else {
                    selectedPos = position;
                }
            } else {
                selectedPos = -1;
            }

            adapter.setSelectedPosition(selectedPos);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Serializes the whole slot list under the same key that loadItems reads. apply writes in the
     * background, so the stored copy can lag briefly.
     */
    private void saveItems() {
        SourceItemBean bean = new SourceItemBean();
        bean.setSourceItems(sourceItems);
        prefs.edit().putString("source_item_list", gson.toJson(bean, SourceItemBean.class)).apply();
    }

    /**
     * Handles the camera-switch and PIP controls after logging the click. A non-empty unavailable
     * message from FeatureNotice is shown instead of starting PIP.
     */
    public void onViewClicked(View view) {
        AnalyticsTracker.getInstance().logClick(view.getId());
        String title = "";
        switch (view.getId()) {
            case R.id.img_switch_camera:
            case R.id.str_switch_camera_title:
                if (EventBusHolder.getInstance().getEventBus() != null) {
                    EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_SWITCH_CAMERA);
                }
                break;
            case R.id.img_picture_in_picture:
            case R.id.text_pip_title:
                title = FeatureNotice.getUnavailableMessage(context, "PIP");
                if (!TextUtils.isEmpty(title)) {
                    EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                    if (eventBus != null) {
                        LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(title);
                        eventBus.post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
                    }
                    return;
                }

                if (EventBusHolder.getInstance().getEventBus() != null) {
                    EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_START_PIP);
                }
                break;
        }
    }

    @Override
    public void show() {
        // super.show must come first, because checkExternalSource returns early unless the dialog
        // is showing. With useCameraSource set, updatePipState takes the disable path.
        super.show();
        checkExternalSource();
        updatePipState(!TvuUtils.useCameraSource);
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(BottomPanelMsg.HIDE_TOP_DJI_INFO);
        }
    }

}
