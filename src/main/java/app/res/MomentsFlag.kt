@file:JvmName("MomentsFlag")

package app.res

/**
 * 发圈开关
 * */
var enabled = false
