/*
 * Declares the callbacks that the utility classes use to reach the host app, most often logMessage
 * for diagnostics and getProvider for choosing cache lifetimes; an instance is registered through
 * AppHolder.
 */
package com.zalrotra.weather.util;

import android.content.Context;

import com.zalrotra.weather.WeatherProviders.WeatherProvider;
import com.zalrotra.weather.WeatherStrings.WeatherCondition;

import java.io.File;

/**
 * Interface through which the library reaches the host application.
 */
public interface AppInterface {

    Context getContext();

    /**
     * Receives each tagged diagnostic line, such as "[http] ..." or "[fil] ...", that the utility
     * classes emit.
     */
    void logMessage(String message);

    /**
     * Chooses the 90 or 30 minute cache lifetime for locationIndex 0.
     */
    WeatherProvider getProvider();

    void setLocationPending(boolean pending);

    int getConditionBackground(WeatherCondition condition);

    int getConditionIcon(WeatherCondition condition, boolean isDaytime);

    File getCacheDir();

    String getWeatherUpdatedAction();

    File getPrivateDir(String name);

    void requestStarted();

    boolean usesMyLocation();

    String getAppFolder();

    boolean notifiesLocationChanges();

    boolean usesGpsLocation();

    String getLanguage();

    String getCountry();

    void playLocationChangedSound();

    void requestFinished();

    String getLocationUpdatedAction();

}
