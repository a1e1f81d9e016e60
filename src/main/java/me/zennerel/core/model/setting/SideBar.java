/*
 * Side bar entry with a title, desc, icon, url and an isOpened flag.
 */
package me.zennerel.core.model.setting;

public class SideBar {
    public String title;
    public String desc;
    public String icon;
    public String url;
    public boolean isOpened;
}
