/*
 * Renders ExternalTheme rows from a list the caller passes in and that the adapter holds by
 * reference. getCount and getView read that list directly, so ArrayAdapter's own storage is not
 * used. Rows are recycled through a ViewHolder kept in the view tag. Installed themes show the
 * installed and tap-to-select sections, and other themes show the not-installed section.
 */
package com.zalrotra.worldclockweather.skinning.externalthemes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotra.worldclockweather.R;

import java.util.ArrayList;

public final class ExternalThemeAdapter extends ArrayAdapter {

    private Activity activity = null;
    private ArrayList themes = null;

    public ExternalThemeAdapter(Activity activity, ArrayList themes) {
        // The layout id passed to super is not used for rows, because getView inflates its own
        // layout.
        super(activity, R.layout.widget_themes_rowlayout);
        this.activity = activity;
        this.themes = themes;
    }

    public final void clearThemes() {
        try {
            ExternalTheme theme;
            for (Object theme1 : themes)
                theme = (ExternalTheme) theme1;
            // Empties the list object shared with the caller, so the caller's list becomes empty
            // too.
            themes.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // A new row is inflated only when no recycled view is given. Its child views are looked up
        // once and stored in the tag.
        if (convertView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null parent the attach flag has no effect, and the root's XML layout params
            // are not applied.
            convertView = inflater.inflate(R.layout.external_themes_rowlayout, null, true);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.txtTitle);
            viewHolder.description = (TextView) convertView.findViewById(R.id.txtDescription);
            viewHolder.preview = (ImageView) convertView.findViewById(R.id.imgPreview);
            viewHolder.installedLayout = (LinearLayout) convertView.findViewById(R.id.layoutInstalled);
            viewHolder.notInstalledLayout = (LinearLayout) convertView.findViewById(R.id.layoutNotInstalled);
            viewHolder.tapToSelectLayout = (LinearLayout) convertView.findViewById(R.id.layoutTapToSelect);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.preview.setImageResource(((ExternalTheme) themes.get(position)).previewResId);
        viewHolder.title.setText(((ExternalTheme) themes.get(position)).title);
        viewHolder.description.setText(((ExternalTheme) themes.get(position)).description);

        // Both branches set all three sections, because a recycled row may still show the previous
        // theme's state.
        if (((ExternalTheme) themes.get(position)).installed) {
            viewHolder.installedLayout.setVisibility(View.VISIBLE);
            viewHolder.tapToSelectLayout.setVisibility(View.VISIBLE);
            viewHolder.notInstalledLayout.setVisibility(View.GONE);
        } else {
            viewHolder.installedLayout.setVisibility(View.GONE);
            viewHolder.tapToSelectLayout.setVisibility(View.GONE);
            viewHolder.notInstalledLayout.setVisibility(View.VISIBLE);
        }

        return (convertView);
    }

    static final class ViewHolder {
        public TextView title;
        public TextView description;
        public ImageView preview;
        public LinearLayout installedLayout;
        public LinearLayout notInstalledLayout;
        public LinearLayout tapToSelectLayout;
    }

    @Override
    public final int getCount() {
        // The count comes from the held list, so it reflects changes the caller makes to that
        // list.
        return (themes.size());
    }
}
