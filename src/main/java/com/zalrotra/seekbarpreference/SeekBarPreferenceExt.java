/*
 * Edits an integer between minValue and maxValue with a SeekBar in a dialog and stores it as an
 * int, labelling the two ends of the bar with the minText and maxText attributes instead of
 * numbers. onCreateDialogView loads the stored value, onProgressChanged tracks currentValue and
 * updates the label, and onDialogClosed persists the value on the positive button. The bar range
 * is 0 to maxValue - minValue, with minValue added back to each reading.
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

public final class SeekBarPreferenceExt extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private final String maxText;
	private final int defaultValue;
	private final int maxValue;
	private final int minValue;
	private SeekBar seekBar;
	private String minText;
	private int currentValue;
	private String suffix = "";
	private TextView valueText;
	
	public SeekBarPreferenceExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Unlike SeekBarPreference, the suffix is appended exactly as written, with no space
        // added.
        suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","text");
        if (suffix == null)
            suffix = "";
        
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarPreference);
        
        minValue = a.getInt(R.styleable.SeekBarPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.SeekBarPreference_maxValue, 100);
        // Free text for the ends of the bar; a missing attribute gives null.
        minText = a.getString(R.styleable.SeekBarPreference_minText);
        maxText = a.getString(R.styleable.SeekBarPreference_maxText);
        a.recycle();
        
        // Falls back to 50 when android:defaultValue is not set.
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", 
                                            "defaultValue", 50);
	}
	
    @Override
    protected final View onCreateDialogView() {
        // Read again on each opening, so the dialog starts from the stored value rather than the
        // last drag.
        currentValue = getPersistedInt(defaultValue);

        View view = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.seekbar_preference, null);
        
        ((TextView) view.findViewById(R.id.min_value)).setText(minText);
        ((TextView) view.findViewById(R.id.max_value)).setText(maxText);

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Example: minValue 0 and maxValue 100 with a stored 40 give bar maximum 100 and progress
        // 40.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);

        valueText = (TextView) view.findViewById(R.id.current_value);
        valueText.setText(Integer.toString(currentValue) + suffix);

        return view;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // The value is stored only when persistence is enabled, but notifyChanged runs either
            // way.
            if (shouldPersist())
                persistInt(currentValue);

            notifyChanged();
        }
    }

    @Override
    public final CharSequence getSummary() {
        // The summary is used as a format pattern that takes the stored value; with no summary,
        // null is returned.
        if (super.getSummary() == null)
            return null;
        String summary = super.getSummary().toString();
        return String.format(summary, getPersistedInt(defaultValue));
    }

    public final void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Converts progress back to a value, for example progress 15 with minValue 5 gives 20.
        currentValue = minValue + value;
        valueText.setText(Integer.toString(currentValue) + suffix);
    }

    public final void onStartTrackingTouch(SeekBar seek) {
    }

    public final void onStopTrackingTouch(SeekBar seek) {   
    }

}
