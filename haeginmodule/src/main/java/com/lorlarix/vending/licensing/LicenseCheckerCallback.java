package com.lorlarix.vending.licensing;

/**
 * Receives the outcome of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {
    /** Access is allowed; reason is the Policy's response. */
    void allow(int reason);

    /** Access is denied; reason is Policy.NOT_LICENSED or Policy.RETRY. */
    void dontAllow(int reason);

    /** The server could not judge this app: errorCode is the server's code. */
    void applicationError(int errorCode);
}
