package by.pellevan.med;

/**
 * Position in which banner will be shown.
 *
 * <p>
 *     Declares basic position on screen in which banner will be shown.
 * </p>
 */
public enum BannerPosition {

    /**
     * Top left corner of the screen.
     */
    TopLeft,

    /**
     * Top center of the screen.
     */
    TopCenter,

    /**
     * Top right corner of the screen.
     */
    TopRight,

    /**
     * Center of the screen.
     */
    Centered,

    /**
     * Bottom left corner of the screen.
     */
    BottomLeft,

    /**
     * Bottom center of the screen.
     */
    BottomCenter,

    /**
     * Bottom right corner of the screen.
     */
    BottomRight,
}
