/*
 * Immutable entry for the external themes list, built once per theme package with its texts, store
 * link and install state.
 */
package com.zalrotra.worldclockweather.skinning.externalthemes;

import com.zalrotra.worldclockweather.R;

/**
 * One row of the external themes list: a theme package, its store page and whether it is
 * installed.
 */
public final class ExternalTheme {

    public final String packageName;
    public final String title;
    public final String description;
    public final String url;
    public final boolean installed;
    public final int previewResId;

    public ExternalTheme(String packageName, String title, String description, String url, boolean installed) {
        this.packageName = packageName;
        this.title = title;
        this.description = description;
        this.url = url;
        this.installed = installed;
        // The preview does not come from any argument: every external theme shows the app's own
        // first skin preview.
        this.previewResId = R.drawable.theme01_preview;
    }
}
