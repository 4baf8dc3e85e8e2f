/*
 * Describes one network plugin by its network, integer plugin version and SDK version string, and
 * formats the plugin version into a dotted form on demand.
 */
package by.pellevan.med;

public final class PluginConfig {
    private final PluginNetwork _network;
    private final int _pluginVersion;
    private final String _sdkVersion;
    private String _canonicalPluginVersion;
    public PluginConfig(PluginNetwork network, int pluginVersion, String sdkVersion) {
        _network = network;
        _pluginVersion = pluginVersion;
        _sdkVersion = sdkVersion;
    }
    public PluginNetwork getPluginNetwork() { return _network; }
    public int getPluginVersion() { return _pluginVersion; }
    public String getSdkVersion() { return _sdkVersion; }

    /**
     * Splits the digits into a four-digit head and up to three two-digit groups. A leftover tail
     * is appended only when fewer than three groups fit. Example: 2020121100 gives 2020.12.11.00
     * and 202012115 gives 2020.12.11.5, while digits past the third group are dropped. Four digits
     * or fewer are returned unchanged, and the result is cached after the first call.
     */
    public String getCanonicalPluginVersion() {
        if (_canonicalPluginVersion == null) {
            String pv = Integer.toString(_pluginVersion);
            int length = pv.length();
            if (length > 4) {
                StringBuilder cpv = new StringBuilder(pv.substring(0, 4));
                int offset = 4;
                int top = 6;
                int i = 0;
                for (; i < 3 && pv.length() >= top; ++i, offset += 2, top += 2) {
                    cpv.append('.');
                    cpv.append(pv.substring(offset, top));
                }
                if (i < 3 && offset < pv.length()) {
                    cpv.append('.');
                    cpv.append(pv.substring(offset));
                }
                _canonicalPluginVersion = cpv.toString();
            } else {
                _canonicalPluginVersion = pv;
            }
        }
        return _canonicalPluginVersion;
    }
}
