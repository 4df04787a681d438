/*
 * Opens the device's mail app with a message already filled in. It builds a mailto SENDTO intent
 * from the call's recipient, subject and text, then starts it. The call is resolved once the
 * activity has started, not when the mail is sent.
 */
package com.siemens;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

/**
 * Capacitor plugin that hands a mail (recipient, subject and text) to the phone's mail app.
 */
@NativePlugin()
public class SendMailService extends Plugin {

    @PluginMethod()
    public void sendMail(PluginCall call) {
        String recipient = call.getString("recipient");
        // Recipient is the only required option; subject and text fall back to empty strings.
        if (recipient == null) {
            call.error("no recipient provided");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        intent.putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", ""));
        intent.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
        // Starting an activity from a context that is not an Activity needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app handles mailto, Android throws ActivityNotFoundException here and success is
        // never reached.
        getContext().startActivity(intent);
        call.success();
    }
}
