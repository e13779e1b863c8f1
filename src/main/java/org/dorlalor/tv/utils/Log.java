/*
 * Passes a debug message straight to the platform log under the given tag.
 */
package org.dorlalor.tv.utils;

public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
