/*
 * Builds a waterfall from server JSON: its id, the ad type, an ordered list of line items and the
 * walk strategy that says where walking resumes and when it stops. fromJsonUnsafe parses each line
 * item in turn and lets the WaterfallLoader decide whether RTB items are kept, whether item parse
 * failures are logged and whether such a failure nulls the whole result. Items whose ad type
 * differs from the first parsed item are logged and skipped. The constructor rejects an empty item
 * list with EmptyWaterfallException, so JSON in which every item was skipped throws from
 * fromJsonUnsafe, and fromJson turns that, like any other exception, into a logged null.
 */
package by.pellevan.med.mediation;

import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

public class WaterfallData {

    /**
     * Thrown when a waterfall ends up with no line items; getMessage returns the waterfall id.
     */
    public static class EmptyWaterfallException extends RuntimeException {
        private final String _waterfallId;

        public EmptyWaterfallException(String waterfallId) {
            _waterfallId = waterfallId;
        }

        @Override
        public String getMessage() {
            return _waterfallId;
        }
    }

    @Nullable
    public static WaterfallData fromJsonUnsafe(JsonObject root, WaterfallLoader waterfallLoader) {
        String waterfallId = root.get("waterfallSid").getAsString();

        JsonArray lineitems = root.getAsJsonArray("lineItems");

        ArrayList<LineItem> lineItemsArray = new ArrayList<>(lineitems.size());

        AdType adType = null;

        for (JsonElement lineItemElement : lineitems) {
            try {
                // The waterfall id is passed in so each parsed line item is tied to this
                // waterfall.
                LineItem lineItem = LineItem.fromJsonUnsafe(lineItemElement.getAsJsonObject(), waterfallId);

                // The first item that parses fixes the waterfall's ad type. For items typed [A, B,
                // A], the type is A, the B item is logged and skipped, and both A items are kept.
                if (adType == null) {
                    adType = lineItem.getAdType();
                }

                if (adType != lineItem.getAdType()) {
                    waterfallLoader.logError(ErrorCodes.INVALID_SERVER_DATA,
                        String.format("Waterfall with id %s adtype %s contains Lineitem %s adtype %s. Skipping it",
                            waterfallId,
                            adType.toString(),
                            lineItem.getId(),
                            lineItem.getAdType().toString()
                    ));
                } else if (waterfallLoader.consumeLineItem(lineItem)) {
                    // Skip rtb if not needed
                    lineItemsArray.add(lineItem);
                }
            } catch (Exception e) {
                // In silent mode one bad line item discards the whole waterfall; otherwise the
                // failure is logged (unless no log is set) and only that item is dropped.
                if (waterfallLoader.silentNullOnParseErrors()) {
                    return null;
                } else {
                    waterfallLoader.logException(ErrorCodes.INVALID_SERVER_DATA, e, "WaterfallData.fromJsonUnsafe");
                }
            }
        }

        // Defaults used when walkStrategy or any of its fields is absent: resume from the top item
        // and suspend at the bottom.
        WalkStrategy.ResumeType resumeType = WalkStrategy.ResumeType.FromTopItem;
        String fromItemId = null;
        WalkStrategy.SuspendType suspendType = WalkStrategy.SuspendType.Bottom;

        if (root.has("walkStrategy")) {
            JsonObject walkStrategy = root.getAsJsonObject("walkStrategy");

            JsonElement resumeTypeElement = walkStrategy.get("resume");
            JsonElement suspendTypeElement = walkStrategy.get("suspend");
            JsonElement fromItemSidElement = walkStrategy.get("fromItemSid");

            if (resumeTypeElement != null) {
                // The resume type comes as a number; a null lookup result means an unknown value,
                // which is warned about and replaced by FromTopItem.
                resumeType = WalkStrategy.ResumeType.valueOf(resumeTypeElement.getAsInt());
                if (resumeType == null) {
                    ConsoleLog.log(LogLevel.Warning, String.format(Locale.ENGLISH, "Unknown ResumeType %d", resumeTypeElement.getAsInt()));
                    resumeType = WalkStrategy.ResumeType.FromTopItem;
                }

                // FromSpecificItem needs fromItemSid to name the item; without it the strategy
                // falls back to FromTopItem. fromItemSid is ignored for the other resume types.
                if (resumeType == WalkStrategy.ResumeType.FromSpecificItem) {
                    if (fromItemSidElement != null) {
                        fromItemId = fromItemSidElement.getAsString();
                    } else {
                        waterfallLoader.logError(ErrorCodes.INVALID_SERVER_DATA,
                            String.format("Missing field %s with ResumeType %s. Fallback to %s",
                                "fromItemSid",
                                resumeType.toString(),
                                WalkStrategy.ResumeType.FromTopItem.toString()
                        ));

                        resumeType = WalkStrategy.ResumeType.FromTopItem;
                    }
                }
            }

            if (suspendTypeElement != null) {
                // Same rule as the resume type: an unknown number logs a warning and becomes
                // Bottom.
                suspendType = WalkStrategy.SuspendType.valueOf(suspendTypeElement.getAsInt());
                if (suspendType == null) {
                    ConsoleLog.log(LogLevel.Warning, String.format(Locale.ENGLISH, "Unknown SuspendType %d", suspendTypeElement.getAsInt()));
                    suspendType = WalkStrategy.SuspendType.Bottom;
                }
            }
        }

        WalkStrategy walkStrategy = new WalkStrategy(resumeType, suspendType, fromItemId);

        // adType can only be null here if no item was kept, and in that case the constructor
        // throws before the object exists.
        return new WaterfallData(waterfallId, adType, lineItemsArray, walkStrategy);
    }

    /**
     * Null-tolerant entry point: a null root or any exception from parsing, including an empty
     * waterfall, yields null after logging through the loader.
     */
    @Nullable
    public static WaterfallData fromJson(@Nullable JsonObject root, WaterfallLoader waterfallLoader) {
        if (root == null) return null;

        try {
            return fromJsonUnsafe(root, waterfallLoader);
        } catch (Exception e) {
            waterfallLoader.logException(ErrorCodes.INVALID_SERVER_DATA, e, "WaterfallData.fromJson");
        }
        return null;
    }

    private final ArrayList<LineItem> _lineItems;
    private final String _id;
    private final WalkStrategy _walkStrategy;
    private final AdType _adType;

    /**
     * The list is stored as given, not copied; an empty list throws EmptyWaterfallException, so
     * every instance has at least one item.
     */
    public WaterfallData(String id, AdType adType, ArrayList<LineItem> lineItems, WalkStrategy walkStrategy) {
        if (lineItems.isEmpty()) {
            throw new EmptyWaterfallException(id);
        }

        _adType = adType;
        _lineItems = lineItems;
        _id = id;
        _walkStrategy = walkStrategy;
    }

    public String getId() {
        return _id;
    }

    public boolean isEmpty() {
        return _lineItems.isEmpty();
    }

    public int size() {
        return _lineItems.size();
    }

    public LineItem getLineItem(int position) {
        return _lineItems.get(position);
    }

    /**
     * Two waterfalls are equal when their ids match and their line item ids match position by
     * position; ad type and walk strategy are not compared.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof WaterfallData)) {
            return false;
        }

        WaterfallData that = (WaterfallData) obj;

        if (!this._id.equals(that._id)) {
            return false;
        }

        if (this._lineItems.size() != that._lineItems.size()) {
            return false;
        }

        for (int i = 0; i < this._lineItems.size(); i++) {
            if (!this._lineItems.get(i).getId().equals(that._lineItems.get(i).getId())) {
                return false;
            }
        }

        return true;
    }

    public WalkStrategy getWalkStrategy() {
        return _walkStrategy;
    }

    public AdType getAdType() {
        return _adType;
    }

    /**
     * Returns a new list holding the same LineItem objects, so the caller can reorder or trim it
     * without changing this waterfall's order.
     */
    public ArrayList<LineItem> copyLineItems() {
        return new ArrayList<>(_lineItems);
    }
}
