/*
 * Serializable page of Comment objects plus a separate topComment, with end, next and hasMore
 * paging values.
 */
package me.zennerel.core.model.moments;

import java.io.Serializable;
import java.util.ArrayList;

import me.zennerel.core.model.IModel;

public class CommentsModel implements IModel, Serializable {
    public Comment topComment;
    public ArrayList<Comment> comments;
    public boolean isShowParent;
    public int end;
    public long next;
    public boolean hasMore;
}
