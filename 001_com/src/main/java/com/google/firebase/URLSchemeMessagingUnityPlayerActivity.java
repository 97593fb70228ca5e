package com.google.firebase;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorlarix.haeginmodule.urlscheme.URLSchemePlugin;

/**
 * Activity that forwards view intents delivered while the app is already running to
 * URLSchemePlugin, so the scripts can read the link later.
 */
public class URLSchemeMessagingUnityPlayerActivity extends MessagingUnityPlayerActivity
{
    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);
        Log.d("Unity URLSchemeActivity", "here " + intent.getAction());
        try {
            // Compares references, not string contents, so this matches only when the action is
            // the same interned constant instance.
            if ( intent.getAction() == "android.intent.action.VIEW" )
            {
                Uri uri = intent.getData();
                if ( uri != null )
                {
                    Log.d("Unity URLSchemeActivity", "urlscheme " + uri.toString());
                    URLSchemePlugin.instance().setUrlScheme(uri.toString());
                }
            }
        }
        catch(Exception exception)
        {
            Log.d("Unity URLSchemeActivity", exception.toString());
        }
    }
}
