/*
 * Lets plugins ask whether the app is in the foreground and subscribe to activity resume and pause
 * events.
 */
package by.pellevan.med.plugins;

import android.app.Activity;

public interface PluginActLifecycle {
    boolean isInForeground();

    void addListener(Listener listener);
    void removeListener(Listener listener);

    interface Listener {
        void onResume(Activity act);
        void onPause(Activity act);
    }
}
