/*
 * Abstract callback that receives a ProgressDialog and a LocationList together.
 */
package com.zalrotra.location;

import android.app.ProgressDialog;

public abstract class ProgressCallback {
    public abstract void onProgress(ProgressDialog progressDia, LocationList locationList);
}
