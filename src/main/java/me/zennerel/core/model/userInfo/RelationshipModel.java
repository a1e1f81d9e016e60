/*
 * Wraps a single relationship value; unlike most models here it implements no interface.
 */
package me.zennerel.core.model.userInfo;

public class RelationshipModel {
    public int relationship;
}
