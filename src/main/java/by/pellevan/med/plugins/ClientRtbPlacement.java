/*
 * Immutable description of a client RTB placement: its id, network, ad type and line item ids. The
 * id list is copied on construction and on every read, so neither the caller's list nor a returned
 * list can change the placement. withNewLineItem builds a new placement instead of changing this
 * one.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.AdType;
import by.pellevan.med.PluginNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClientRtbPlacement {
    private final String _placementId;
    private final PluginNetwork _network;
    private final AdType _adType;
    private final ArrayList<String> _lineItems;

    public ClientRtbPlacement(final String placementId,
                              final PluginNetwork network,
                               final AdType adType,
                               final List<String> lineItems) {
        _placementId = placementId;
        _network = network;
        _adType = adType;
        _lineItems = new ArrayList<>(lineItems);
    }

    public ClientRtbPlacement(final String placementId,
                              final PluginNetwork network,
                              final AdType adType,
                              final String lineItem) {
        // Single-id form: wraps one line item id in a one-element list.
        this(placementId, network, adType, Collections.singletonList(lineItem));
    }


    public String getPlacementId() {
        return _placementId;
    }

    public ArrayList<String> getLineItems() {
        return new ArrayList<>(_lineItems);
    }

    public PluginNetwork getNetwork() {
        return _network;
    }

    public AdType getAdType() {
        return _adType;
    }

    /**
     * Works on a fresh copy. For example, a placement holding [a] given b returns one holding [a,
     * b], while this one keeps [a]. Duplicates are not checked.
     */
    public ClientRtbPlacement withNewLineItem(String lineItem){
        ArrayList<String> lineItems = getLineItems();
        lineItems.add(lineItem);
        return new ClientRtbPlacement(_placementId, _network, _adType, lineItems);
    }

}
