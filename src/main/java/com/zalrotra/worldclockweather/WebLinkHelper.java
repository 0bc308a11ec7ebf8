package com.zalrotra.worldclockweather;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotra.worldclockweather.helpers.AppUtils;

/**
 * Holds no state or methods of its own. The link handling is in its nested classes LinkClient and
 * CloseClickListener.
 */
public final class WebLinkHelper {

    public WebLinkHelper() {
    }

    /**
     * Keeps the context used for the toast and for starting every activity.
     */
    static final class LinkClient extends WebViewClient {

        LinkClient(Context context) {
            super();
            this.context = context;
        }

        /**
         * Returning true in every case keeps the WebView from loading any url itself, so a url
         * matching neither branch is simply dropped.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only a mailto: url opens mail; a web link that merely contains that word opens as a page.
            if (url.startsWith("mailto:")) {
                AppUtils.showToast(context,
                        context.getResources().getString(R.string.msg_starting_email_application));

                // The address written in the mailto url is not read. The mail always goes to the
                // fixed address, with the package name as subject and an empty body.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"contact@app.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "com.zalrotra.worldclockweather");
                i.putExtra(Intent.EXTRA_TEXT, "");
                context.startActivity(Intent.createChooser(i, "Send mail..."));
            } else if (url.contains("http://") || url.contains("https://") || url.contains("file:///")) {
                try {
                    Intent htmlIntent = new Intent(context,
                            com.zalrotra.worldclockweather.ViewHtmlActivity.class);
                    htmlIntent.putExtra("p_html_file", url);
                    context.startActivity(htmlIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        private final Context context;
    }

    /**
     * onClick is empty, so pressing a button with this listener does nothing beyond the dialog's
     * own handling.
     */
    static final class CloseClickListener implements DialogInterface.OnClickListener {

        public final void onClick(DialogInterface dialog, int which) {
        }

        CloseClickListener() {
        }
    }
}
