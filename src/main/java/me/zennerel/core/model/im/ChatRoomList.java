/*
 * Holds one page of chat rooms with a total count and the paging markers start, end and hasMore.
 */
package me.zennerel.core.model.im;

import java.util.List;

/**
 * ChatRoom
 */

public class ChatRoomList {
    public List<ChatRoomInfo> rooms;
    public boolean hasMore;
    public int roomTotal;

    public int start;
    public int end;
}
