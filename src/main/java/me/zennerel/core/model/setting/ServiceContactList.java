/*
 * Contact ways plus TCP, HTTP and rootIPBackup server lists. Unlike DomainList, httpServers here
 * is a list of plain strings.
 */
package me.zennerel.core.model.setting;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;

public class ServiceContactList implements IModel {
    public ArrayList<ServiceContact> contactWay;
    public ArrayList<String> tcpServers;
    public ArrayList<String> httpServers;
    public ArrayList<String> rootIPBackup;
}
