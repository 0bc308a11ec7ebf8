/*
 * Fetches weather data over HTTP behind a file cache. openStream and openStreamWithDefaults pick a
 * cache lifetime from the location index and provider. fetchWithCache then either returns a stream
 * over a fresh enough cache file, or downloads through openHttpStream, saves the body with
 * StreamSaver and returns a stream over the saved file. The User-Agent string is built once and
 * kept in a static field that all requests share. Checked exceptions on the cache path reach the
 * caller unwrapped through sneakyThrow.
 */
package com.zalrotra.weather.util;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public final class WeatherHttpClient {

    private static String unusedCacheKey = null;
    /**
     * Built on the first HTTP request and reused by every later one in the process.
     */
    private static String userAgent = null;

    /**
     * Returns null when the URL does not open an HTTP connection, when the status is not accepted,
     * or when any step throws; errors are only logged. The caller owns a non-null stream and must
     * close it.
     */
    private static InputStream openHttpStream(URL url) {
        InputStream in = null;

        try {
            URLConnection conn = url.openConnection();

            if (!(conn instanceof HttpURLConnection)) {
                AppHolder.getAppInterface().logMessage("[http] Not an HTTP connection");
            } else {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("GET");

                if (userAgent == null) {
                    // The result looks like "Dalvik/<vm version> (Linux; U; Android <release>;
                    // <model> Build/<id>)", with an empty release replaced by "1.0".
                    final StringBuilder sb = new StringBuilder(64);

                    sb.append("Dalvik/");
                    sb.append(System.getProperty("java.vm.version"));
                    sb.append(" (Linux; U; Android ");

                    final String version = Build.VERSION.RELEASE;
                    sb.append(version.length() > 0 ? version : "1.0");

                    // The model is added only on release builds, where the codename is "REL".
                    if ("REL".equals(Build.VERSION.CODENAME)) {
                        final String model = Build.MODEL;
                        if (model.length() > 0) {
                            sb.append("; ");
                            sb.append(model);
                        }
                    }

                    final String id = Build.ID;
                    if (id.length() > 0) {
                        sb.append(" Build/");
                        sb.append(id);
                    }

                    sb.append(")");

                    userAgent = sb.toString();
                }

                httpConn.setRequestProperty("User-Agent", userAgent);

                // Timeout after 60 seconds
                httpConn.setReadTimeout(60 * 1000);
                httpConn.connect();

                int response = httpConn.getResponseCode();

                // Status 200 is accepted for any host, but 203 only when the host name contains
                // "yr.no"; any other status leaves in null.
                if ((response == HttpURLConnection.HTTP_OK) ||
                        (response == HttpURLConnection.HTTP_NOT_AUTHORITATIVE && url.getHost().contains("yr.no"))) {

                    httpConn.getInputStream();

                    String contentEncoding = httpConn.getContentEncoding();
                    // A gzip Content-Encoding is unwrapped here, so callers always read plain
                    // bytes.
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(httpConn.getInputStream());
                    } else {
                        in = httpConn.getInputStream();
                    }
                }
            }

        } catch (Exception ex) {
            AppHolder.getAppInterface().logMessage("[http] Error getting http stream, " + ex.getMessage());
        }

        return in;
    }

    /**
     * Passes every argument unchanged to openStreamWithDefaults.
     */
    public static InputStream openStream(URL url,
                                         String cacheKey,
                                         int locationIndex,
                                         String cacheFile,
                                         boolean cacheForced) {
        return openStreamWithDefaults(url, cacheKey, locationIndex, cacheFile, cacheForced);
    }

    /**
     * Cache lifetime in minutes is 240 unless locationIndex is 0. Then it is 90 for WUN and 30 for
     * any other provider. Cached files under 100 bytes count as invalid.
     */
    public static InputStream openStreamWithDefaults(URL url, String cacheKey,
                                                     int locationIndex,
                                                     String cacheFile,
                                                     boolean cacheForced) {
        long cacheLifetime = 240;
        if (locationIndex == 0) {
            // getProvider is asked only for locationIndex 0, so index 2, for example, keeps 240
            // minutes whatever the provider.
            switch (AppHolder.getAppInterface().getProvider()) {
                case WUN:
                    AppHolder.getAppInterface();
                    cacheLifetime = 90;
                    break;
                default:
                    AppHolder.getAppInterface();
                    cacheLifetime = 30;
            }
        }

        return fetchWithCache(url, cacheKey, cacheFile, cacheLifetime, 100, cacheForced);
    }

    // only looks up the app interface, which logs an error if it was not set
    private static void checkAppInterfaceSet() {
        AppHolder.getAppInterface();
        AppHolder.getAppInterface();
    }

    /**
     * With a blank cacheKey the cache is bypassed and the raw network stream, which may be null,
     * is returned. Otherwise a cached file younger than cacheLifetime minutes and at least
     * minFileSize bytes long is reused, or a fresh download replaces it; null means no usable
     * answer.
     */
    public static InputStream fetchWithCache(URL url,
                                             String cacheKey, String cacheFile,
                                             long cacheLifetime, long minFileSize,
                                             boolean cacheForced) {
        InputStream in = null;

        AppHolder.getAppInterface().logMessage(">>>> cache = " + cacheLifetime);

        if (cacheKey.trim().equals("")) {
            checkAppInterfaceSet();
            AppHolder.getAppInterface().logMessage("[http] Returning Internet stream");
            in = openHttpStream(url);
        } else {
            try {
                File f = new File(cacheFile);

                // cacheForced skips the whole cache-read block, so the network is always used and
                // the file rewritten.
                boolean useCached = !cacheForced;
                // A missing file reports lastModified 0, which makes its age huge, so it also
                // falls through to the download.
                Date lastModified = new Date(f.lastModified());
                Date now = new Date();
                long diff = now.getTime() - lastModified.getTime();

                int ageMinutes = (int) (diff / (60 * 1000));
                // With a 30-minute lifetime, a 29-minute-old file is considered and a
                // 30-minute-old one is not, because the truncated minutes must be strictly below
                // the lifetime.
                if (useCached && (ageMinutes < cacheLifetime)) {

                    // delete the cached file if it is smaller than the minimum size
                    if (useCached && f.exists()) {
                        // Deleting a short file makes the exists check below fail, so the download
                        // path runs instead.
                        if (f.length() < minFileSize) {
                            try {
                                AppHolder.getAppInterface().logMessage("[http] Cache file is smaller than minimum size, deleting...");
                                f.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (useCached) {
                        AppHolder.getAppInterface().logMessage("[http] Checking if file exists...");

                        if (f.exists()) {
                            AppHolder.getAppInterface().logMessage("[http] Cached file exists (" + f.getName() + "), age is " + ageMinutes + " minutes");

                            if (ageMinutes < cacheLifetime) {
                                try {
                                    in = new FileInputStream(cacheFile);
                                    AppHolder.getAppInterface().logMessage("[http] Returning cached file.");
                                    try {
                                        // Each cache hit waits one second before returning; an
                                        // interruption is ignored.
                                        Thread.sleep(1000);
                                    } catch (Exception ex) {
                                    }
                                    checkAppInterfaceSet();
                                    return in;
                                } catch (Exception ex) {
                                    // If the cached file cannot be opened, control falls through
                                    // to the download.
                                    CommonUtils.logException(ex);
                                    AppHolder.getAppInterface().logMessage("[http] Error returning cached file.");
                                }
                            } else {
                                AppHolder.getAppInterface().logMessage("[http] Cached file is old.");
                            }
                        } else {
                            AppHolder.getAppInterface().logMessage("[http] Cached file " + f.getName() + " does not exist");
                        }
                    }
                }

                AppHolder.getAppInterface().logMessage("[http] ---> Getting stream from the Internet.");
                checkAppInterfaceSet();
                in = openHttpStream(url);

                // A null stream or a failed copy makes saveStream return false; in is then
                // returned as it stands, which is null when nothing was fetched.
                boolean fileSaved = StreamSaver.saveStream(in, cacheFile);
                if (!fileSaved) {
                    AppHolder.getAppInterface().logMessage("[http] Error saving weather file.");
                } else {
                    f = new File(cacheFile);
                    long fileLength = f.length();
                    AppHolder.getAppInterface().logMessage("[http] File size is " + fileLength);
                    // This threshold is fixed at 100, whatever minFileSize is. A tiny download is
                    // deleted and, like a tiny cached file, counts as no answer: null is returned.
                    if (fileLength < 100) {
                        try {
                            f.delete();
                            in.close();
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The network stream is closed and replaced by one over the saved file, so the
                    // caller reads exactly the cached bytes.
                    InputStream fileIn = new FileInputStream(cacheFile);
                    in.close();
                    in = fileIn;
                }
            } catch (Exception e) {
                // pass the exception on to the caller unchanged
                throw sneakyThrow(e);
            }
        }

        return in;
    }

    /**
     * Type erasure makes the cast unchecked at runtime, so any Throwable, including a checked
     * IOException, is thrown without wrapping and without a throws clause; the method never
     * returns, and the RuntimeException return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
