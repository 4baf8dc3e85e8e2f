/*
 * Receives the list of plugin configurations once it is available.
 */
package by.pellevan.med;

import java.util.List;

public interface NetworkListCallback {
    void onSayMedPluginConfigs(List<PluginConfig> configs);
}
