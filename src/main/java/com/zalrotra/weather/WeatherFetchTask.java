/*
 * Fetches the forecast for one stored location on a background thread and hands it to a
 * WeatherDataCallback. A 45-second Timer races the fetch: an AtomicBoolean lets only the first of
 * success, failure or timeout answer, and a timeout also cancels the task. onPreExecute reports a
 * request started; onPostExecute or onCancelled reports it finished. Fetch answers arrive on the
 * worker thread, timeout answers on the main thread.
 */
package com.zalrotra.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.NetworkUtils;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.util.AppHolder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WeatherFetchTask extends AsyncTask {

    /**
     * Shared by all instances, so fetches run one after another, and each timeout counts only from
     * when its fetch gets the lock.
     */
    protected static Object LOCK = new Object();
    Timer timer;
    private AsyncTask task = null;
    // set by whichever answers the callback first: the fetch, its failure or the timeout
    private final AtomicBoolean answered = new AtomicBoolean(false);
    WeatherForecast result = null;

    private final Context context;
    private final int locationIndex;
    private final boolean forceRefresh;
    private final WeatherProviders.WeatherProvider provider;
    private final WeatherDataCallback callback;

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchWeather();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
        // requestFinished() runs once in either path.
        if (!isCancelled()) {
            AppHolder.getAppInterface().requestFinished();
        }
        cancelTimer();
    }

    public WeatherFetchTask(final Context context, final WeatherProviders.WeatherProvider weatherProvider, final
    WeatherDataCallback callback, int locationIndex) {
        task = this;
        this.context = context;
        this.provider = weatherProvider;
        this.callback = callback;
        this.locationIndex = locationIndex;
        // This constructor is the only one, so every fetch passes false for the refresh flag.
        this.forceRefresh = false;
    }

    private Void fetchWeather() {
        synchronized (LOCK) {
            timer = new Timer();
            timer.schedule(new TimeoutTask(), 45000);

            try {
                if (!NetworkUtils.isNetworkConnected(context)) {
                    // Without a connection the callback gets null at once; answered stays unset
                    // and the timer is cancelled later by onPostExecute.
                    if (callback != null) {
                        callback.onWeatherData(context, null, locationIndex);
                    }
                } else {
                    final WeatherForecast forecast = WeatherUtilities.getWeatherData(context, provider, MyLocation.locations.getLocation(locationIndex), forceRefresh);
                    // The timer is cancelled as soon as data returns, so the timeout can't fire
                    // afterwards. Data still goes out only if the timeout hadn't answered already.
                    cancelTimer();

                    // return the data

                    if (!answered.getAndSet(true)) {
                        if (callback != null) {
                            callback.onWeatherData(context, forecast, locationIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed fetch answers null, as the timeout would, unless an answer went out.
                cancelTimer();
                if (!answered.getAndSet(true) && callback != null) {
                    callback.onWeatherData(context, null, locationIndex);
                }
            }
            return null;
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            // Timer.cancel drops the scheduled timeout but doesn't stop one already running; the
            // answered flag covers that case.
            timer.cancel();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppHolder.getAppInterface().requestStarted();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        AppHolder.getAppInterface().requestFinished();
    }

    final class TimeoutTask extends TimerTask {

        /**
         * Bound to the main looper, so the timeout's null answer is posted to the UI thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // Losing the race means an answer already went out, so nothing is cancelled or sent.
            if (answered.getAndSet(true)) {
                return;
            }
            // cancel(true) interrupts the worker and makes AsyncTask call onCancelled rather than
            // onPostExecute.
            task.cancel(true);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppHolder.getAppInterface().logMessage("[wea] ---> Weather data timeout, returning null");
                    if (callback != null) {
                        callback.onWeatherData(context, null, locationIndex);
                    }
                }
            });
        }
    }
}
