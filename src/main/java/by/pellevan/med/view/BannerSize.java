/*
 * An immutable width and height pair; nil is one shared 0x0 instance.
 */
package by.pellevan.med.view;

public final class BannerSize {

    public static final BannerSize nil = new BannerSize(0, 0);

    public final int width;
    public final int height;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
