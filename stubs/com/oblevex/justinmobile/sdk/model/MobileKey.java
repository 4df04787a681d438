// Stand-in for the Salto JustinBle SDK's mobile key (com.oblevex.justinmobile.sdk.model.MobileKey).
package com.oblevex.justinmobile.sdk.model;

/**
 * The key string handed to the lock: the raw key for Salto Space, the lowercase hex of the
 * Base64-decoded key for Salto Nebula.
 */
public class MobileKey {
    private final String key;

    public MobileKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
