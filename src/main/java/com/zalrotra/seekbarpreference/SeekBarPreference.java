/*
 * Edits an integer between minValue and maxValue with a SeekBar in a dialog and stores it as an
 * int. The bar runs from 0 to maxValue - minValue, and minValue is added or subtracted when
 * converting between value and progress. onCreateDialogView loads the stored value into the bar,
 * onProgressChanged updates currentValue and the label while the user drags, and onDialogClosed
 * persists currentValue only on the positive button. getSummary fills the stored value into the
 * summary pattern.
 */
package com.zalrotra.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrotra.worldclockweather.R;

public final class SeekBarPreference  extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueText;
    private String suffix = "";

    /**
     * Taken from android:defaultValue, or 50 when absent; used as the fallback whenever the stored
     * int is read.
     */
    private final int defaultValue;
    private final int minValue;
    private final int maxValue;

    // interface
    SeekBarConfig config = null;

    private int currentValue;

    public SeekBarPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // The android:text attribute supplies the unit shown after the current value.
        suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "text");
        if (suffix == null)
            suffix = "";

        // get any attributes that were manually set from the xml
        defaultValue = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "defaultValue", 50);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarPreference);

        minValue = a.getInt(R.styleable.SeekBarPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.SeekBarPreference_maxValue, 100);

        a.recycle();
    }

    /**
     * Overridden to set initial value of the seekbar
     */
    @Override
    protected final View onCreateDialogView() {
        // The value is reloaded from storage each time the dialog is built, so a cancelled drag
        // does not carry over.
        currentValue = getPersistedInt(defaultValue);

        View view = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.seekbar_preference, null);

        ((TextView) view.findViewById(R.id.min_value)).setText(Integer.toString(minValue));
        ((TextView) view.findViewById(R.id.max_value)).setText(Integer.toString(maxValue));

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Example: minValue 10 and maxValue 60 give a bar maximum of 50, and a stored 35 becomes
        // progress 25.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);

        valueText = (TextView) view.findViewById(R.id.current_value);

        // Prepends a space once, so suffix "dB" shows as "35 dB"; the field itself is changed, so
        // later dialogs skip this step.
        if (suffix.startsWith(" ") == false) {
            suffix = " " + suffix;
        }

        valueText.setText(Integer.toString(currentValue) + suffix);

        return view;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // When shouldPersist is false, nothing is stored, but listeners are still notified.
            if (shouldPersist())
                persistInt(currentValue);

            notifyChanged();
        }
    }

    @Override
    public final CharSequence getSummary() {
        // The summary is a format pattern. For example, "Volume %d" with a stored 35 shows "Volume
        // 35". Without a summary there is nothing to fill.
        if (super.getSummary() == null)
            return null;
        String summary = super.getSummary().toString();
        return String.format(summary, getPersistedInt(defaultValue));
    }

    public final void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Example: progress 25 with minValue 10 gives currentValue 35.
        currentValue = minValue + value;
        valueText.setText(Integer.toString(currentValue) + suffix);
    }

    public final void onStartTrackingTouch(SeekBar seek) {
    }

    public final void onStopTrackingTouch(SeekBar seek) {
    }
}
