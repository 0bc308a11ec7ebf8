/*
 * Fills a list with one row per ResolveInfo in the list given to the constructor, showing its
 * label and its package's application icon. Rows are recycled through a ViewHolder kept as the row
 * view's tag, so the two child lookups run only when a row is first inflated. Each bind resolves
 * the label and icon again through the PackageManager given to the constructor, and the count is
 * read from the same list.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class AppListAdapter extends ArrayAdapter {

    /**
     * Every element must be a ResolveInfo, because getView casts each one. The same list goes to
     * the superclass and is kept in apps.
     */
    public AppListAdapter(Activity activity, PackageManager packageManager, List list) {
        super(activity, R.layout.applications_rowlayout, list);
    
        this.activity = activity;
        apps = list;
        this.packageManager = packageManager;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        
        View rowView = convertView;
        // A null convertView means no row can be reused, so a new one is inflated and its holder
        // is attached as the tag. Otherwise the holder saved at that earlier inflation is read
        // back.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.applications_rowlayout, null, true);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) rowView.findViewById(R.id.txtApplication);
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.imgAppIcon);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        ResolveInfo resolveInfo = (ResolveInfo) apps.get(position);
        viewHolder.label.setText(resolveInfo.activityInfo.loadLabel(packageManager));
        try {
            // The icon is looked up by package name, so entries from one package show the same
            // icon. On NameNotFoundException the trace is printed and the ImageView keeps whatever
            // it showed before.
            viewHolder.icon.setImageDrawable(packageManager.getApplicationIcon(((ResolveInfo) apps.get(position)).activityInfo.packageName));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
                
        return rowView;
    }

    private Activity activity = null;
    List apps;
    PackageManager packageManager;

    /**
     * Read from apps on each call, so it follows changes made to that list.
     */
    public final int getCount() {
        return apps.size();
    }

    static final class ViewHolder {

        public ImageView icon;
        public TextView label;

        ViewHolder() {
        }
    }
}
