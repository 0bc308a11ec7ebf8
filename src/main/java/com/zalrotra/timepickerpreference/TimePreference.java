/*
 * Stores a time of day as an "hour:minute" string and edits it with a TimePicker dialog.
 * onSetInitialValue parses the stored or default string into hour and minute. onBindDialogView
 * copies them into the picker each time the dialog opens, and onDialogClosed reads the picker back
 * and persists the new string on the positive button if the change listener accepts it.
 */
package com.zalrotra.timepickerpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.zalrotra.worldclockweather.R;

public class TimePreference extends DialogPreference {
	
	private String positiveText;
	private String negativeText;
	private int hour=0;
    private int minute=0;
    private TimePicker picker=null;
 
    public TimePreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimePreference);

        positiveText = a.getString(R.styleable.TimePreference_positiveText);
        negativeText = a.getString(R.styleable.TimePreference_negativeText);
        a.recycle();
        
        // Button labels come from the custom attributes, not the standard dialog ones.
        setPositiveButtonText(positiveText);
        setNegativeButtonText(negativeText);
    }
 
    @Override 
    protected View onCreateDialogView() {
        // A new picker is built for each dialog; onBindDialogView then sets its time.
        picker=new TimePicker(getContext());
        return(picker);
    }
 
    @Override 
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // hour and minute are updated even when the change listener later rejects the new
            // time.
            hour=picker.getCurrentHour();
            minute=picker.getCurrentMinute();
 
            // No zero padding is added: 9:05 is stored as "9:5", which the parser below reads back
            // as 9 and 5.
            String time = String.valueOf(hour)+":"+String.valueOf(minute);
 
            if (callChangeListener(time)) {
                persistString(time);
            }
        }
    }
 
    @Override 
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return(a.getString(index));
    }
 
    @Override 
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time;
        if (restoreValue) {
            if (defaultValue==null) {
                // With no default value, a missing stored time falls back to "00:00".
                time=getPersistedString("00:00");
            }
            else {
                time=getPersistedString(defaultValue.toString());
            }
        }
        else {
            // When not restoring, the default is used directly and is not persisted here.
            time=defaultValue.toString();
        }
 
        // The text before the first ':' is the hour and the text after it is the minute.
        hour=Integer.parseInt(time.split(":")[0]);
        minute=Integer.parseInt(time.split(":")[1]);
    }
}
