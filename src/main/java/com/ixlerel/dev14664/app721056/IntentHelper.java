/*
 * Starts view intents for links and turns intent: and sms links into intents another app can take.
 */
package com.ixlerel.dev14664.app721056;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links in other apps.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** Views the link in another app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens an app link, an intent: link by its intent; false when no app takes it. */
    public static boolean tryOpen(Context context, Uri uri) {
        try {
            Intent intent;
            if ("intent".equals(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With BROWSABLE added and component and selector cleared, the system picks the
                // target by action, data and categories, not by a class the link names.
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException | URISyntaxException e) {
            // A malformed intent: link, a refused launch or no handler all end here as false
            // instead of an exception.
            return false;
        }
    }

    /** A message to the number of an sms: or smsto: link, with its body query as the text. */
    public static Intent createIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        int query = part.indexOf('?');
        // sms:555?body=Hi gives smsto:555 with sms_body Hi; without a '?' the whole part is the
        // number.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (query >= 0 ? part.substring(0, query) : part)));
        for (String parameter : query >= 0 ? part.substring(query + 1).split("&") : new String[0]) {
            // Only body= is read; if it repeats, the last value wins because putExtra overwrites.
            if (parameter.startsWith("body=")) {
                intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
            }
        }
        return intent;
    }
}
