package com.zalrotra.worldclockweather;

import android.content.DialogInterface;

/**
 * Dialog listener with an empty body. A click only closes the dialog.
 */
final class WebLinkHelper$2 implements DialogInterface.OnClickListener {

    public final void onClick(DialogInterface dialog, int which) {
    }

    WebLinkHelper$2() {
    }
}
