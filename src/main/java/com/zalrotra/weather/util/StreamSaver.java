package com.zalrotra.weather.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class StreamSaver {

    /**
     * Copies the stream into outFilename, overwriting it, and returns true only if the whole copy
     * succeeded. A failed copy leaves no file behind. A null stream only logs and returns false. The
     * input stream is left open.
     */
    public static boolean saveStream(InputStream in, String outFilename) {
        boolean fileSaved = false;

        if (in == null) {
            AppHolder.getAppInterface().logMessage("[wea] stream is null");
        } else {
            AppHolder.getAppInterface().logMessage("[wea] Saving to file " + outFilename);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(outFilename);

                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at end of stream, and only the len bytes actually read are
                // written.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
            } catch (Exception e) {
                CommonUtils.logException(e);
                IOUtils.closeQuietly(out);
                // a partial copy must not be served later as a fresh cache file
                new File(outFilename).delete();
                return fileSaved;
            }

            AppHolder.getAppInterface().logMessage("[wea] Succesfully saved file...");
            fileSaved = true;
        }

        return fileSaved;
    }

}
