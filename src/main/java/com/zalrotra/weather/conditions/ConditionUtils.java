package com.zalrotra.weather.conditions;

import com.zalrotra.weather.WeatherStrings;
import com.zalrotra.weather.util.AppHolder;

public final class ConditionUtils {

    /**
     * Returns the app's icon code for the given condition.
     *
     * @param condition   weather condition
     * @param isDayTime   boolean, whether it's day or not
     * @return int icon code
     */
    public static int getIconCode(WeatherStrings.WeatherCondition condition, boolean isDayTime) {
        // The icon choice depends entirely on the app interface registered in AppHolder.
        return AppHolder.getAppInterface().getConditionIcon(condition, isDayTime);
    }



}
