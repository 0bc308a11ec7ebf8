/*
 * Binds a list of ThemeData rows to a row layout that shows each theme's description and a preview
 * image. The preview drawable is loaded by name from the theme's own package. The adapter keeps
 * the caller's list object and reads it directly, so it shares that list with its owner.
 */
package com.zalrotra.worldclockweather.skinning.themes;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotra.utilities.ResourceUtils;
import com.zalrotra.worldclockweather.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class ThemeListAdapter extends ArrayAdapter {

    private Activity activity = null;
    private ArrayList items;

    /**
     * The super constructor gets no items, so ArrayAdapter's own storage stays empty; getCount and
     * getView are overridden to read items instead.
     */
    public ThemeListAdapter(Activity activity,
                            ArrayList listData) {
        super(activity, R.layout.widget_themes_rowlayout);
        this.activity = activity;
        this.items = listData;
    }

    /**
     * Clears the list it was given. Because the owner holds the same object, the owner's list is
     * emptied too.
     */
    public final void clearItems() {
        try {
            for (Iterator iter = items.iterator(); iter.hasNext(); ) {
                iter.next();
            }
            items.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is supplied. Recycled rows carry their
        // ViewHolder in the tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.widget_themes_rowlayout, null, true);
            holder = new ViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.txtDescription);
            holder.preview = (ImageView) convertView.findViewById(R.id.imgPreview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.description.setText(((ThemeData) items.get(position)).description);

        Drawable d = null;

        items.get(position);
        String resName = ((ThemeData) items.get(position)).previewName;
        String pkgName = ((ThemeData) items.get(position)).packageName;
        // The preview is fetched from the other package on every bind, with no caching, so
        // scrolling reloads drawables.
        d = ResourceUtils.getDrawableFromPackage(activity, resName, pkgName);
        holder.preview.setImageDrawable(d);

        return convertView;
    }

    @Override
    public final int getCount() {
        // The count comes from the shared list, so the rows shown change with that list.
        return items.size();
    }

    static final class ViewHolder {
        public ImageView preview;
        public TextView description;
    }


}
