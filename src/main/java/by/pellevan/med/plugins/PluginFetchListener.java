/*
 * Callbacks a plugin uses to report the result of a fetch. Proxy forwards each call to a target
 * that can be replaced.
 */
package by.pellevan.med.plugins;

import androidx.annotation.NonNull;

public interface PluginFetchListener {
    void itemReady();
    void itemFailed(int code, String message);
    void itemExpired();
    void itemNoFill();

    class Proxy implements PluginFetchListener {
        /**
         * Volatile, so a target set with setListener is seen by the next callback on any thread.
         */
        private volatile PluginFetchListener _listener;

        public Proxy(@NonNull PluginFetchListener listener) {
            _listener = listener;
        }

        public void setListener(@NonNull PluginFetchListener listener) {
            _listener = listener;
        }

        @Override public void itemReady() { _listener.itemReady(); }
        @Override public void itemFailed(int code, String message) { _listener.itemFailed(code, message); }
        @Override public void itemExpired() { _listener.itemExpired(); }
        @Override public void itemNoFill() { _listener.itemNoFill(); }
    }
}
