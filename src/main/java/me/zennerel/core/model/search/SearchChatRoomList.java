/*
 * One page of ChatRoomInfo search results with hasMore and end paging values.
 */
package me.zennerel.core.model.search;

import java.util.List;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.im.ChatRoomInfo;

public class SearchChatRoomList implements IModel {
    public boolean hasMore;
    public int end;
    public List<ChatRoomInfo> chatrooms;
}
