/*
 * Server address lists: TCP servers as strings, HTTP servers as HttpHost pairs, and rootIPBackup
 * strings.
 */
package me.zennerel.core.model.setting;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;

public class DomainList implements IModel {
    public ArrayList<String> tcpServers;
    public ArrayList<HttpHost> httpServers;
    public ArrayList<String> rootIPBackup;
}
