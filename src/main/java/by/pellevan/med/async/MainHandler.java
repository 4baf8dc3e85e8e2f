/*
 * A MedHandler bound to the main looper that passes the server log through to MedHandler.
 */
package by.pellevan.med.async;

import android.os.Looper;

import by.pellevan.med.log.ServerLog;

public class MainHandler extends MedHandler {

    public MainHandler(ServerLog serverLog) {
        super(Looper.getMainLooper(), serverLog);
    }
}
