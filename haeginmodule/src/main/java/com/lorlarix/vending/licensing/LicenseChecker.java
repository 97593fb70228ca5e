/*
 * Runs one license check at a time. checkAccess stores the callback and a fresh nonce, then binds
 * to the Play Store service. onServiceConnected sends the request over that binding, and the
 * service answers by calling ResultListener. That call goes to verifyLicense, which maps the
 * server's code to a Policy code. finish() then unbinds, gives the code to the Policy and calls
 * the callback according to the Policy's verdict. The methods that share callback and nonce are
 * synchronized, and a second checkAccess before the answer replaces both.
 */
package com.lorlarix.vending.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks Google Play's licensing service whether this app is licensed, checks the signed answer
 * with the app's public key and hands the verdict to the Policy and then to the callback.
 */
public class LicenseChecker implements ServiceConnection {
    private static final String SERVICE = "com.android.vending.licensing.ILicensingService";
    private static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";

    // The server's response codes.
    private static final int LICENSED = 0x0;
    /**
     * These server codes are distinct from Policy's codes, 0x100 to 0x102, which are the ones
     * passed to the callback's allow and dontAllow.
     */
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;
    private static final int ERROR_CONTACTING_SERVER = 0x101;

    private final Context context;
    private final Policy policy;
    /**
     * Null when the key cannot be parsed; verification with it then throws, the exception is
     * caught, and every LICENSED answer is turned into NOT_LICENSED.
     */
    private PublicKey publicKey;
    private LicenseCheckerCallback callback;
    private long nonce;

    public LicenseChecker(Context context, Policy policy, String base64PublicKey) {
        this.context = context;
        this.policy = policy;
        try {
            publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
            publicKey = null;
        }
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // A verdict already stored by the Policy answers at once, with no binding.
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
            return;
        }
        this.callback = callback;
        // The service must echo this nonce in its signed data, which ties the answer to this
        // request.
        nonce = new SecureRandom().nextLong();
        boolean bound;
        try {
            bound = context.bindService(new Intent(SERVICE).setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // A failed bind goes through finish, whose unbind ignores the "not bound" error.
        if (!bound) {
            finish(Policy.RETRY, null);
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        // The request carries, in order, the interface token, nonce, package name and listener
        // binder, and the service reads it in that order. FLAG_ONEWAY with a null reply means the
        // answer arrives later through ResultListener.
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE);
            data.writeLong(nonce);
            data.writeString(context.getPackageName());
            data.writeStrongBinder(new ResultListener());
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } catch (Exception e) {
            // Any failure while sending counts as RETRY.
            finish(Policy.RETRY, null);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private class ResultListener extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes go to Binder's default handling.
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException when the caller's token is not the
            // listener interface.
            data.enforceInterface(LISTENER);
            verifyLicense(data.readInt(), data.readString(), data.readString());
            return true;
        }
    }

    synchronized void verifyLicense(int responseCode, String signedData, String signature) {
        switch (responseCode) {
            case LICENSED:
            case LICENSED_OLD_KEY:
                Map<String, String> extras = verifiedExtras(signedData, signature);
                // A LICENSED claim whose signature or contents fail the checks becomes
                // NOT_LICENSED.
                finish(extras != null ? Policy.LICENSED : Policy.NOT_LICENSED, extras);
                break;
            case NOT_LICENSED:
                finish(Policy.NOT_LICENSED, null);
                break;
            case ERROR_SERVER_FAILURE:
            case ERROR_OVER_QUOTA:
            case ERROR_CONTACTING_SERVER:
                finish(Policy.RETRY, null);
                break;
            // Codes not listed here, for example 3, bypass the Policy and reach applicationError;
            // HaeginModuleTest expects OBBInfo(-2,3) for that case.
            default:
                unbind();
                callback.applicationError(responseCode);
                break;
        }
    }

    /**
     * The extras of signedData ("code|nonce|packageName|versionCode|userId|timestamp", then
     * optionally ":" and URL-encoded "key=value&..."), or null unless the signature verifies and
     * the data answers this check.
     */
    private Map<String, String> verifiedExtras(String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            // For "0|123|pkg|1|1|1:FILE_URL1=x" the colon splits off the extras, fields[1] "123"
            // must equal the nonce and fields[2] "pkg" the package name, and the result is
            // {FILE_URL1=x}.
            int colon = signedData.indexOf(':');
            String[] fields = (colon < 0 ? signedData : signedData.substring(0, colon)).split("\\|");
            if (Long.parseLong(fields[1]) != nonce || !fields[2].equals(context.getPackageName())) {
                return null;
            }
            Map<String, String> extras = new HashMap<String, String>();
            for (String pair : colon < 0 ? new String[0] : signedData.substring(colon + 1).split("&")) {
                int equals = pair.indexOf('=');
                // Pairs with no '=' or an empty key are skipped; "a=" maps a to "".
                if (equals > 0) {
                    extras.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            return extras;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The callback follows policy.allowAccess() after the update, not the response alone; the
     * reason passed is the Policy code, for example dontAllow(RETRY).
     */
    private void finish(int response, Map<String, String> extras) {
        unbind();
        policy.processServerResponse(response, extras);
        if (policy.allowAccess()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }

    private void unbind() {
        try {
            context.unbindService(this);
        } catch (Exception e) {
            // Not bound.
        }
    }
}
