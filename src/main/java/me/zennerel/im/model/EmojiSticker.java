package me.zennerel.im.model;

/**
 * An emoji: inserted into the input as its regular text (e.g. "[微笑]") and drawn from resId.
 */
public class EmojiSticker extends BaseSticker {

    public EmojiSticker(int resId, String regular) {
        this.resId = resId;
        this.regular = regular;
    }
}
