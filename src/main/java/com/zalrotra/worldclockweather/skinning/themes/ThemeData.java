/*
 * Immutable description of one skin offered in the skin list. The constructor copies its arguments
 * into final fields unchanged, with one exception: layoutType is not an argument but is computed
 * by ThemeHelper.layoutIdOf. The skin list can then read the layout, names and colours from one
 * object.
 */
package com.zalrotra.worldclockweather.skinning.themes;

/**
 * One row of the skin list, read from a package's skin_NN array.
 */
public final class ThemeData {

    public final int themeNumber;
    public final int layoutType;
    public final String packageName;
    public final String skinName;
    public final String description;
    public final String previewName;
    public final String landscapeLayout;
    public final int color1;
    public final int color2;
    public final int color3;
    public final int color4;
    public final int color5;
    public final String lineIcon;
    public final String fontName;
    public final String backgroundName;

    /**
     * Because layoutType is derived, two rows with the same description always get the same layout
     * type, and a caller cannot set it apart from the description.
     */
    public ThemeData(int themeNumber, String packageName, String skinName, String description,
                     String previewName, String landscapeLayout,
                     int color1, int color2, int color3, int color4, int color5, int color6,
                     String lineIcon, String fontName, String backgroundName) {
        this.themeNumber = themeNumber;
        // The layout follows the description, as ThemeHelper.loadTheme takes it.
        this.layoutType = ThemeHelper.layoutIdOf(description);
        this.packageName = packageName;
        this.skinName = skinName;
        this.description = description;
        this.previewName = previewName;
        this.landscapeLayout = landscapeLayout;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
        this.lineIcon = lineIcon;
        this.fontName = fontName;
        this.backgroundName = backgroundName;
    }
}
