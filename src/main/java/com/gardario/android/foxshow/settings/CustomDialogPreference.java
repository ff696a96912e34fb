/*
 * A dialog preference that shows the pan-mode entries from resources as two radio buttons. Tapping
 * a button records index 0 or 1 and then closes the dialog as if the positive button were pressed.
 * onDialogClosed maps that index through entryValues, lets the change listener veto it, and stores
 * it with setValue. setValue persists the value and turns it into the summary. The value comes
 * back either from persisted storage in onSetInitialValue or from SavedState when the preference
 * is not persistent.
 */
package com.gardario.android.foxshow.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

public class CustomDialogPreference extends DialogPreference {

    /**
     * The summary set on this preference, used as a format string for the
     * currently selected entry. If it is not set, the default summary is used.
     */
    private String summaryFormat;
    /**
     * entries and entryValues are parallel arrays: index i in one matches index i in the other.
     */
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /**
     * False until setValue runs once; this forces the first value to be persisted even if it is
     * unchanged.
     */
    private boolean valueSet;
    private String value;
    /**
     * Set only by the radio listener: 0 for manual, 1 for auto. It starts at 0.
     */
    private int clickedIndex;
    private RadioButton manualRadio;
    private RadioButton autoRadio;

    public CustomDialogPreference(Context context) {
        this(context, null);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The choices always come from these resource arrays, not from XML attributes.
        entries = context.getResources().getStringArray(R.array.pref_pan_mode_options);
        entryValues = context.getResources().getStringArray(R.array.pref_pan_mode_values);
        setDialogLayoutResource(R.layout.item_custom_dialog_preference);
        // Only a Cancel button is set; choosing a radio button is what confirms and closes the
        // dialog.
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    private int getCurrentIndex() {
        return findIndexOfValue(value);
    }

    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            // The scan runs from the end, so if values repeat the last match wins. The result is
            // -1 for a null value, missing arrays or no match.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public CharSequence getEntry() {
        int index = getCurrentIndex();
        return index >= 0 && entries != null ? entries[index] : null;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        // Always persist/notify the first time.
        boolean changed = !TextUtils.equals(this.value, value);
        // The value is persisted even when unchanged on the first call, so a default reaches
        // storage. The summary and listeners are updated only on a real change.
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;
            persistString(value);
            if (changed) {
                // The value text becomes the summary, and through the setSummary override it also
                // becomes summaryFormat. A value such as "Auto" has no format specifiers, so
                // getSummary shows it as written.
                setSummary(this.value);
                notifyChanged();
            }
        }
    }


    @Override
    public CharSequence getSummary() {
        final CharSequence entry = getEntry();
        // With no summary set, the base summary is returned and the current entry is not used.
        if (summaryFormat == null) {
            return super.getSummary();
        } else {
            return String.format(summaryFormat, entry == null ? "" : entry);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        manualRadio = (RadioButton) view.findViewById(R.id.rb_manual);
        autoRadio = (RadioButton) view.findViewById(R.id.rb_auto);
        RadioGroup rgGroup = (RadioGroup) view.findViewById(R.id.rg_pan_group);

        Logger.error("CustomDialogPreference", "onBindDialogView:mClickedDialogEntryIndex = " + clickedIndex);
        Logger.error("CustomDialogPreference", "onBindDialogView:mValue = " + value);
        // The current value selects the auto button only if it equals either auto literal; any
        // other value selects manual.
        RadioButton currRadio = (value.equals("自动") || value.equals("Auto")) ? autoRadio : manualRadio;

        currRadio.setChecked(true);

        rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Indices 0 and 1 must match the order of pref_pan_mode_values.
                if (manualRadio.getId() == checkedId) {

                    clickedIndex = 0;

                    manualRadio.setChecked(true);
                    autoRadio.setChecked(false);

                } else if (autoRadio.getId() == checkedId) {
                    clickedIndex = 1;

                    autoRadio.setChecked(true);
                    manualRadio.setChecked(false);
                }

                // Recording a positive click before dismissing makes DialogPreference call
                // onDialogClosed(true), which saves the new choice.
                CustomDialogPreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                getDialog().dismiss();
            }
        });

    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View summaryView = view.findViewById(android.R.id.summary);
        // The summary is drawn at 70% opacity.
        summaryView.setAlpha(0.7F);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog, a negative index or missing values leave the stored value unchanged.
        if (positiveResult && clickedIndex >= 0 && entryValues != null) {
            String value = entryValues[clickedIndex].toString();
            // A change listener that returns false vetoes the new value.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as a string.
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state of exactly this SavedState class is unpacked; anything else goes to the base
        // class unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }

    /**
     * Save the instance state for CustomDialogPreference.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its value back from storage through onSetInitialValue, so
        // the value is not saved here.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The current value, null on first use, is the fallback when nothing is persisted.
        setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // Keeps summaryFormat in step with the summary: null clears it, and any other text is
        // copied into it.
        if (summary == null && summaryFormat != null) {
            summaryFormat = null;
        } else if (summary != null && !summary.equals(summaryFormat)) {
            summaryFormat = summary.toString();
        }
    }

    /**
     * SavedState, a subclass of {@link BaseSavedState}, will store the state
     * of CustomDialogPreference, a subclass of DialogPreference.
     */
    private static class SavedState extends BaseSavedState {
        /**
         * The value is written after the base state in writeToParcel and read back in the same
         * order in the Parcel constructor; the two must stay aligned.
         */
        String value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Android needs this CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
