/*
 * Lets the user pick a sound from a single-choice dialog and stores the choice in the preference
 * as a URI string. The constructor reads the styled attributes, and onSetInitialValue fills
 * ringtoneUri from storage or from the default value. onPrepareDialogBuilder builds the list from
 * an optional raw-resource sound followed by the device's notification sounds, and plays each
 * tapped item as a preview. onDialogClosed saves ringtoneUri on the positive button or reloads the
 * stored value otherwise. ringtoneUri is the state these steps share, and currentRingtone holds
 * the sound being previewed so it can be stopped.
 */
package com.zalrotra.ringtonepreference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zalrotra.worldclockweather.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class CustomRingtonePreference extends DialogPreference {

    /**
     * Kept for resource lookups and RingtoneManager calls made after construction.
     */
    private Context context;
    private Ringtone currentRingtone;
    private int ringtoneType;
    private boolean showDefaultItem;
    private boolean allowChange;
    private CharSequence[] entryValues;
    private CharSequence[] entries;
    private String rawResourceName;
    private String defaultTitle;
    private String positiveText;
    private String negativeText;
    /**
     * The pending selection as a URI string: tapping the first list item sets it to "", and
     * tapping an item with no URI sets it to null.
     */
    private String ringtoneUri;

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // The TypedArray must be recycled once every attribute has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRingtonePreference, 0, 0);
        ringtoneType = a.getInt(R.styleable.CustomRingtonePreference_ringtoneType,
                RingtoneManager.TYPE_RINGTONE);
        showDefaultItem = a.getBoolean(R.styleable.CustomRingtonePreference_showDefaultItem, true);
        allowChange = a.getBoolean(R.styleable.CustomRingtonePreference_allowChange, true);
        entryValues = a.getTextArray(R.styleable.CustomRingtonePreference_entryValues);
        entries = a.getTextArray(R.styleable.CustomRingtonePreference_entries);
        rawResourceName = a.getString(R.styleable.CustomRingtonePreference_rawResourceName);
        defaultTitle = a.getString(R.styleable.CustomRingtonePreference_defaultTitle);
        positiveText = a.getString(R.styleable.CustomRingtonePreference_positiveText);
        negativeText = a.getString(R.styleable.CustomRingtonePreference_negativeText);
        a.recycle();
    }

    /**
     * Keys are titles in a TreeMap, so the result is sorted by title, and two sounds with the same
     * title keep only the URI read last.
     */
    private Map loadRingtones() {
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor cursor = manager.getCursor();

        Map ringtones = new TreeMap();
        while (cursor.moveToNext()) {
            String notificationTitle = cursor
                    .getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The URI is looked up by the cursor's current row, so it must be read before the
            // cursor moves on.
            Uri notificationUri = manager.getRingtoneUri(cursor.getPosition());

            ringtones.put(notificationTitle, notificationUri);
        }
        cursor.close();

        return ringtones;
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource id; getIdentifier
     * returns 0 for an unknown name, which gives a URI ending in "/0".
     */
    private Uri getResourceUri(String name) {
        int resId = context.getResources().getIdentifier(name, "raw",
                context.getPackageName());
        Uri resUri = Uri.parse("android.resource://" + context.getPackageName()
                + "/" + resId);

        return resUri;
    }

    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    public CharSequence getSummary() {
        return super.getSummary();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        String[] ringtoneTitles;
        Uri[] ringtoneUris;
        // Insertion order is kept, so the raw-resource entry stays first, ahead of the sorted
        // notification sounds; a notification sound with the same title replaces its URI but keeps
        // that first slot.
        Map map = new LinkedHashMap();

        if (showDefaultItem) {
            Uri uri = getResourceUri(rawResourceName);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone != null)
                    map.put(ringtone.getTitle(context), uri);
            }
        }

        map.putAll(loadRingtones());

        // Keys and values come from the same map in the same order, so index i of the title array
        // matches index i of the URI array.
        ringtoneTitles = (String[]) map.keySet().toArray(new String[0]);
        ringtoneUris = (Uri[]) map.values().toArray(new Uri[0]);

        // The first row is labelled with defaultTitle whether it is the raw-resource sound or,
        // when that item is not shown, the first notification sound.
        if (ringtoneTitles != null && ringtoneTitles.length > 0)
            ringtoneTitles[0] = defaultTitle;

        // -1 leaves no row checked, which also happens when the stored URI is not in the list.
        int checkedItem = -1;

        if (ringtoneUri != null) {
            checkedItem = Arrays.asList(ringtoneUris).indexOf(
                    Uri.parse(ringtoneUri));
        }

        builder.setSingleChoiceItems(ringtoneTitles, checkedItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Stops the earlier preview so that only one sound plays at a time.
                        if (currentRingtone != null)
                            currentRingtone.stop();

                        Uri uri = ringtoneUris[which];
                        if (uri != null) {

                            // An empty URI string is stored but not played.
                            if (uri.toString().length() > 0) {
                                currentRingtone = RingtoneManager.getRingtone(
                                        context, uri);
                                currentRingtone.play();
                            }

                            ringtoneUri = uri.toString();

                            // Choosing the first row stores "" rather than that row's URI.
                            if (which == 0)
                                ringtoneUri = "";
                        } else {
                            ringtoneUri = null;
                        }
                    }
                });
        // Passing this routes the button clicks to DialogPreference.onClick, which records the
        // button that onDialogClosed later receives as positiveResult.
        builder.setPositiveButton(positiveText, this);
        builder.setNegativeButton(negativeText, this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (currentRingtone != null)
            currentRingtone.stop();

        // The selection is saved only on the positive button, and only if the change listener
        // accepts it; otherwise the stored choice is taken back.
        if (positiveResult && callChangeListener(ringtoneUri)) {
            persistString(ringtoneUri);
            notifyChanged();
        } else {
            // Puts back the stored value; the pending value serves only as the fallback when
            // nothing is stored yet.
            ringtoneUri = getPersistedString(ringtoneUri);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the stored string is used, with "" if nothing is stored.
        if (restoreValue) {
            ringtoneUri = getPersistedString("");
        } else {
            if (entryValues != null && defaultValue != null
                    && defaultValue.toString().length() > 0) {
                // A default that matches one of entryValues is treated as a raw resource name and
                // turned into its android.resource URI; any other default is stored as given.
                if (Arrays.asList(entryValues).indexOf(defaultValue) >= 0) {
                    ringtoneUri = getResourceUri(defaultValue.toString())
                            .toString();
                } else {
                    ringtoneUri = (String) defaultValue;
                }
            } else {
                ringtoneUri = (String) defaultValue;
            }
            // Persisting the initial value here means later restores find it in storage.
            persistString(ringtoneUri);
        }
    }
}
