/*
 * Tests under Robolectric how deep links reach Unity: each test launches the activity with an
 * intent, sometimes delivers a second one, then calls nativeCheckURLScheme and reads back what the
 * UnityPlayer stub logged. A link is expected as exactly one NativeOpenURL message to
 * LorlarixURLSchemeListener, while a plain ACTION_MAIN launch, or a clear before the check, must
 * return false and log nothing.
 */
package com.lorlarix.haeginmodule.urlscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.URLSchemeMessagingUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class URLSchemePluginTest {
    private static final String LINK = "game://open?item=7";

    /**
     * Static fields can outlive one test in the shared test runtime, so plugin is set to null
     * before each test.
     */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(URLSchemePlugin.class, "plugin", null);
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * setup() drives the activity through create, start and resume, as a real launch would.
     */
    private static ActivityController<URLSchemeMessagingUnityPlayerActivity> launch(Intent intent) {
        return Robolectric.buildActivity(URLSchemeMessagingUnityPlayerActivity.class, intent).setup();
    }

    /**
     * Returns the logged texts in order, each as "gameObject.method(message)".
     */
    private static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchLinkIsSent() {
        launch(view(LINK));
        assertTrue(URLSchemePlugin.instance().nativeCheckURLScheme());
        assertEquals(Arrays.asList("LorlarixURLSchemeListener.NativeOpenURL(" + LINK + ")"), messages());
    }

    @Test
    public void launchWithoutViewSendsNothing() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(URLSchemePlugin.instance().nativeCheckURLScheme());
        assertTrue(messages().isEmpty());
    }

    @Test
    public void linkWhileRunningIsSent() {
        // newIntent hands the link to the already running activity instead of a fresh launch.
        launch(new Intent(Intent.ACTION_MAIN)).newIntent(view("game://later"));
        assertTrue(URLSchemePlugin.instance().nativeCheckURLScheme());
        assertEquals(Arrays.asList("LorlarixURLSchemeListener.NativeOpenURL(game://later)"), messages());
    }

    @Test
    public void clearForgetsLaunchAndStoredLinks() {
        // Neither the launch link nor the later one may be sent once cleared.
        launch(view(LINK)).newIntent(view("game://later"));
        URLSchemePlugin.instance().nativeClearURLScheme();
        assertFalse(URLSchemePlugin.instance().nativeCheckURLScheme());
        assertTrue(messages().isEmpty());
    }
}
