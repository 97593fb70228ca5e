/*
 * Keeps one pending deep-link URL in a lazily created shared instance and delivers it to the Unity
 * object "LorlarixURLSchemeListener" through its NativeOpenURL method. The activity fills the URL
 * through setUrlScheme when a new intent arrives. nativeCheckURLScheme sends that stored URL, or
 * else the VIEW data of the activity's current intent. nativeClearURLScheme wipes both sources so
 * the same link is not sent again on the next check.
 */
package com.lorlarix.haeginmodule.urlscheme;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class URLSchemePlugin{
    private static URLSchemePlugin plugin = null;
    private String urlscheme = null;

    URLSchemePlugin(){
    }
    /**
     * Creates the single instance on the first call; the activity and the Unity-side calls share
     * its urlscheme field.
     */
    public  static URLSchemePlugin instance(){
        if (plugin == null)
            plugin = new URLSchemePlugin();
            
        return plugin;
    }
    
    public void setUrlScheme(String strURLScheme)
    {
        urlscheme = strURLScheme;
    }
    
    public boolean nativeCheckURLScheme()
    {
        try
        {
            // A URL stored from onNewIntent takes precedence over the activity's intent.
            if ( urlscheme != null )
            {
                UnityPlayer.UnitySendMessage("LorlarixURLSchemeListener", "NativeOpenURL", urlscheme);
                Log.d("Unity URLScheme0 ", "return true");
                return true;
            }
            Log.d("Unity URLScheme1 ", "getAction() = " + UnityPlayer.currentActivity.getIntent().getAction());
            
            // This falls back to the intent currently held by the activity, which covers an app
            // launched directly by a link.
            if ( "android.intent.action.VIEW".equals(UnityPlayer.currentActivity.getIntent().getAction()) )
            {
                Uri uri = UnityPlayer.currentActivity.getIntent().getData();
                if ( uri != null )
                {
                    urlscheme = uri.toString();
                }
            
                Log.d("Unity URLScheme2 ", "urlScheme = " + urlscheme);
                if ( urlscheme != null )
                {
                    UnityPlayer.UnitySendMessage("LorlarixURLSchemeListener", "NativeOpenURL", urlscheme);
                    Log.d("Unity URLScheme3 ", "return true");
                    return true;
                }
            }
        }
        catch(Exception exception)
        {
            Log.d("Unity URLScheme4 ", exception.toString());
        }
        
        // This is reached when no link was found or an exception occurred, and it leaves no stale
        // URL behind.
        urlscheme = null;
        return false;
    }
    
    public void nativeClearURLScheme()
    {
        try
        {
            UnityPlayer.currentActivity.getIntent().replaceExtras(new  Bundle());
            // Blanking the action makes the VIEW check in nativeCheckURLScheme fail afterwards;
            // otherwise the launch link would be resent on every check.
            UnityPlayer.currentActivity.getIntent().setAction("");
            UnityPlayer.currentActivity.getIntent().setData(null);
            UnityPlayer.currentActivity.getIntent().setFlags(0);
        }
        catch(Exception exception)
        {
        }
        
        urlscheme = null;
    }
}
