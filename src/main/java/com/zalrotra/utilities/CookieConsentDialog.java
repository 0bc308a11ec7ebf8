/*
 * Shows a consent dialog whose text comes from a string resource with web addresses made tappable,
 * and records acceptance through the given PrefsStore under the "cookie_consent" key. Nothing is
 * written unless the accept button is pressed.
 */
package com.zalrotra.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.zalrotra.worldclockweather.R;

public final class CookieConsentDialog{

    private static AlertDialog dialog = null;

    public static void showCookieConsent(final Context context, final PrefsStore prefsStore) {

        TextView msg = new TextView(context);
        msg.setTextSize(15.0f);
        msg.setPadding(25, 10, 25, 35);
        SpannableString s = new SpannableString(context.getText(R.string.consentText));
        // Linkify wraps each web URL in the text in a clickable span; the movement method set
        // below is what lets taps on those spans open them.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        msg.setText(s);
        msg.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        dialog = builder.create();

        builder.setTitle(context.getResources().getString(R.string.consentTitle));
        builder.setView(msg);
        builder.setNeutralButton(context.getResources().getString(R.string.acceptButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only this button sets the flag; closing the dialog any other way leaves
                        // the stored value as it was.
                        prefsStore.putBoolean("cookie_consent", true);
                    }
        });
        builder.show();

        dialog.dismiss();
    }
}
