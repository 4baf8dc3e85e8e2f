/*
 * Rejection reason when a network's init did not succeed before an RTB token request; its message
 * is the network's string form.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;

public final class RtbPluginNotInitializedException extends Exception {

    private final PluginNetwork _network;

    public RtbPluginNotInitializedException(PluginNetwork network) {
        super();

        _network = network;
    }

    @Override
    public String getMessage() {
        return _network.toString();
    }
}
