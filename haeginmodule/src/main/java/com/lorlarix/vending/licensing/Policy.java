package com.lorlarix.vending.licensing;

import java.util.Map;

/**
 * Turns the licensing server's responses into a decision on access.
 */
public interface Policy {
    int LICENSED = 0x100;
    int NOT_LICENSED = 0x101;
    int RETRY = 0x102;

    /**
     * Takes one response, LICENSED, NOT_LICENSED or RETRY, with the extras of a verified signed
     * response (null for the others).
     */
    void processServerResponse(int response, Map<String, String> extras);

    /**
     * Read after each processServerResponse; LicenseChecker also asks first and skips the server
     * when true.
     */
    boolean allowAccess();
}
