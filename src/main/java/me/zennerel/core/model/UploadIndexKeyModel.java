/*
 * Plain pairing of a local file path with a key string.
 */
package me.zennerel.core.model;

public class UploadIndexKeyModel {

    public String filePath;
    public String key;
}
