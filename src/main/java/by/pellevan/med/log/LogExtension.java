/*
 * Forwards one impression per shown ad to every registered LogPlugin. Non-rewarded ads count at
 * show start, and rewarded ads only when the reward is granted. addLogPlugin ignores a plugin
 * already in the list by equals.
 */
package by.pellevan.med.log;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogPlugin;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.ArrayList;

public final class LogExtension extends WaterfallBus.Listener {
    private final ArrayList<LogPlugin> _plugins = new ArrayList<>();

    private void logImpression(@NonNull final LineItem lineItem) {
        final ArrayList<LogPlugin> plugins;
        synchronized (_plugins) {
            // Copies the list under the lock and calls the plugins outside it, so a plugin added
            // during dispatch does not disturb the loop and a slow plugin does not block
            // addLogPlugin.
            plugins = new ArrayList<>(_plugins);
        }
        for (final LogPlugin plugin : plugins) {
            plugin.logImpression(lineItem);
        }
    }

    @Override
    public void onShowStarted(@NonNull final LineItem lineItem) {
        if (lineItem.getAdType() != AdType.Rewarded) {
            logImpression(lineItem);
        }
    }

    @Override
    public void onRewarded(@NonNull final LineItem lineItem) {
        if (lineItem.getAdType() == AdType.Rewarded) {
            logImpression(lineItem);
        }
    }

    public void addLogPlugin(@NonNull final LogPlugin plugin) {
        synchronized (_plugins) {
            if (!_plugins.contains(plugin)) {
                _plugins.add(plugin);
            }
        }
    }
}
