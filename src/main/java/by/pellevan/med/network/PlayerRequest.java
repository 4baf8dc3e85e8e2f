/*
 * Holds device, app and consent details; toJson turns them into the player object of each server
 * request. The constructor only stores values. toJson always writes a fixed set of keys and adds
 * idfa, appVersion and the screen block only when they are present. The SDK version comes from a
 * constant, not from a constructor argument.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.SayMed;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.privacy.Device;

import com.google.gson.JsonObject;

public class PlayerRequest {

    /**
     * Screen size in pixels and its density. toJson writes all four values or none.
     */
    public static class Screen {
        public final int screenWidthPixels;
        public final int screenHeightPixels;
        public final float xDpi;
        public final float yDpi;

        public Screen(final int screenWidthPixels, final int screenHeightPixels, final float xDpi, final float yDpi) {
            this.screenWidthPixels = screenWidthPixels;
            this.screenHeightPixels = screenHeightPixels;
            this.xDpi = xDpi;
            this.yDpi = yDpi;
        }
    }

    private final String _idfv;
    private final long _consentTs;
    private final UserGdprConsent _consent;

    /**
     * May be null; toJson treats an empty value the same as null and leaves out the key.
     */
    @Nullable
    private final String _idfa;
    private final String _osVersion;
    private final String _deviceModel;
    private final String _sessionId;
    private final String _locale;
    private final ConnectionType _connectionType;
    private final Device.Type _deviceType;
    @Nullable
    private final String _appVersion;
    private final int _androidVersionCode;
    @Nullable
    private final Screen _screen;

    public PlayerRequest(
            @Nullable
            final String idfa,
            final String idfv,
            final UserGdprConsent consent,
            final long consentTs,
            @Nullable
            final String appVersion,
            final int androidVersionCode,
            final String osVersion,
            final String deviceModel,
            final String sessionId,
            final String locale,
            @Nullable
            final Screen screen,
            final ConnectionType connectionType,
            final Device.Type deviceType) {
        _idfa = idfa;
        _idfv = idfv;
        _consent = consent;
        _consentTs = consentTs;
        _osVersion = osVersion;
        _deviceModel = deviceModel;
        _sessionId = sessionId;
        _locale = locale;
        _screen = screen;
        _connectionType = connectionType;
        _deviceType = deviceType;
        _appVersion = appVersion;
        _androidVersionCode = androidVersionCode;
    }

    public JsonObject toJson() {
        final JsonObject json = new JsonObject();

        if (_idfa != null && !_idfa.isEmpty()) {
            json.addProperty("idfa", _idfa);
        }

        json.addProperty("idfv", _idfv);
        // Consent is sent as its numeric value, the same integer form HelloResponseParser reads
        // back from gdprConsent.
        json.addProperty("gdprConsent", _consent.getValue());
        json.addProperty("gdprConsentTs", _consentTs);
        json.addProperty("sdkVersion", SayMed.SDK_VERSION);
        // These String fields are written even when null, and Gson then stores a JSON null under
        // the key.
        json.addProperty("deviceOs", _osVersion);
        json.addProperty("deviceName", _deviceModel);
        json.addProperty("sessionId", _sessionId);
        json.addProperty("locale", _locale);
        json.addProperty("connection", _connectionType.getValue());
        json.addProperty("deviceType", _deviceType.getValue());

        // Only null is left out; an empty app version is still sent.
        if (_appVersion != null) {
            json.addProperty("appVersion", _appVersion);
        }

        // Always written, including 0.
        json.addProperty("avc", _androidVersionCode);

        if (_screen != null) {
            json.addProperty("screenWidth", _screen.screenWidthPixels);
            json.addProperty("screenHeight", _screen.screenHeightPixels);
            json.addProperty("xDpi", _screen.xDpi);
            json.addProperty("yDpi", _screen.yDpi);
        }

        return json;
    }
}
