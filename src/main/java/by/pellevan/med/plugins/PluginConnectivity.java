/*
 * Lets plugins check network connectivity and subscribe to connect and disconnect events.
 */
package by.pellevan.med.plugins;

public interface PluginConnectivity {
    boolean isConnected();

    void addListener(Listener listener);
    void removeListener(Listener listener);

    interface Listener {
        void onConnected();
        void onDisconnected();
    }
}
