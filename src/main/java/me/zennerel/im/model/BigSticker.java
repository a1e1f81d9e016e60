package me.zennerel.im.model;

/**
 * A big still sticker of a named group (e.g. "zhizhang"), sent as a face element with its index.
 * name is the title shown under the icon.
 */
public class BigSticker extends BaseSticker {
    public String group;

    public BigSticker(String group, int resId, int index, String name, String regular) {
        this.group = group;
        this.resId = resId;
        this.index = index;
        this.name = name;
        this.regular = regular;
    }
}
