/*
 * Entry used by both homepage and song-list pages; every field is nullable and defaults to null.
 */
package me.zennerel.core.model.cyrotix

import me.zennerel.core.model.IModel

data class CyroTixItem(

        val name: String? = null,

        val source: Int? = null,
        val status: Int? = null,

        val image: String? = null,
        val link: String? = null
): IModel
