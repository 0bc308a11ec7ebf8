/*
 * Shows an HTML page in a WebView and hands its links to other apps. The page URL comes from the
 * "p_html_file" extra and falls back to the bundled help page when that extra is null or empty.
 * The activity finishes whenever it is paused.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotra.worldclockweather.helpers.AppUtils;

public class ViewHtmlActivity extends Activity {

	Context activityContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.help);
	    
	    activityContext = this;
	    
	    WebView webDocument = (WebView)findViewById(R.id.webview);
	    Intent i = getIntent();
	    
	    // The default is used when the extra is missing or empty, or when reading it throws.
	    String pageName = "file:///android_asset/help.html";
	    try {
		    pageName = i.getStringExtra("p_html_file");
		    if (pageName != null) {
		    	if (pageName.equals("")) pageName = "file:///android_asset/help.html";
		    } else {
		    	pageName = "file:///android_asset/help.html";
		    }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	pageName = "file:///android_asset/help.html";
	    }
	    
	    WebSettings webSettings = webDocument.getSettings();
	    // JavaScript is enabled for the loaded page.
	    webSettings.setJavaScriptEnabled(true);
	    webDocument.loadUrl(pageName);
	    
	    webDocument.setWebViewClient(new HtmlLinkClient());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen closes it, so a return starts again from onCreate with a fresh page
		// load.
		finish();
	}

	private final class HtmlLinkClient extends WebViewClient {
		/**
		 * Every link click shows its URL in a toast and returns true, so the WebView never
		 * navigates by itself; links that are neither mailto nor http/https do nothing further.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppUtils.showToast(activityContext, url);
			
			// A mailto: URL opens a mail chooser with a fixed recipient and subject. The URL's own
			// recipient is not used.
			if (url.startsWith("mailto:")) {
				AppUtils.showToast(activityContext, getResources().getString(R.string.msg_starting_email_application));
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
	            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "com.zalrotra.worldclockweather");
	            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
	            startActivity(Intent.createChooser(sendIntent, "Send mail..."));
	        }
			else if (url.contains("http://")|| url.contains("https://")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(url));
	            startActivity(i);
			}
			return true;
		}
	}

}
