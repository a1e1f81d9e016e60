/*
 * Plain data holder for a token string with its key and url.
 */
package me.zennerel.core.model;

public class QiniuToken {
    public String token;
    public String key;
    public String url;
}
