/*
 * Looks up SDK messages by id in per-language tables, choosing the table from NutsSDKConfig's
 * current language on every call.
 */
package com.weltario.play.support;

import java.util.HashMap;
import java.util.Map;

/** The SDK's messages by id, in the language of NutsSDKConfig. */
public class NutsLangConfig {
    private final static String DEFAULT_LANGUAGE = "en_us";
    private static NutsLangConfig instance;
    private final Map<String, Map<String, String>> messages = new HashMap<String, Map<String, String>>();

    private NutsLangConfig() {
        // Only the en_us table exists, with a single message under id "19".
        Map<String, String> enUs = new HashMap<String, String>();
        enUs.put("19", "Payment successful.");
        messages.put(DEFAULT_LANGUAGE, enUs);
    }

    /**
     * Built lazily on the first call; synchronized so two threads cannot both build it.
     */
    public static synchronized NutsLangConfig getInstance() {
        if (instance == null) {
            instance = new NutsLangConfig();
        }
        return instance;
    }

    /** A language without a table falls back to en_us. */
    public String findMessage(String id) {
        Map<String, String> table = messages.get(NutsSDKConfig.getLanguage());
        if (table == null) {
            table = messages.get(DEFAULT_LANGUAGE);
        }
        // An id missing from the chosen table gives null.
        return table.get(id);
    }
}
