/*
 * Runs registered middleware plugins over a waterfall so they can change its line items before
 * use. init stores the bus and builds the plugin list once from PluginReg, and modifyWaterfall
 * must come after it. Every plugin writes into one shared CommandBuffer. Only if some command was
 * queued is the buffer applied to the list from copyLineItems and wrapped in a new WaterfallData
 * that keeps the id, ad type and walk strategy.
 */
package by.pellevan.med.plugins;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.middleware.CommandBuffer;
import by.pellevan.med.plugins.middleware.WaterfallMiddlewarePlugin;

import java.util.ArrayList;

public final class WaterfallMiddleware
{
    @NonNull
    private final Registry _registry;
    @Nullable
    private WaterfallBus _bus;
    @Nullable
    private ArrayList<WaterfallMiddlewarePlugin> _plugins;

    public WaterfallMiddleware(@NonNull Registry registry)
    {
        _registry = registry;
    }

    public void init(@NonNull WaterfallBus bus)
    {
        _bus = bus;

        // Plugins are created only on the first init and keep the bus given then; later calls just
        // replace _bus.
        if (_plugins == null) {
            initPlugins();
        }
    }

    @NonNull
    public WaterfallData modifyWaterfall(@NonNull WaterfallData waterfallData)
    {
        // Before init there are no plugins, so the input is logged and returned unchanged.
        if (_plugins == null) {
            _registry.serverLog.logError(ErrorCodes.ILLEGAL_STATE, "WaterfallMiddleware plugins == null");
            return waterfallData;
        }

        if (_plugins.isEmpty()) {
            return waterfallData;
        }

        CommandBuffer commandBuffer = new CommandBuffer();
        for (WaterfallMiddlewarePlugin plugin: _plugins) {
            // A plugin that throws is logged and skipped; commands it queued before throwing stay
            // in the buffer.
            try {
                plugin.modifyWaterfall(waterfallData, commandBuffer);
            } catch (Exception e) {
                _registry.serverLog.logException(e, plugin.getClass().getSimpleName());
            }
        }

        if (commandBuffer.isEmpty()) {
            return waterfallData;
        } else {
            return executeCommandBuffer(waterfallData, commandBuffer);
        }
    }

    @NonNull
    private WaterfallData executeCommandBuffer(@NonNull WaterfallData waterfallData,
                                               @NonNull CommandBuffer commandBuffer)
    {
        ArrayList<LineItem> lineItems = waterfallData.copyLineItems();
        commandBuffer.apply(lineItems, _registry.serverLog, _registry.pluginDeps);

        return new WaterfallData(waterfallData.getId(),
                waterfallData.getAdType(),
                lineItems,
                waterfallData.getWalkStrategy());
    }

    private void initPlugins()
    {
        _plugins = new ArrayList<>();
        for (PluginReg.Record record: PluginReg.getRecords()) {
            WaterfallMiddlewarePlugin plugin = record.getMiddleware().create(_registry.pluginDeps, _bus);
            // create may return null, and such records are left out.
            if (plugin != null) {
                _plugins.add(plugin);
            }
        }
    }
}
