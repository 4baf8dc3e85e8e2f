/*
 * Holds how a waterfall walk resumes and stops: a ResumeType, a SuspendType and an item id, all
 * stored as given and never checked against each other. Each enum carries a numeric code, and its
 * valueOf(int) maps a code back to the constant.
 */
package by.pellevan.med.mediation;

import androidx.annotation.Nullable;

public class WalkStrategy {
    private final ResumeType _resumeType;
    private final SuspendType _suspendType;
    /**
     * Stored as passed and may be null; nothing here requires it for any resume type.
     */
    private final String _fromItem;

    public WalkStrategy(
            final ResumeType resumeType,
            final SuspendType suspendType,
            final String fromItemId
    ) {
        _resumeType = resumeType;
        _suspendType = suspendType;
        _fromItem = fromItemId;
    }

    public ResumeType getResumeType() {
        return _resumeType;
    }

    public SuspendType getSuspendType() {
        return _suspendType;
    }

    public String getFromItemId() {
        return _fromItem;
    }

    /**
     * Where to resume the waterfall walk
     */
    public enum ResumeType {
        FromLatestItem(100),
        /** Will return to the top of the waterfall */
        FromTopItem(101),
        /** Will return to the specified item */
        FromSpecificItem(102);

        private final int _value;

        ResumeType(final int value) {
            _value = value;
        }

        /**
         * Linear scan over all constants, e.g. 102 gives FromSpecificItem, and an unknown code
         * such as 0 gives null, which callers must check. This int overload sits beside the enum's
         * own String valueOf.
         */
        @Nullable
        public static ResumeType valueOf(final int value) {
            for (final ResumeType resumeType : values()) {
                if (resumeType._value == value) {
                    return resumeType;
                }
            }
            return null;
        }
    }

    /**
     * Where to stop the waterfall walk
     */
    public enum SuspendType {
        /** Will stop at the bottom item */
        Bottom(200),
        FullCircle(201);

        private final int _value;

        SuspendType(final int value) {
            _value = value;
        }

        /**
         * The same lookup for suspend codes: 200 maps to Bottom, 201 to FullCircle, and any other
         * code to null.
         */
        @Nullable
        public static SuspendType valueOf(final int value) {
            for (final SuspendType suspendType : values()) {
                if (suspendType._value == value) {
                    return suspendType;
                }
            }
            return null;
        }
    }
}
