/*
 * Lets the user view and edit a recording's metadata: three fixed fields (title, crew,
 * description) in text boxes, plus a swipeable list of custom name/content items. onCreate reads
 * the intent extras, which choose the source. LoadMetadataTask then fills the fixed fields and the
 * list either from the XML path derived from the selected file or from ChatEngine's chat group.
 * Custom items are added through the dialog opened by onAddItem, edited by long-pressing a row and
 * removed by swiping; each of these changes metadataItems, the same list the adapter shows, and
 * then notifies the adapter. The toolbar's save item runs SaveMetadataTask, which writes
 * everything back to the same source and closes the screen on success.
 */
package com.gardario.android.foxshow.component;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gardario.android.foxshow.MetaDataXmlHelper;
import com.gardario.android.foxshow.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.gardario.android.foxshow.fortysevendeg.swipelistview.SwipeListView;
import com.gardario.android.foxshow.fortysevendeg.swipelistview.SwipeListViewListener;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import app.chat.engine.ChatEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MetadataConfiguration extends AppCompatActivity implements MetadataDialog.MetadataDialogListener {

    private static final String TAG = MetadataConfiguration.class.getSimpleName();
    private SwipeListView swipeListView;
    private TextView titleView, crewView, descriptionView;
    private EditText titleEdit, crewEdit, descriptionEdit;
    private InputMethodManager inputMethodManager;
    /**
     * Holds the custom rows only; loaded Title, Crew and Description entries are routed to the
     * fixed fields instead. The adapter holds this same list object, so every change must be
     * followed by notifyDataSetChanged for the rows to update.
     */
    private List<MetaDataItem> metadataItems;
    /**
     * The item built by the last dialog save, or the row last long-pressed.
     */
    private MetaDataItem currentItem;
    private MetadataAdapter metadataAdapter;
    private Intent intent;
    /**
     * Set from the intent extras and stays false when there are none; when true, loading and
     * saving use the XML file at fileSelect, otherwise the chat group.
     */
    private boolean fromUploadActivity;
    /**
     * Selected file path with ".mp4" replaced by ".xml", e.g. "clip.mp4" becomes "clip.xml"; only
     * set when the intent carries extras.
     */
    private String fileSelect;
    /**
     * Name and content of the last row removed by a swipe.
     */
    private String removedName, removedContent;

    /**
     * Every callback only logs except onDismiss, which removes the swiped rows from metadataItems.
     */
    private SwipeListViewListener swipeListener = new BaseSwipeListViewListener() {
        @Override
        public void onClickFrontView(int position) {
            Logger.debug(TAG, "onClickFrontView: position = " + position);
        }

        @Override
        public void onMove(int position, float mOffset) {
            Logger.debug(TAG, "onMove: position = " + position +",x = " + mOffset);
        }

        @Override
        public void onStartOpen(int position, int toRight, boolean needAnimate) {
            Logger.debug(TAG, "onStartOpen: position = " + position +",action = " + toRight + ",right=" + needAnimate);
        }

        @Override
        public void onStartClose(int position, boolean needAnimate) {
            Logger.debug(TAG, "onStartClose: position = " + position +",right = " + needAnimate);
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            Logger.debug(TAG, "onDismiss: reverseSortedPositions = " + reverseSortedPositions[0]);
            // Positions arrive in descending order, so removing a higher index first leaves the
            // lower indices pointing at the same rows; e.g. dismissing [3, 1] removes row 3, then
            // row 1.
            for (int position : reverseSortedPositions) {
                if(position >= 0 && position < metadataItems.size()){
                    removedName = metadataItems.get(position).getName();
                    removedContent = metadataItems.get(position).getContent();
                    metadataItems.remove(position);
                }else {
                    return;
                }
            }
            metadataAdapter.notifyDataSetChanged();
        }

        @Override
        public void onListChanged() {
            Logger.debug(TAG, "onListChanged");
        }

        @Override
        public void onOpened(int position, boolean needAnimate) {
            Logger.debug(TAG, "onOpened: position = " + position +",toRight = " + needAnimate);
        }

        @Override
        public void onFirstListItem() {
            Logger.debug(TAG, "onFirstListItem");
        }

        @Override
        public void onClosed(int position, boolean needAnimate) {
            Logger.debug(TAG, "onOpened: position = " + position +",fromRight = " + needAnimate);
        }

        @Override
        public void onLastListItem() {
            Logger.debug(TAG, "onLastListItem");
        }
    };



    /**
     * Hides the action bar's own title and shows the toolbar's custom title view instead, with no
     * elevation shadow.
     */
    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        TextView toolbarName = (TextView) toolbar.findViewById(R.id.activity_toolbar_title);
        toolbarName.setText(R.string.str_title_metadata);
        toolbarName.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * position and isAdd travel through the dialog and come back in onSave, which uses them to
     * choose between appending and replacing; an add passes -1.
     */
    private void showMetadataDialog(String name, String value, int position, boolean isAdd) {
        DialogFragment dialog = MetadataDialog.newInstance(name, value, position, isAdd);
        if (!dialog.isVisible()) {
            dialog.show(getFragmentManager(), "metadata_custom_dialog");
        }
    }

    // Rejects names starting with a digit, a space or "xml".
    private static boolean isValidMetadataName(String name) {
        if (name == null)
            return false;
        char startChar = name.charAt(0);
        if (startChar >= '0' && startChar <= '9')
            return false;
        if (startChar == ' ')
            return false;
        // The prefix check is case-sensitive and only runs for names of three or more characters:
        // "xmlData" is rejected, "XMLData" and "xm" pass, and "9lives" or " name" fail earlier.
        if (name.length() >= 3) {
            char firstNextChar = name.charAt(1);
            char secondNextChar = name.charAt(2);
            if (startChar == 'x' && firstNextChar == 'm' && secondNextChar == 'l')
                return false;
        }
        return true;
    }

    /**
     * Does nothing when the input method service is missing or inactive; with no focused view, a
     * null window token is passed.
     */
    private void hideKeyboard() {
        if (inputMethodManager != null && inputMethodManager.isActive())
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * A name counts as taken if it is one of the reserved keys below or equals any custom item's
     * name; matching is case-sensitive, so "title" is free while "Title" is not.
     */
    private boolean isNameTaken(String name) {
        if ("Crew".equals(name) || "Title".equals(name) || "标题".equals(name) || "Description".equals(name) || "描述".equals(name) ||
                "TVUMetaData".equals(name) || "FileName".equals(name) || "Duration".equals(name) ||
                "Time".equals(name) || "Location".equals(name) || "lat".equals(name) ||
                "lng".equals(name) || "accuracy".equals(name) || "address".equals(name) ||
                "TitleName".equals(name) || "DescriptionName".equals(name))
            return true;
        for (MetaDataItem item : metadataItems) {
            if (name.equals(item.getName()))
                return true;
        }
        return false;
    }

    /**
     * Must run after setContentView, since every lookup searches the inflated layout.
     */
    private void bindViews() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.metadata_toolbar);
        setupToolbar(mToolbar);
        titleView = (TextView) findViewById(R.id.tv_item_title);
        crewView = (TextView) findViewById(R.id.tv_item_crew);
        descriptionView = (TextView) findViewById(R.id.tv_item_description);
        titleEdit = (EditText) findViewById(R.id.et_item_title);
        crewEdit = (EditText) findViewById(R.id.et_item_crew);
        descriptionEdit = (EditText) findViewById(R.id.et_item_description);
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        Logger.debug(TAG, "Click Cancel button!");
        // Cancel leaves the list unchanged and stops it from auto-scrolling.
        swipeListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    }

    @Override
    public void onSave(DialogFragment dialog, String name, String content, int position, boolean isAdd) {
        Logger.debug(TAG, "Click OK button!");
        // This check applies to both adds and edits; the duplicate, limit and name-validity checks
        // below apply to adds only.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.metadata_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // currentItem is replaced even when a later check rejects the add.
        currentItem = new MetaDataItem(name, content);
        if (isAdd) {
            if (isNameTaken(name)) {
                Toast.makeText(this, R.string.metadata_is_existed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Caps the custom list at 17 items: with 17 already present, an 18th is refused.
            if (metadataItems.size() >= 17) {
                Toast.makeText(this, R.string.metadata_exceed_limit, Toast.LENGTH_SHORT).show();
                return;
            }
            Logger.debug(TAG, "name = " + name + ", content=" + content + ", fileSelect=" + fileSelect);
            if (!isValidMetadataName(currentItem.getName())) {
                Toast.makeText(this, R.string.metadata_item_illegal, Toast.LENGTH_SHORT).show();
                return;
            }
            metadataItems.add(currentItem);
            // ALWAYS_SCROLL makes the list scroll down to the newly appended last row.
            swipeListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            // Removing and re-inserting at the same index replaces the row in place and keeps its
            // order.
            metadataItems.remove(position);
            metadataItems.add(position, currentItem);
            // Disabling auto-scroll keeps the list where the edited row is.
            swipeListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        }
        metadataAdapter.notifyDataSetChanged();
    }

    /**
     * Click handler: logs the click by the view's id, then opens an empty dialog in add mode.
     */
    public void onAddItem(View view) {
        AnalyticsTracker.getInstance().logClick(view.getId());
        showMetadataDialog("", "", -1, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metadata_configuration);
        bindViews();
        metadataItems = new ArrayList<>();
        // The adapter wraps metadataItems directly, so the list must exist before the adapter and
        // must not be swapped for another list afterwards.
        metadataAdapter = new MetadataAdapter(this, metadataItems);
        swipeListView = (SwipeListView) findViewById(R.id.swipe_list_view);
        swipeListView.setSwipeListViewListener(swipeListener);
        swipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-pressed position goes to the dialog in edit mode and comes back to
                // onSave, which replaces metadataItems at that index.
                currentItem = (MetaDataItem) parent.getItemAtPosition(position);
                String name = currentItem.getName(), content = currentItem.getContent();
                Logger.debug(TAG, "position = " + position + ",name = " + name + ",content = " + content);
                showMetadataDialog(name, content, position, false);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
        swipeListView.setAdapter(metadataAdapter);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        intent = getIntent();
        if (intent.getExtras() != null) {
            // getBoolean yields false when the key is absent, so extras without it select the chat
            // group source.
            fromUploadActivity = intent.getExtras().getBoolean("TVUUploadActivity");
            Logger.debug(TAG, "IsFromUploadActivity:" + this.fromUploadActivity);
            this.fileSelect = intent.getExtras().getString("selectFile");
            // replace swaps every ".mp4" in the path, not only a trailing one.
            this.fileSelect = this.fileSelect.replace(".mp4", ".xml");
            Logger.debug(TAG, "fileSelect:" + this.fileSelect);
        } else {
            // Without extras, the opening is logged under the record-metadata preference key.
            AnalyticsTracker.getInstance().logClick(getString(R.string.str_key_record_metadata_pref));
        }
        // Started last because the task reads fromUploadActivity and fileSelect, which are set
        // just above.
        new LoadMetadataTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.metadata_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the save item is handled here; other items get the default handling.
        if (id != R.id.set_metadata) {
            return super.onOptionsItemSelected(item);
        }
        // Closes the keyboard, then saves in the background; the task finishes the activity on
        // success.
        hideKeyboard();
        new SaveMetadataTask(this).execute();
        AnalyticsTracker.getInstance().logClick(id);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Writes the edits back: into the file's XML when opened from the upload screen, otherwise
     * into the chat group. It returns "Saved ok" on success, and the screen then finishes; if
     * writing the XML throws, it returns another text and the screen stays open.
     */
    private class SaveMetadataTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private ProgressDialog progressDialog;

        public SaveMetadataTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... vs) {
            if (fromUploadActivity) {
                // Each fixed field is written under the label shown in its TextView.
                // LoadMetadataTask set that label to the loaded item's own name, so an entry
                // loaded under the alternative title spelling is saved under that spelling again.
                try {
                    // An empty field is written as a zero-width space.
                    MetaDataXmlHelper.updateXmlNode(context, fileSelect, titleView.getText().toString(), TextUtils.isEmpty(titleEdit.getText()) ? "\u200B" : titleEdit.getText().toString());
                    MetaDataXmlHelper.updateXmlNode(context, fileSelect, crewView.getText().toString(), TextUtils.isEmpty(crewEdit.getText()) ? "\u200B" : crewEdit.getText().toString());
                    MetaDataXmlHelper.updateXmlNode(context, fileSelect, descriptionView.getText().toString(), TextUtils.isEmpty(descriptionEdit.getText()) ? "\u200B" : descriptionEdit.getText().toString());
                    // Custom items are written after the fixed fields, one update per item.
                    for (MetaDataItem item : metadataItems) {
                        MetaDataXmlHelper.updateXmlNode(context, fileSelect, item.getName(), item.getContent());
                    }
                    // Reached only once every update has succeeded; an exception in any update
                    // skips it.
                    MetaDataXmlHelper.deleteMetadataXml(context, fileSelect, metadataItems);
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    // This text differs from "Saved ok", so onPostExecute keeps the screen open.
                    return "Save failed";
                }
            } else {
                ChatEngine.resetChatGroup();
                // The three fixed fields are appended to a copy of the custom items, so
                // every entry is registered in the loop below.
                List<MetaDataItem> chatItems = new ArrayList<>(metadataItems);
                // Unlike the XML branch, these names come from string resources rather than the
                // labels shown, and empty text is kept as it is.
                chatItems.add(new MetaDataItem(context.getString(R.string.metadata_title), titleEdit.getText().toString()));
                chatItems.add(new MetaDataItem(context.getString(R.string.metadata_crew), crewEdit.getText().toString()));
                chatItems.add(new MetaDataItem(context.getString(R.string.metadata_description), descriptionEdit.getText().toString()));
                for (MetaDataItem item : chatItems) {
                    ChatEngine.addChatListener(item);
                }
            }
            return "Saved ok";
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.setMessage(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Must match the literal returned by doInBackground: "Saved ok" closes the screen, and
            // any other text leaves it open for another try.
            if (result.equals("Saved ok"))
                finish();
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable, so Back or an outside touch cannot dismiss it while the save runs.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.metadata_saving_info));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Reads the stored metadata off the main thread and sorts it into the fixed fields and the
     * custom list.
     */
    private class LoadMetadataTask extends AsyncTask<Void, Void, List<MetaDataItem>> {

        @Override
        protected List<MetaDataItem> doInBackground(Void... voids) {
            // Stays null when the XML read fails, which onPostExecute treats as nothing to show.
            List<MetaDataItem> items = null;
            if (fromUploadActivity) {
                try {
                    items = MetaDataXmlHelper.readMetaData(MetadataConfiguration.this, fileSelect);
                } catch (XmlPullParserException | IOException ex) {
                    Logger.error(TAG, "GetMetadataInfosTask readMetadataXML: " + ex.getMessage());
                }
            } else {
                items = ChatEngine.getChatGroupUsers();
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<MetaDataItem> items) {
            // The helper's map is cleared even when loading failed, so a failed load leaves it
            // empty rather than holding earlier entries.
            MetaDataXmlHelper.clearMap();
            if (items == null)
                return;
            MetaDataXmlHelper.addNodesToMap(items);
            for (MetaDataItem item : items) {
                // Title and Description each accept two spellings and Crew accepts one; each label
                // view takes the item's own name so the same spelling is written back on save.
                // Every other name goes to the custom list.
                if ("Title".equals(item.getName()) || "标题".equals(item.getName())) {
                    titleView.setText(item.getName());
                    titleEdit.setText(item.getContent());
                } else if ("Crew".equals(item.getName())) {
                    crewView.setText(item.getName());
                    crewEdit.setText(item.getContent());
                } else if ("Description".equals(item.getName()) || "描述".equals(item.getName())) {
                    descriptionView.setText(item.getName());
                    descriptionEdit.setText(item.getContent());
                } else {
                    metadataItems.add(item);
                    // The adapter is notified once per custom item appended.
                    metadataAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
