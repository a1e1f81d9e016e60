/*
 * Holds the basic profile of a user who sent a greeting, with a toString that prints every field
 * for debugging.
 */
package me.zennerel.core.model.im;

import me.zennerel.core.model.IModel;

public class GreetUserModel implements IModel {
    public int userId;
    public String avatar;
    public int gender;
    public String name;

    @Override
    public String toString() {
        return "GreetUserModel{" +
                "userId=" + userId +
                ", avatar='" + avatar + '\'' +
                ", gender='" + gender + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
