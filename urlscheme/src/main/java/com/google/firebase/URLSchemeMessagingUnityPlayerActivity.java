/*
 * Passes deep-link URLs that arrive while the activity is already running to the shared
 * URLSchemePlugin. A VIEW intent's URI string is only stored there; it reaches Unity later, when
 * nativeCheckURLScheme is called.
 */
package com.google.firebase;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorlarix.haeginmodule.urlscheme.URLSchemePlugin;

public class URLSchemeMessagingUnityPlayerActivity extends MessagingUnityPlayerActivity
{
    @Override
    protected void onNewIntent (Intent intent)
    {
        // The base class handles the intent first, and only then is the URI read.
        super.onNewIntent(intent);
        Log.d("Unity URLSchemeActivity", "here " + intent.getAction());
        try {
            if ( "android.intent.action.VIEW".equals(intent.getAction()) )
            {
                Uri uri = intent.getData();
                if ( uri != null )
                {
                    Log.d("Unity URLSchemeActivity", "urlscheme " + uri.toString());
                    // This only stores the URL and sends nothing to Unity, so a newer link
                    // overwrites one that has not been checked yet.
                    URLSchemePlugin.instance().setUrlScheme(uri.toString());
                }
            }
        }
        catch(Exception exception)
        {
            // Any failure is logged and swallowed, so a malformed intent cannot crash the
            // activity.
            Log.d("Unity URLSchemeActivity", exception.toString());
        }
    }
}
