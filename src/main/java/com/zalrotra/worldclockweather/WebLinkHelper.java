package com.zalrotra.worldclockweather;

/**
 * Holds no state or methods. The link handling is in WebLinkHelper$1 and WebLinkHelper$2.
 */
public final class WebLinkHelper {

    public WebLinkHelper() {
    }
}
