/*
 * Wraps the system DownloadManager and reports download and licensing results to the Unity object
 * "BGWebClient" as comma-separated strings. instance() lazily creates the shared plugin, stores
 * the DownloadManager in it and registers one completion receiver on the current activity.
 * downloads() enqueues a URL with a timestamp query appended, keeps the final file path as the
 * request description, and polls progress on a thread. On completion the receiver either reports a
 * failure or passes the title, stripped URL and path to startMoveFileThread, which copies the file
 * through moveFile and removes the download entry. getOBBDownloadInfo runs a license check to
 * learn the expansion file names, sizes and URLs.
 */
package com.lorlarix.haeginmodule.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorlarix.vending.licensing.AESObfuscator;
import com.lorlarix.vending.licensing.APKExpansionPolicy;
import com.lorlarix.vending.licensing.LicenseChecker;
import com.lorlarix.vending.licensing.LicenseCheckerCallback;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BGDownloadPlugin {
    private static BGDownloadPlugin plugin = null;

    /**
     * Prefers the SIM's country code and otherwise falls back to the country of the first
     * configured locale, upper-cased in every case; a SIM code "kr" yields "KR", and a locale
     * without a country yields "".
     */
    public static String getCarrierCountryCode() {
        TelephonyManager telephonyMngr = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String cc = telephonyMngr.getSimCountryIso();
        if (cc != null && !cc.equals(""))
        {
            return cc.toUpperCase();
        }

        // Configuration.getLocales exists from API 24 (N); older versions only have the single
        // locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0).getCountry().toUpperCase();
        }
        else
        {
            return UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry().toUpperCase();
        }
    }

    /**
     * Set once in instance() and shared by the receiver, the polling threads and moveFile, so
     * downloads and moveFile assume instance() has already run.
     */
    private DownloadManager dm = null;

    BGDownloadPlugin() {
    }

    /**
     * Not synchronized: the first call must come while UnityPlayer.currentActivity is set. Later
     * calls return the same object without registering another receiver.
     */
    public static BGDownloadPlugin instance() {
        if (plugin == null) {
            plugin = new BGDownloadPlugin();

            plugin.dm = (DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only the completion broadcast is handled; its id selects the single row
                    // queried below, and a missing extra defaults to 0.
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = plugin.dm.query(query);
                        // An id with no row, for example one already removed, is ignored and the
                        // cursor is simply closed.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = c.getInt(columnIndex);

                            int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = c.getInt(columnReason);

                            // Only successful and failed rows are acted on; any other status
                            // leaves the download alone.
                            switch (status) {
                                case DownloadManager.STATUS_SUCCESSFUL:

                                    // 로컬파일명에 같은확장자의 랜덤값이 붙어있으므로,본래의 로컬파일명으로 이동하도록 한다.
                                    plugin.startMoveFileThread(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                                            plugin.detachRandomValue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))),
                                            c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                                            downloadId,
                                            null);
                                    break;
                                case DownloadManager.STATUS_FAILED: {
                                    String errorString = "";
                                    // Maps the failure reason to the text sent to Unity; null
                                    // means nothing is reported from this point.
                                    switch (reason) {
                                        // 일시정지/대기 사유는 실패로 보고하지 않는다.
                                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                        case DownloadManager.PAUSED_UNKNOWN:
                                            errorString = null;
                                            break;
                                        case DownloadManager.ERROR_UNKNOWN:
                                            errorString = "ERROR_UNKNOWN";
                                            break;
                                        case DownloadManager.ERROR_FILE_ERROR:
                                            errorString = "ERROR_FILE_ERROR";
                                            break;
                                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                            errorString = "ERROR_UNHANDLED_HTTP_CODE";
                                            break;
                                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                            errorString = "ERROR_HTTP_DATA_ERROR";
                                            break;
                                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                            errorString = "ERROR_TOO_MANY_REDIRECTS";
                                            break;
                                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                            errorString = "ERROR_INSUFFICIENT_SPACE";
                                            break;
                                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                            errorString = "ERROR_DEVICE_NOT_FOUND";
                                            break;
                                        case DownloadManager.ERROR_CANNOT_RESUME:
                                            errorString = "ERROR_CANNOT_RESUME";
                                            break;
                                        // The copy is still attempted here: on success Unity gets
                                        // "url,0,Success", and only a failed copy reports this
                                        // error name.
                                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:

                                            // 이미 파일이 있다면,
                                            // 새로 다운받은 파일을 해당위치로 옮겨준다.
                                            errorString = null;
                                            plugin.startMoveFileThread(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                                                    plugin.detachRandomValue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))),
                                                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                                                    downloadId,
                                                    "ERROR_FILE_ALREADY_EXISTS");
                                            break;
                                        case 1010:
                                            errorString = "ERROR_BLOCKED";
                                            break;
                                        // Any other reason becomes its number, e.g. an HTTP status
                                        // 404 reported by the manager gives "ERROR_CODE_404".
                                        default:
                                            errorString = "ERROR_CODE_" + reason;
                                            break;
                                    }

                                    // A reported failure removes the download entry, which also
                                    // ends the polling loop in downloads() because its query then
                                    // finds no row. The message has the form
                                    // "url,2,ERROR_INSUFFICIENT_SPACE".
                                    if(errorString != null)
                                    {
                                        nRetryCount = 0;
                                        plugin.dm.remove(downloadId);
                                        UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted", plugin.detachRandomValue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))) + ",2," + errorString);
                                    }
                                }
                                break;
                            }
                        }
                        c.close();
                    }
                }
            };
            // Registration happens only on the first instance() call, so every later download
            // shares this one receiver.
            UnityPlayer.currentActivity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        return plugin;
    }

    /**
     * Builds the main expansion file path "<obbDir>/main.<version>.<package>.obb". A negative
     * versionCode means the installed version, e.g. version 12 of com.x.y gives
     * ".../main.12.com.x.y.obb". Any failure returns "".
     */
    String getObbFilePath(int versionCode) {
        String outStr = "";
        try {
            if (versionCode < 0) {
                PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        UnityPlayer.currentActivity.getPackageName(), 0);
                versionCode = info.versionCode;
            }

            outStr =
                UnityPlayer.currentActivity.getObbDir().getAbsolutePath() +
                "/main." +
                versionCode +
                "." +
                UnityPlayer.currentActivity.getPackageName() +
                ".obb";
        }
        catch (Exception ex) {}
        return outStr;
    }

    /**
     * Derives the OBB folder from the external storage root rather than from getObbDir, and ends
     * with '/', e.g. "<root>/Android/obb/com.x.y/".
     */
    String getWritableObbDir() {
        File dir = Environment.getExternalStorageDirectory();
        return dir.toString() +
                "/Android/obb/" +
                UnityPlayer.currentActivity.getPackageName() +
                "/";
    }

    static byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Reads the "unity.build-id" string from the manifest meta-data; a missing bundle, a missing
     * key or a lookup error each give "".
     */
    public String getUnityBuildId() {
        String buildId = "";
        try
        {
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager()
                    .getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
            {
                buildId = bundle.getString("unity.build-id");
                if (buildId == null)
                {
                    buildId = "";
                }
            }
        }
        catch(Exception ex) {}

        return buildId;
    }

    /**
     * Returns the "haeginsplitappbinsize" integer meta-data as a string. Bundle.getInt returns 0
     * for a missing key, so a missing, zero or negative value gives "-1", while 5000 gives "5000".
     */
    public String getUnitySplitApplicationBinarySize() {
        String binarySize = "-1";
        try
        {
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager()
                    .getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
            {
                int val = bundle.getInt("haeginsplitappbinsize");
                if(val <= 0) {
                    binarySize = "-1";
                }
                else {
                    binarySize = val+"";
                }
            }
        }
        catch(Exception ex) {}

        return binarySize;
    }

    /**
     * Results arrive asynchronously through the callback, not as a return value, and are sent to
     * Unity as "OBBInfo" strings.
     */
    public void getOBBDownloadInfo(final String publicKey) {
        final Context mContext = UnityPlayer.currentActivity;
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        final APKExpansionPolicy aep = new APKExpansionPolicy(mContext,
                new AESObfuscator(SALT, mContext.getPackageName(), deviceId));

        // Clears stored policy data before the check, so the values read in allow() come from this
        // check.
        aep.resetPolicy();

        LicenseChecker checker = new LicenseChecker(mContext, aep, publicKey);
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                int count = aep.getExpansionURLCount();
                String obbinfo = (count)+"";
                if(count != 0)
                {
                    for(int i=0;i<count;i++)
                    {
                        String currentFileName = aep.getExpansionFileName(i);
                        long fileSize = aep.getExpansionFileSize(i);
                        String url = aep.getExpansionURL(i);

                        obbinfo += ","+currentFileName+","+fileSize+","+url;
                    }
                }

                UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", obbinfo);
            }

            @Override
            public void dontAllow(int reason) {
                // Denials report -1 with a reason name or number, e.g. "-1,RETRY". Application
                // errors below use -2, so the first field tells Unity which case occurred.
                switch (reason)
                {
                    case com.lorlarix.vending.licensing.Policy.NOT_LICENSED:
                        UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-1,NOT_LICENSED");
                        break;
                    case com.lorlarix.vending.licensing.Policy.RETRY:
                        UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-1,RETRY");
                        break;
                    default:
                        UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-1,"+reason);
                        break;
                }
            }

            @Override
            public void applicationError(int errorCode) {
                UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-2,"+errorCode);
            }
        });
    }

    private static final int MAX_RETRY_COUNT = 10;
    private static int nRetryCount = 0;

    String detachRandomValue(String urlString) {
        return urlString.substring(0,urlString.indexOf('?'));
    }

    String attachRandomValue(String urlString) {
        //다운받기시작때 url뒤에 랜덤값을 붙여준다.
        return urlString +"?rnd="+ System.currentTimeMillis();
    }

    /**
     * Starts one download and returns its DownloadManager id. dirString is the full destination
     * path: it is stored as the description, read back by the receiver as moveFile's target, and
     * its last segment names the downloaded file.
     */
    long downloads(String urlString, String dirString, String title) {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(plugin.attachRandomValue(urlString)));
        request.setTitle(title);
        request.setVisibleInDownloadsUi(true);
        request.setMimeType("application/octet-stream");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDescription(dirString);

        // The manager writes into the app's external Downloads folder under the destination's file
        // name, and the receiver later copies it to dirString.
        request.setDestinationInExternalFilesDir(UnityPlayer.currentActivity, Environment.DIRECTORY_DOWNLOADS, new File(dirString).getName());

        final long enqueue = dm.enqueue(request);


        // Polls every 300 ms and sends "url,downloaded,total" to Unity whenever the total is
        // known, meaning positive. It stops once the status is successful or the row is gone,
        // which happens after a failure report removes the entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(enqueue);

                    Cursor cursor = plugin.dm.query(q);
                    if (cursor.moveToFirst()) {
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        if (bytes_total > 0) {
                            UnityPlayer.UnitySendMessage("BGWebClient", "NativeDownloadProgressChanged", plugin.detachRandomValue(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))) + "," + bytes_downloaded + "," + bytes_total);
                        }

                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if(DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                            downloading = false;
                        }
                    }
                    else {
                        downloading = false;
                    }
                    cursor.close();

                    //진행상황 조회 간격.
                    try{Thread.sleep(300);}catch(Exception ex){}
                }
            }
        }).start();

        return enqueue;
    }

    /**
     * Copies on a new thread so the broadcast receiver returns quickly. The entry is removed only
     * after moveFile returns, because removing it also deletes the manager's file. The message is
     * "url,0,Success", "url,2,<estr>" when estr is given, or "url,2,CopyFailed <detail>".
     */
    void startMoveFileThread(final String title, final String url, final String dst, final long downloadId, final String estr) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String errorString = plugin.moveFile(dst,downloadId);
                if(errorString == null) {
                    plugin.dm.remove(downloadId);
                    UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted", url + ",0,Success");
                }
                else {

                    plugin.dm.remove(downloadId);

                    if(estr != null) {
                        UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted", url + ",2," + estr);
                    }
                    else {
                        UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted", url + ",2,CopyFailed "+errorString);
                    }
                }
            }
        }).start();
    }

    /**
     * Copies the downloaded file to dst in up to 5 attempts. It returns null on success, or the
     * last attempt's "<dst> <exception> step=<n>" text. step marks how far that attempt got: 2
     * means opening the download failed, 3 opening dst, 4 the copy loop, and 5 the flush.
     */
    String moveFile(String dst, long downloadId) {
        String errStr = null;
        String str = null;

        int step = 0;
        for(int i=0;i<5;i++) {
            errStr = null;
            InputStream is = null;
            OutputStream os = null;
            try {

                step = 1;
                File file = new File(dst);

                step = 2;
                is = new ParcelFileDescriptor.AutoCloseInputStream(dm.openDownloadedFile(downloadId));

                step = 3;
                // FileOutputStream truncates an existing dst and fails if its folder does not
                // exist, which shows up as step=3.
                os = new FileOutputStream(file);
                byte[] baf = new byte[1024];
                int len;
                long lenTotal = 0;
                step = 4;
                while((len = is.read(baf)) > 0) {
                    lenTotal += len;
                    os.write(baf, 0, len);
                }

                step = 5;
                os.flush();
                step = 6;
            }
            catch (Exception ex) {
                errStr = ex.toString();
            }
            finally {
                // Both streams are closed after every attempt, including failed ones, before a
                // retry reopens them; close errors are ignored.
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Exception e) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (Exception e) {
                    }
                }
            }


            if(errStr == null) {
                str = null;
                break;
            }
            else {
                // Only the latest failure is kept. A 100 ms pause follows every failed attempt,
                // including the fifth, so a total failure takes at least about half a second.
                str = dst+" "+errStr+" step="+step;
                try { Thread.sleep(100); } catch (Exception e) { }
            }
        }

        return str;
    }
}
