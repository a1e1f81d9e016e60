/*
 * Holds a list of SideBar entries.
 */
package me.zennerel.core.model.setting;

import java.util.List;

public class SideBarList {
    public List<SideBar> bars;
}
