/*
 * Lets the user pick an installed launcher app and stores its package and activity class under two
 * preference keys chosen by the caller. onCreate reads the key names from the "al_package" and
 * "al_class" extras, shows a progress dialog and starts run on a background thread. run queries
 * and sorts the launcher activities, builds the adapter and posts an empty message. The handler
 * then dismisses the dialog and attaches the adapter on the main thread. A tap writes both values
 * and finishes, and leaving the screen tears everything down and finishes too.
 */
package com.zalrotra.worldclockweather;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ApplicationSelectionActivity extends ListActivity implements View.OnClickListener, Runnable { 
    
    private List               applications;
    ProgressDialog progressDialog;
    private AppListAdapter adapter = null;
    
    /**
     * Static, so the key names stay set across instances until the next onCreate overwrites them.
     */
    private static String packageKey = "", classKey = "";
    
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();        
        // The starting intent must carry both extras; each holds a preference key name, not the
        // value that gets stored.
        packageKey = extras.getString("al_package");
        classKey = extras.getString("al_class");
    	
        setContentView(R.layout.applications);

        this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.msg_loading_applications), getResources().getString(R.string.msg_please_wait));
        new Thread(this).start();
    }
    
    @SuppressWarnings("unchecked")
	@Override
	public void onPause () {
    	super.onPause ();
    	
    	// The dialog may still be showing if the user leaves before loading has finished.
    	if (progressDialog != null) progressDialog.dismiss();
    	
    	try {
	    	for (Iterator iterator = this.applications.iterator(); iterator.hasNext();) {
	    		Object icons = iterator.next();
				icons = null;
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		// Each try block stands alone, so a null list or adapter, as when onPause comes before
    		// run has finished, is only logged and the remaining teardown still runs.
    		this.applications.clear();
    		this.applications = null;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	
		try {
			for (Iterator iterator = this.adapter.apps.iterator(); iterator.hasNext();) {
				Object icons = iterator.next();
				icons = null;
			}
    		this.adapter.apps.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			this.adapter.clear();
			this.adapter= null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.gc();
		
		// Finishing in onPause means the picker closes whenever it leaves the foreground and never
		// resumes; a new selection needs a fresh start.
		finish();
    }
 
    
    /**
     * The handler is created with the activity on the main thread, so handleMessage runs on the UI
     * thread, where setListAdapter has to be called.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }                
                setListAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public void run() {        
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Runs on the worker thread, because querying and sorting all launcher activities by
        // display label can be slow with many apps installed.
        this.applications = getPackageManager().queryIntentActivities(mainIntent, 0);
        Collections.sort(this.applications, new ResolveInfo.DisplayNameComparator(this.getPackageManager()));
        if (this.adapter == null) this.adapter = new AppListAdapter(this, this.getPackageManager(), this.applications);
        // The message carries nothing; its arrival alone tells the handler that the adapter is
        // ready.
        this.handler.sendEmptyMessage(0);
    }
    @Override
    protected void onListItemClick (ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            // Items come from the adapter in label-sorted order; activityInfo.name is the
            // activity's class name, stored next to its package name.
            ResolveInfo ri = (ResolveInfo) getListAdapter().getItem(position);
    		AppGlobals.preferences.putString(packageKey, ri.activityInfo.packageName);
    		AppGlobals.preferences.putString(classKey, ri.activityInfo.name);     
            finish();
    }


	@Override
	public void onClick(View view) {
	}

}
