package me.zennerel.im.model;

/**
 * An animated sticker, sent as a face element with its index. resId is the still icon, movieResId
 * the animation, and name the title shown under the icon.
 */
public class GifSticker extends BaseSticker {
    public int movieResId;

    public GifSticker(int resId, int index, String regular, String name, int movieResId) {
        this.resId = resId;
        this.index = index;
        this.regular = regular;
        this.name = name;
        this.movieResId = movieResId;
    }
}
