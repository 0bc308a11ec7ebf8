/*
 * Deletes files with a given extension from one directory once they are more than a day old,
 * measuring age in whole minutes since last modification.
 */
package com.zalrotra.weather.util;

import java.io.File;
import java.util.Date;

public final class FileCleaner {

    public static int getFileAgeMinutes(File file) {
        int age = 0;
        Date lastModified = new Date(file.lastModified());
        Date now = new Date();
        long diff = now.getTime() - lastModified.getTime();

        // Integer division truncates, so a file modified 119 seconds ago counts as 1 minute old.
        age = (int) (diff / (60 * 1000));

        return age;
    }

    public static boolean deleteOldFiles(File path, String extension) {
        boolean completed = false;

        // "json" becomes ".json", and the comparison below ignores case, so "A.JSON" also matches.
        if (!extension.startsWith(".")) {
            extension = "." + extension;
        }

        try {

            if (path.isDirectory()) {
                String[] children = path.list();

                for (int i = 0; i < children.length; i++) {
                    if (children[i].toLowerCase().endsWith(extension.toLowerCase())) {
                        File f = new File(path, children[i]);

                        // remove files older than one day (1440 minutes)
                        if (getFileAgeMinutes(f) > 1440) {
                            AppHolder.getAppInterface().logMessage("[fil] deleting file " +
                                    f.getName());
                            f.delete();
                        }
                    }
                }
            }

            // Reached whenever no exception occurs, even if path is not a directory or a delete
            // fails, since the result of delete is not checked.
            completed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return completed;
    }
}
