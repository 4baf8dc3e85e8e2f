/*
 * Static entry point that accepts an Android Context and leaves it unused.
 */
package com.zenbevio.process;

import android.content.Context;

public class ProcessUtils {
    public static void prepare (Context context) {
        // No-op.
    }
}
