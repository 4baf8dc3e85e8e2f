/*
 * Lists the user's GDPR consent states, each with a fixed numeric code.
 */
package by.pellevan.med;

public enum UserGdprConsent {
    Unknown       (0),
    Granted       (10),
    Denied        (20),
    DoNotTrack    (30);

    private final int _value;

    UserGdprConsent(int value) {
        _value = value;
    }

    public int getValue() { return _value; }

    /**
     * Finds a code by linear search; unmatched codes such as 5 give Unknown.
     */
    public static UserGdprConsent valueOf(int status) {
        for (UserGdprConsent state : UserGdprConsent.values()) {
            if (state._value == status) return state;
        }
        return Unknown;
    }
}
