package me.zennerel.core.model.cyrotix

/**
 * A null homepages list is allowed; the paging fields in CyroTixBase are not part of data-class
 * equals or copy.
 */
data class CyroTixHomepage(val homepages: List<CyroTixItem>?): CyroTixBase()
