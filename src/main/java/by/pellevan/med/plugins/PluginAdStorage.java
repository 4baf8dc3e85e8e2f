/*
 * Map of loaded ad objects keyed by line item id, plus a separate shared slot for ads not tied to
 * one line item. swap stores and returns the displaced ad, tryGet peeks without removing, and
 * dequeue removes; every public method is synchronized on the storage.
 */
package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;

import java.util.HashMap;

public final class PluginAdStorage<AdType> {
    private final HashMap<String, AdType> _adObjects = new HashMap<>();

    @Nullable
    public synchronized AdType swapAd(LineItem lineItem, AdType ad) {
        return enqueueAd(lineItem.getId(), ad, lineItem);
    }

    @Nullable
    public synchronized AdType swapSharedAd(LineItem lineItem, AdType ad) {
        return enqueueAd("", ad, lineItem);
    }

    public synchronized boolean hasAd(LineItem lineItem) {
        return tryGetAd(lineItem.getId()) != null;
    }

    public synchronized boolean hasSharedAd() {
        return tryGetAd("") != null;
    }

    @Nullable
    public synchronized AdType tryGetAd(LineItem lineItem) {
        return tryGetAd(lineItem.getId());
    }

    @Nullable
    public synchronized AdType tryGetSharedAd() {
        return tryGetAd("");
    }

    @Nullable
    public synchronized AdType dequeueAd(LineItem lineItem) {
        return dequeueAd(lineItem.getId());
    }

    @Nullable
    public synchronized AdType dequeueSharedAd() {
        return dequeueAd("");
    }

    @Nullable
    private AdType tryGetAd(String key) {
        return _adObjects.get(key);
    }

    @Nullable
    private AdType dequeueAd(String key) {
        // Returns null and leaves the map untouched when nothing is stored under the key.
        AdType ad = _adObjects.get(key);
        if (ad == null) return null;
        _adObjects.remove(key);
        return ad;
    }

    @Nullable
    private AdType enqueueAd(String key, AdType ad, LineItem lineItem) {
        AdType previousAd = _adObjects.get(key);
        _adObjects.put(key, ad);
        // Returns the displaced ad, or null when the slot was empty or already held this same
        // instance. For example, storing A then B returns A, and storing B again returns null.
        return previousAd != ad ? previousAd : null;
    }
}
