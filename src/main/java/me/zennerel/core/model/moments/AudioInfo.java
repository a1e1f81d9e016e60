/*
 * Serializable holder for an audio clip's content text, url and integer length.
 */
package me.zennerel.core.model.moments;

import java.io.Serializable;

import me.zennerel.core.model.IModel;

public class AudioInfo implements IModel, Serializable {
    public String content;
    public String url;
    public int length;
}
