/*
 * Pairs a domain with an sslAddress. The no-argument constructor leaves both fields null.
 */
package me.zennerel.core.model.setting;

import me.zennerel.core.model.IModel;

public class HttpHost implements IModel {
    public String domain;
    public String sslAddress;

    public HttpHost() {}

    public HttpHost(String domain, String sslAddress) {
        this.domain = domain;
        this.sslAddress = sslAddress;
    }
}
