/*
 * Paging base for music lists; only start can be set from outside.
 */
package me.zennerel.core.model.cyrotix

import me.zennerel.core.model.IModel

/**
 * 音乐列表分页基类
 */
open class CyroTixBase: IModel {

    var end = 0
        private set

    var start = 0

    var hasMore = false
        private set
}
