package me.zennerel.user.userinfo.model

/**
 * A self-description tag and whether the user picked it.
 */
class Tag(var tagContent: String, var isSelected: Boolean)
