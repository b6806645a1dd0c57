/*
 * Lets a finished config request report whether the server accepted the config.
 */
package com.selriro.api;

public interface ConfigCallback {
    /**
     * result is true when the server accepted the session's config.
     */
    void onResult(boolean result);
}
