package com.igaworks.v2.core.utils.common;

import android.content.Context;
import android.util.Log;

public class AbxLog {
    /**
     * Writes the message to android.util.Log at the given level (Log.VERBOSE to Log.ASSERT) when
     * print is true.
     */
    public static void log(Context context, String tag, String message, int level, boolean print) {
        if (print) Log.println(level, tag, message);
    }
}
