/*
 * Converts a Serializable object to Java serialization bytes and those bytes to single-line
 * Base64, and reverses both steps. deserialize wraps a bad Base64 string in an IOException, so
 * callers handle one exception type for corrupt text.
 */
package com.zalrotra.utilities;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into one line of Base64 text, which can be stored in the preferences
 * or in an XML file, and back.
 */
public final class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(obj);
        } finally {
            // Closing before toByteArray flushes the ObjectOutputStream's buffered bytes; reading
            // the array earlier could give a truncated stream.
            out.close();
        }
        // NO_WRAP leaves out line breaks, so the text is one line and decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    // an empty or null string gives null
    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        if (str == null || str.length() == 0) {
            return null;
        }
        ObjectInputStream in;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
        } catch (IllegalArgumentException e) {
            // Base64.decode signals bad input with an unchecked IllegalArgumentException;
            // rethrowing keeps it inside the declared IOException.
            throw new IOException("not Base64: " + e.getMessage());
        }
        try {
            return in.readObject();
        } finally {
            // Closed in finally so the stream is released even when readObject throws
            // ClassNotFoundException or IOException.
            in.close();
        }
    }
}
