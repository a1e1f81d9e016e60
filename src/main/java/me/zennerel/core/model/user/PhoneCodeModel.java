/*
 * Holds one country entry: its code, country name, and sort and search keys.
 */
package me.zennerel.core.model.user;

import me.zennerel.core.model.IModel;

public class PhoneCodeModel implements IModel{
    public String p_code;
    public String sort_key;
    public String country;
    public String search_key;
}
