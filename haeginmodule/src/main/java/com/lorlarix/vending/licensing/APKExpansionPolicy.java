/*
 * Remembers the last licensing verdict across restarts by storing it encrypted in
 * SharedPreferences, and the constructor reads it back. allowAccess() depends on that verdict
 * alone. The expansion-file lists are filled only by processServerResponse in this process and are
 * not restored, so after a restart they stay empty until a new response arrives.
 */
package com.lorlarix.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Allows access only after a LICENSED response, which it keeps obfuscated in the app's
 * SharedPreferences, and holds the expansion files that a licensed response lists in its extras
 * FILE_URLn, FILE_NAMEn and FILE_SIZEn (n from 1).
 */
public class APKExpansionPolicy implements Policy {
    private static final String LAST_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;
    private final AESObfuscator obfuscator;
    /**
     * RETRY holds when nothing is stored or the stored value cannot be decrypted under this name.
     */
    private int lastResponse = RETRY;
    private final List<String> urls = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private final List<Long> sizes = new ArrayList<Long>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(APKExpansionPolicy.class.getName(), Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        String stored = obfuscator.unobfuscate(preferences.getString(LAST_RESPONSE, null), LAST_RESPONSE);
        if (stored != null) {
            lastResponse = Integer.parseInt(stored);
        }
    }

    /** Forgets the stored response and the expansion files. */
    public void resetPolicy() {
        processServerResponse(RETRY, null);
    }

    @Override
    public void processServerResponse(int response, Map<String, String> extras) {
        lastResponse = response;
        // apply() writes to disk in the background; the field above already holds the new value.
        preferences.edit().putString(LAST_RESPONSE, obfuscator.obfuscate(String.valueOf(response), LAST_RESPONSE)).apply();
        urls.clear();
        names.clear();
        sizes.clear();
        if (response == LICENSED && extras != null) {
            // Stops at the first missing FILE_URLn, so with FILE_URL1 and FILE_URL3 only file 1 is
            // kept; a missing FILE_NAMEn adds null and a missing FILE_SIZEn adds -1, which keeps
            // the three lists the same length.
            for (int n = 1; extras.containsKey("FILE_URL" + n); n++) {
                urls.add(extras.get("FILE_URL" + n));
                names.add(extras.get("FILE_NAME" + n));
                String size = extras.get("FILE_SIZE" + n);
                sizes.add(size == null ? -1L : Long.parseLong(size));
            }
        }
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    public int getExpansionURLCount() {
        return urls.size();
    }

    /**
     * index is 0-based: the file named by FILE_URL1 is at index 0.
     */
    public String getExpansionURL(int index) {
        return urls.get(index);
    }

    public String getExpansionFileName(int index) {
        return names.get(index);
    }

    public long getExpansionFileSize(int index) {
        return sizes.get(index);
    }
}
