/*
 * Shows an about screen with the app version, author and link texts. onCreate inflates the layout,
 * sends every link, image and the OK button through one shared click listener, and fills in the
 * texts. The listener switches on the clicked view's id. Web links open an ACTION_VIEW intent, the
 * EULA and credits open ViewHtmlActivity with an asset page, OK closes the screen, and the two
 * images only bump counters.
 */
package com.zalrotra.worldclockweather;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class About extends FragmentActivity {
	
	/**
	 * Tap counters that the click listener increments for the image and debugImage views; they
	 * start at zero for each new activity instance.
	 */
	int imageClickCount = 0;
	int debugClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.about);
       
       ImageView imageView = (ImageView) findViewById(R.id.image);
       TextView textAuthor = (TextView) findViewById(R.id.textAuthor);
       TextView textWebsite = (TextView) findViewById(R.id.textWebsite);
       TextView textPrivacyPolicy = (TextView) findViewById(R.id.textPrivacyPolicy);
       TextView textEULA = (TextView) findViewById(R.id.textEULA);
       TextView textCredits = (TextView) findViewById(R.id.textCredits);
       TextView textMarketLink = (TextView) findViewById(R.id.textMarketLink);
       TextView textTwitter = (TextView) findViewById(R.id.textTwitter);
       ImageView imgTwitter = (ImageView) findViewById(R.id.imgTwitter);
       ImageView debugImage = (ImageView) findViewById(R.id.debugImage);
       Button btnOk = (Button) findViewById(R.id.btnOk);
       
       // clickListener is a field initialised when the activity is constructed, so it is already
       // non-null here even though it is declared below onCreate.
       imageView.setOnClickListener(clickListener);
       debugImage.setOnClickListener(clickListener);
       textMarketLink.setOnClickListener(clickListener);
       textWebsite.setOnClickListener(clickListener);
       textTwitter.setOnClickListener(clickListener);
       imgTwitter.setOnClickListener(clickListener);
       textPrivacyPolicy.setOnClickListener(clickListener);
       textEULA.setOnClickListener(clickListener);
       textCredits.setOnClickListener(clickListener);
       
       // getInstallerPackageName returns null when the installer is unknown. The null check keeps
       // toLowerCase from throwing, and such installs keep the store link visible.
       String installer = this.getPackageManager().getInstallerPackageName(this.getPackageName()); 
       boolean isAmazon = installer != null && installer.toLowerCase().startsWith("com.amazon");
       
       // GONE takes the store link out of the layout entirely when the installer package name
       // starts with the checked prefix, rather than leaving blank space.
       if (isAmazon) textMarketLink.setVisibility(View.GONE);
       
       btnOk.setOnClickListener(clickListener);
       
       // get version info
       try {
           // Any exception from this first lookup jumps to the outer catch, which skips the author
           // and link texts and shows the exception text in a long toast.
           PackageInfo info = this.getPackageManager().getPackageInfo("com.zalrotra.worldclockweather", 0);
           String appName = this.getApplicationContext().getString(R.string.app_name);
       	   try {
       			info = this.getPackageManager().getPackageInfo("com.zalrotra.worldclockweather", 0);
       			appName = this.getApplicationContext().getString(R.string.app_name);
       			// The version line is built as the app_name text, " version ", the manifest
       			// versionName and a trailing space.
       			TextView textView = (TextView) findViewById(R.id.textVersion);
       			textView.setText(appName + " version " + info.versionName + " ");
       		} catch (PackageManager.NameNotFoundException e) {
       			e.printStackTrace();
       		}
	        
	        textAuthor.setText("by Acme Labs");
	        // The store link label is the app_name resource text followed by a fixed suffix.
	        textMarketLink.setText(appName + " on Google Play");
	        textWebsite.setText("Acme Labs homepage");
	    } catch( Exception e ) {
	        e.printStackTrace();
	        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	    }
    }    
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Ids not listed fall out of the switch and nothing happens.
        	switch (v.getId()) {
        	case R.id.image:
        		imageClickCount++;
        		break;
        	case R.id.debugImage:
        		debugClickCount++;
        		break;
        	case R.id.textMarketLink:
        		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.zalrotra.worldclockweather");
        	    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        	    startActivity(intent);
        		break;
        	case R.id.textWebsite:
        		uri = Uri.parse("http://www.acmelabs.example");
        	    intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        	    startActivity(intent);        		
        		break;
        	// Both Twitter views share one case, so tapping either the text or the icon opens the
        	// same profile address.
        	case R.id.textTwitter:
        	case R.id.imgTwitter:
        		uri = Uri.parse("https://twitter.com/intent/user?screen_name=acmelabs");
        	    intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        	    startActivity(intent);        		
        		break;
        	case R.id.btnOk:
        		// finish closes only this screen, and the screen that opened it shows again.
        		finish();
        		break;
        	case R.id.textPrivacyPolicy:
        		uri = Uri.parse("http://acmelabs.example/p/privacy-policy.html");
        	    intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        	    startActivity(intent);        		
        		break;
        	case R.id.textEULA:
        		// The EULA and credits stay inside the app: ViewHtmlActivity gets the asset URL
        		// under the "p_html_file" extra.
        		intent = new Intent(getBaseContext(), ViewHtmlActivity.class);
                intent.putExtra("p_html_file", "file:///android_asset/EULA.html");
        		startActivity(intent);
        		break;
        	case R.id.textCredits:
        		intent = new Intent(getBaseContext(), ViewHtmlActivity.class);
                intent.putExtra("p_html_file", "file:///android_asset/credits.html");
        		startActivity(intent);
        		break;
        	}        	
        }
    };
}
