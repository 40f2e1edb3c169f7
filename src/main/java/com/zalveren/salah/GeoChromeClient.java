/*
 * Passes WebView geolocation prompts to a Prompt supplied by native code, while every other
 * callback keeps the Capacitor bridge behaviour.
 */
package com.zalveren.salah;

import android.webkit.GeolocationPermissions;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * WebChromeClient that defers geolocation permission prompts to native code instead of
 * auto-granting them. It extends {@link BridgeWebChromeClient} so Capacitor's own handling
 * keeps working; only the geolocation prompt is replaced.
 */
public class GeoChromeClient extends BridgeWebChromeClient {

    /** Receives the geolocation prompt together with the callback that answers it. */
    public interface Prompt {
        void onGeoPrompt(String origin, GeolocationPermissions.Callback callback);
    }

    private final Prompt prompt;

    public GeoChromeClient(Bridge bridge, Prompt prompt) {
        super(bridge);
        this.prompt = prompt;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        // Nothing answers the callback here; the Prompt owns it and must invoke it, or the page's
        // request stays unanswered.
        prompt.onGeoPrompt(origin, callback);
    }
}
