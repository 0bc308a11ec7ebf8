package com.zalrotra.worldclockweather;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotra.worldclockweather.helpers.AppUtils;

/**
 * WebView client that takes over every link. Mail links open a mail chooser, and web or file links
 * open in ViewHtmlActivity.
 */
final class WebLinkHelper$1 extends WebViewClient {

    WebLinkHelper$1(Context context1) {
        super();
        context = context1;
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only a mailto: url opens mail; a web link that merely contains that word opens as a page.
        if (url.startsWith("mailto:")) {
            AppUtils.showToast(context,
                    context.getResources().getString(R.string.msg_starting_email_application));

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"contact@app.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "com.zalrotra.worldclockweather");
            i.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(i, "Send mail..."));
        } else if (url.contains("http://") || url.contains("https://") || url.contains("file:///")) {
            try {
                Intent _configAdviceIntent = new Intent(context,
                        com.zalrotra.worldclockweather.ViewHtmlActivity.class);
                _configAdviceIntent.putExtra("p_html_file", url);
                context.startActivity(_configAdviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Always returns true, so the WebView never loads a clicked url itself, even one that
        // matched neither branch.
        return true;
    }

    private final Context context;
}
