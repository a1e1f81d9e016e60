/*
 * Plain wrapper holding a list of QiniuToken entries; the list may be null.
 */
package me.zennerel.core.model;

import java.util.List;

public class QiniuTokensModel {
    public List<QiniuToken> tokens;
}
