/*
 * Maps the active network reported by ConnectivityManager onto five kinds, each carrying a fixed
 * int value.
 */
package by.pellevan.med.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum ConnectionType {
    None(0),
    Wifi(1),
    Cellular(2),
    Ethernet(3),
    Unknown(4);

    private final int _value;

    ConnectionType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public static ConnectionType getCurrentConnection(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing service, no active network and a network that is not connected all give None.
        if (info == null || !info.isConnected()) {
            return None;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return Wifi;
            case ConnectivityManager.TYPE_MOBILE: return Cellular;
            case ConnectivityManager.TYPE_ETHERNET: return Ethernet;
            // Any other network type, such as Bluetooth or VPN, gives Unknown.
            default: return Unknown;
        }
    }
}
