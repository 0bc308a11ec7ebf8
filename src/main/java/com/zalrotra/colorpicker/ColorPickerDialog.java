/*
 * Builds an RGB color picker as an AlertDialog whose content view is made in code: two equal
 * swatches side by side, then a labelled SeekBar for each of red, green and blue. Moving a bar
 * rebuilds the color from all three bars and repaints the right swatch. setColor goes the other
 * way and moves the bars to a given color. The alpha channel is never edited by the bars; it is
 * carried over from whatever color was last set.
 */
package com.zalrotra.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog with red, green and blue sliders. The left swatch shows the current color, the right one
 * the color being picked. The caller adds the buttons and reads getColor.
 */
public class ColorPickerDialog extends AlertDialog {

    /**
     * Kept so reset can return both swatches and the bars to the color the dialog was built with.
     */
    private int initialColor;
    /**
     * Full ARGB value; the bars edit only its red, green and blue bytes, so the alpha given to
     * setColor survives every slider move.
     */
    private int color;

    private View currentView;
    private View newView;
    private SeekBar redBar;
    private SeekBar greenBar;
    private SeekBar blueBar;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        this.initialColor = initialColor;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        LinearLayout preview = new LinearLayout(context);
        preview.setOrientation(LinearLayout.HORIZONTAL);
        currentView = new View(context);
        newView = new View(context);
        // Width 0 with weight 1 splits the row evenly between the two swatches; the height of 80
        // is in pixels.
        preview.addView(currentView, new LinearLayout.LayoutParams(0, 80, 1));
        preview.addView(newView, new LinearLayout.LayoutParams(0, 80, 1));
        layout.addView(preview);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags rebuild the color. setColor moves the bars one at a time,
                    // and reacting to those moves would mix a new red with the old green and blue.
                    // Example: color 0x80FF0000 with red dragged to 128 gives 0x80800000.
                    color = Color.argb(Color.alpha(color), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
                    newView.setBackgroundColor(color);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // The listener reads redBar, greenBar and blueBar when it fires; all three are assigned
        // here, before any progress can change.
        redBar = addBar(context, layout, "R", listener);
        greenBar = addBar(context, layout, "G", listener);
        blueBar = addBar(context, layout, "B", listener);

        setView(layout);
        // These calls must follow addBar, because setColor moves the bars and fails while they are
        // still null.
        setCurrentColor(initialColor);
        setColor(initialColor);
    }

    private SeekBar addBar(Context context, LinearLayout layout, String label, SeekBar.OnSeekBarChangeListener listener) {
        TextView text = new TextView(context);
        text.setText(label);
        layout.addView(text);
        SeekBar bar = new SeekBar(context);
        // The range 0 to 255 matches one 8-bit color channel, so progress is used as the channel
        // value directly.
        bar.setMax(255);
        bar.setOnSeekBarChangeListener(listener);
        layout.addView(bar);
        return bar;
    }

    /**
     * Goes back to the color the dialog was created with.
     */
    public void reset() {
        // Also restores the left swatch, which callers may have changed with setCurrentColor.
        setCurrentColor(initialColor);
        setColor(initialColor);
    }

    /**
     * The color shown for comparison, left of the one being picked.
     */
    public void setCurrentColor(int c) {
        currentView.setBackgroundColor(c);
    }

    /**
     * The picked color; the sliders move to it.
     */
    public void setColor(int c) {
        // The field is set before the bars move; their callbacks are not from the user, so they
        // leave it unchanged.
        color = c;
        redBar.setProgress(Color.red(c));
        greenBar.setProgress(Color.green(c));
        blueBar.setProgress(Color.blue(c));
        newView.setBackgroundColor(c);
    }

    public int getColor() {
        return color;
    }
}
