package com.zalrotra.ads;

/**
 * Stand-in for the ad service: the ad provider the app hands to AdFactory. It shows no ad.
 */
public interface AdProvider {
}
