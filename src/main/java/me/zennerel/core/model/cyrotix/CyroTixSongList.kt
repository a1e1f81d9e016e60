/*
 * Nullable page of playlists that inherits its paging fields from CyroTixBase.
 */
package me.zennerel.core.model.cyrotix

data class CyroTixSongList(val playlists: List<CyroTixItem>?): CyroTixBase()
