/*
 * Plays the host side of a Unity game on Robolectric so that the plug-ins' real answers can be
 * read off the console. run() first fills in the fake device and package, then builds the game
 * activity and sends it a second link, then calls the plug-ins one by one. Each plug-in call goes
 * through call(), which prints its result and then any UnitySendMessage lines logged since the
 * last print. printMessages() tracks the printed lines in shown and also reports when a download's
 * completion message appears, which ends the final wait loop.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.RefusingLicensingService;
import com.google.firebase.URLSchemeMessagingUnityPlayerActivity;
import com.lorlarix.haeginmodule.NetworkInfo;
import com.lorlarix.haeginmodule.download.BGDownloadPlugin;
import com.lorlarix.haeginmodule.urlscheme.URLSchemePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Unity's part: the device and the game's build set their values from -D properties, the
 * game's activity starts with a link, and each plug-in call is made by name, as the scripts make
 * it through JNI. Every return value and every UnitySendMessage is printed. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the first UnitySendMessage log entry not yet printed; each log line is printed
     * exactly once because every printMessages() pass continues from here.
     */
    private int shown = 0;

    /**
     * Reads a -D system property, giving fallback when it is unset, so each device or build value
     * can be overridden from the command line.
     */
    private static String arg(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    /**
     * Returns true only if a line printed in this pass starts with the completion message; a
     * completion already printed by an earlier pass is not reported again.
     */
    private boolean printMessages() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnitySendMessage");
        boolean completed = false;
        for (; shown < items.size(); shown++) {
            System.out.println("    UnitySendMessage " + items.get(shown).msg);
            completed |= items.get(shown).msg.startsWith("BGWebClient.NativeAsyncCompleted");
        }
        return completed;
    }

    /**
     * Picks the first method declared on type itself (inherited methods are not searched) whose
     * name and parameter count match; parameter types are not compared, so for same-arity
     * overloads the choice follows getDeclaredMethods' order. Pass null as target for static
     * methods.
     */
    private Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                // Lets private plug-in methods be called the way JNI would call them.
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                // Prints, for example, "BGDownloadPlugin.getObbFilePath[-1] -> /path"; the int
                // argument arrives boxed and invoke unboxes it.
                System.out.println(type.getSimpleName() + "." + name + Arrays.toString(args) + " -> " + result);
                printMessages();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // All device and package values are set here, before the activity is built below.
        shadowOf(telephony).setNetworkOperatorName(arg("operator", "Example Carrier"));
        shadowOf(telephony).setSimCountryIso(arg("simCountry", "kr"));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = Integer.parseInt(arg("versionCode", "12"));
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("unity.build-id", arg("buildId", "example-build"));
        info.applicationInfo.metaData.putInt("haeginsplitappbinsize", Integer.parseInt(arg("splitSize", "1048576")));
        ShadowEnvironment.addExternalDir(arg("externalDir", "sdcard"));
        // Sends bindService for the licensing intent to RefusingLicensingService; HaeginModuleTest
        // shows the OBB info then reports NOT_LICENSED rather than RETRY.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), new RefusingLicensingService());

        // setup() takes the activity through create, start and resume, with the first link as its
        // launch intent.
        ActivityController<URLSchemeMessagingUnityPlayerActivity> game = Robolectric.buildActivity(
                URLSchemeMessagingUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(arg("link", "game://open?item=1")))).setup();
        URLSchemePlugin urlScheme = URLSchemePlugin.instance();
        call(URLSchemePlugin.class, urlScheme, "nativeCheckURLScheme");
        // Delivers the second link to the running activity as a new intent, so the next check
        // shows whether the stored link changed.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg("link2", "game://open?item=2"))));
        call(URLSchemePlugin.class, urlScheme, "nativeCheckURLScheme");
        call(URLSchemePlugin.class, urlScheme, "nativeClearURLScheme");
        call(URLSchemePlugin.class, urlScheme, "nativeCheckURLScheme");

        call(NetworkInfo.class, null, "getNetworkOperatorName");
        call(NetworkInfo.class, null, "getDisplayWidth");
        call(NetworkInfo.class, null, "getDisplayHeight");
        call(BGDownloadPlugin.class, null, "getCarrierCountryCode");
        Object download = call(BGDownloadPlugin.class, null, "instance");
        call(BGDownloadPlugin.class, download, "getObbFilePath", -1);
        call(BGDownloadPlugin.class, download, "getWritableObbDir");
        call(BGDownloadPlugin.class, download, "getUnityBuildId");
        call(BGDownloadPlugin.class, download, "getUnitySplitApplicationBinarySize");
        call(BGDownloadPlugin.class, download, "getOBBDownloadInfo", arg("publicKey", ""));
        // Runs the main-looper tasks queued by the license check so that their messages are logged
        // before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        printMessages();

        call(BGDownloadPlugin.class, download, "downloads", arg("url", "http://127.0.0.1:8000/main.obb"),
                arg("dest", new File(System.getProperty("java.io.tmpdir"), "main.obb").getPath()), "main");
        // Polls for up to 600 rounds of 100 ms, about 60 s, and idles the main looper each round
        // so that the download's completion can be handled; the loop stops early once
        // NativeAsyncCompleted is printed.
        for (int i = 0; i < 600 && !printMessages(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
