/*
 * Plain filter settings made of int and boolean flags, plus an age range from s_age_from to
 * s_age_to.
 */
package me.zennerel.core.model.main;

import me.zennerel.core.model.IModel;

public class UserFilterSetting implements IModel {
    public int use_location;
    public int price_on;
    public int s_gender;
    public boolean age_on;
    public int s_age_from;
    public int s_age_to;
}
