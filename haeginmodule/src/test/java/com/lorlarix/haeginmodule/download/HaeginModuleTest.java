/*
 * Tests the plug-in under Robolectric: each test launches UnityPlayerActivity, calls the plug-in
 * directly and checks return values or the UnitySendMessage lines that ShadowLog captures. License
 * outcomes come from fake Play Store binders bound through the shadow application. Downloads go to
 * a local HttpServer through the DownloadManager shadow, and await polls for their asynchronous
 * messages.
 */
package com.lorlarix.haeginmodule.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.RefusingLicensingService;
import com.lorlarix.haeginmodule.NetworkInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * xxhdpi has 3 pixels per dp, so 360x640 dp gives the 1080x1920 pixels that deviceInfo expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HaeginModuleTest {
    private static final String LICENSING = "com.android.vending.licensing.ILicensingService";
    /**
     * 14 bytes, which serve as the Content-Length and as both numbers in the progress message.
     */
    private static final byte[] BODY = "expansion file".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File dest;

    @Before
    public void newProcess() {
        // Clears the static singleton so that instance() creates the plug-in afresh in each test.
        ReflectionHelpers.setStaticField(BGDownloadPlugin.class, "plugin", null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Activity launch() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Tries up to 200 times with 50 ms between tries, about 10 s, returning the first logged
     * message that starts with start. With idle set, it runs main-looper tasks on each try, which
     * messages posted to the main thread need. The failure message lists every captured message.
     */
    private static String await(String start, boolean idle) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (String message : messages()) {
                if (message.startsWith(start)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + start + " in " + messages());
    }

    @Test
    public void deviceInfo() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        launch();
        assertEquals("Carrier", NetworkInfo.getNetworkOperatorName());
        assertEquals(1080, NetworkInfo.getDisplayWidth());
        assertEquals(1920, NetworkInfo.getDisplayHeight());
    }

    @Test
    public void carrierCountryFromSimElseLocale() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("kr");
        launch();
        assertEquals("KR", BGDownloadPlugin.getCarrierCountryCode());
        // The SIM value is read on each call; with an empty SIM country the answer falls back to
        // the locale, which is US by default here.
        shadowOf(telephony).setSimCountryIso("");
        assertEquals("US", BGDownloadPlugin.getCarrierCountryCode());
    }

    @Test
    public void obbPaths() {
        // Set before launch; getObbFilePath(-1) uses this version code, and an explicit version
        // such as 7 replaces it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 12;
        Activity activity = launch();
        BGDownloadPlugin plugin = BGDownloadPlugin.instance();
        // Before any external directory exists the path is empty.
        assertEquals("", plugin.getObbFilePath(-1));

        ShadowEnvironment.addExternalDir("sdcard");
        String obbDir = activity.getObbDir().getAbsolutePath();
        assertEquals(obbDir + "/main.12." + app.getPackageName() + ".obb", plugin.getObbFilePath(-1));
        assertEquals(obbDir + "/main.7." + app.getPackageName() + ".obb", plugin.getObbFilePath(7));
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/" + app.getPackageName() + "/",
                plugin.getWritableObbDir());
    }

    @Test
    public void buildValuesFromMetaData() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("unity.build-id", "build-5");
        info.applicationInfo.metaData.putInt("haeginsplitappbinsize", 4096);
        launch();
        BGDownloadPlugin plugin = BGDownloadPlugin.instance();
        assertEquals("build-5", plugin.getUnityBuildId());
        assertEquals("4096", plugin.getUnitySplitApplicationBinarySize());

        // Replacing metaData after launch changes the answers, so both values are read on each
        // call, with "" and "-1" when the keys are absent.
        info.applicationInfo.metaData = new Bundle();
        assertEquals("", plugin.getUnityBuildId());
        assertEquals("-1", plugin.getUnitySplitApplicationBinarySize());
    }

    private void playStore(IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(LICENSING).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), service);
    }

    private List<String> obbInfo() {
        launch();
        // The key cannot be decoded as a public key, so no signed answer can verify.
        BGDownloadPlugin.instance().getOBBDownloadInfo("not a key");
        // Delivers the results that the license check posts to the main thread before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return messages();
    }

    @Test
    public void obbInfoRefusedByPlayStore() {
        playStore(new RefusingLicensingService());
        assertEquals("[BGWebClient.OBBInfo(-1,NOT_LICENSED)]", obbInfo().toString());
    }

    @Test
    public void obbInfoRetryWithoutPlayStore() {
        // bindService for this action now returns false, which LicenseChecker answers with RETRY.
        shadowOf(app).declareActionUnbindable(LICENSING);
        assertEquals("[BGWebClient.OBBInfo(-1,RETRY)]", obbInfo().toString());
    }

    /** Answers checkLicense with the given code, claiming "licensed" data under a forged signature. */
    private static class AnsweringService extends Binder {
        private final int answer;

        AnsweringService(int answer) {
            this.answer = answer;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            data.enforceInterface(LICENSING);
            // Follows the layout that verifiedExtras parses, echoing the nonce and package name
            // read in the order LicenseChecker writes them, so only the signature check can reject
            // it.
            String signedData = "0|" + data.readLong() + "|" + data.readString() + "|1|1|1:FILE_URL1=x";
            Parcel result = Parcel.obtain();
            result.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
            result.writeInt(answer);
            result.writeString(signedData);
            // A fixed base64 string that was not made with any key the app holds.
            result.writeString("Zm9yZ2Vk");
            // One-way call to the listener binder that was sent with the request.
            data.readStrongBinder().transact(FIRST_CALL_TRANSACTION, result, null, FLAG_ONEWAY);
            return true;
        }
    }

    @Test
    public void forgedLicenceIsRefused() {
        // Answer 0 claims LICENSED, but the signature fails and the plug-in reports NOT_LICENSED.
        playStore(new AnsweringService(0));
        assertEquals("[BGWebClient.OBBInfo(-1,NOT_LICENSED)]", obbInfo().toString());
    }

    @Test
    public void serverErrorReachesUnity() {
        playStore(new AnsweringService(3));
        assertEquals("[BGWebClient.OBBInfo(-2,3)]", obbInfo().toString());
    }

    /** Serves BODY as /main.obb, starts downloads() of the file name to dest and answers its URL. */
    private String download(String name) throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/main.obb");
                // Any path other than /main.obb gets a 404; a length of -1 means no body is sent.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(found ? BODY : new byte[0]);
                out.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        // A new temp directory for each test; the file itself is not created here.
        dest = new File(Files.createTempDirectory("obb").toFile(), name);
        launch();
        BGDownloadPlugin.instance().downloads(url, dest.getPath(), name);
        return url;
    }

    @Test
    public void downloadCompletes() throws Exception {
        String url = download("main.obb");
        // Waits without idling the main looper; once the whole body has been read, both numbers
        // are 14.
        await("BGWebClient.NativeDownloadProgressChanged(" + url + "," + BODY.length + "," + BODY.length + ")", false);
        // The completion arrives only when the main looper is idled, hence true.
        assertEquals("BGWebClient.NativeAsyncCompleted(" + url + ",0,Success)", await("BGWebClient.NativeAsyncCompleted", true));
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void missingDownloadFails() throws Exception {
        String url = download("missing.obb");
        // The 404 becomes the failure reason, reported as code 2 and ERROR_CODE_404; the shadow
        // never opens the destination file for codes of 400 and above.
        assertEquals("BGWebClient.NativeAsyncCompleted(" + url + ",2,ERROR_CODE_404)", await("BGWebClient.NativeAsyncCompleted", true));
        assertFalse(dest.exists());
    }
}
