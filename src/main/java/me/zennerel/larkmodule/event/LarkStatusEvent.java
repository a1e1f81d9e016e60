/*
 * ILarkEvent payload of four int fields, msgType, link, result and stage, plus a player list.
 */
package me.zennerel.larkmodule.event;

import java.util.ArrayList;

import me.zennerel.core.event.lark.ILarkEvent;
import me.zennerel.core.model.lark.PlayerModel;

public class LarkStatusEvent implements ILarkEvent {
    public int msgType;
    public int link;
    public int result;
    public int stage;
    public ArrayList<PlayerModel> players;
}
