/*
 * Holds the active widget skin as a serializable value: its number, name, drawable package and
 * three text colours. The no-argument constructor gives the built-in skin. The other two copy the
 * same five values out of a skin array or a skin list row, so every path yields an equal object
 * for one skin.
 */
package com.zalrotra.worldclockweather.skinning.themes;

import java.io.Serializable;

/**
 * The widget skin in use, kept under "theme_data". The widgets draw the drawables name_01, name_02,
 * name_03, name_01_land and name_02_land of packageName, and colour the location, time and date
 * text with the first three skin colours (items 4, 5 and 6 of skin_NN). Both constructors give the
 * same skin the same name and colours; the other skin entries are only used by the skin list.
 */
public final class ThemeSettings implements Serializable {

    /**
     * Kept fixed so that a stored theme_data object still deserializes; Java serialization rejects
     * a stream whose serialVersionUID differs from the class's.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The skin number. Below 100 the backgrounds are drawables of packageName.
     */
    public int version;
    public String name;
    public String packageName;
    public int defaultTextColor;
    public int defaultTimeColor;
    public int defaultDateColor;

    /**
     * The app's own first skin: items 3 (name) and 4 to 6 (colours) of skin_01. Keep these values
     * equal to that array.
     */
    public ThemeSettings() {
        // 1 is below 100, so the default skin's backgrounds are drawables of the app package set
        // below.
        this.version = 1;
        this.name = "skin01";
        this.packageName = "com.zalrotra.worldclockweather";
        this.defaultTextColor = 0xFFFFFFFF;
        this.defaultTimeColor = 0xFFFFFFFF;
        this.defaultDateColor = 0xFFCCCCCC;
    }

    /**
     * As ThemeHelper.loadTheme reads a skin array.
     */
    public ThemeSettings(int version, int layout, String packageName, String previewImage, String name,
                         int color1, int color2, int color3, int color4, int color5, int color6,
                         String lineIcon, String fontName, String backgroundName) {
        this.version = version;
        this.name = name;
        this.packageName = packageName;
        // color1, color2 and color3 become the location text, time and date colours, in that
        // order.
        this.defaultTextColor = color1;
        this.defaultTimeColor = color2;
        this.defaultDateColor = color3;
    }

    /**
     * As the skin list builds it from a ThemeData.
     */
    public ThemeSettings(int version, int layout, String packageName, String previewName, String name,
                         int color1, int color2, int color3, int color4, int color5,
                         String landscapeLayout, String lineIcon, String backgroundName, String fontName) {
        // Its parameters are ordered differently from the array constructor: there is no color6,
        // and landscapeLayout, lineIcon, backgroundName and fontName follow the colours, so a
        // positional call cannot be moved between the two.
        this.version = version;
        this.name = name;
        this.packageName = packageName;
        this.defaultTextColor = color1;
        this.defaultTimeColor = color2;
        this.defaultDateColor = color3;
    }
}
