/*
 * Holds a process-wide mutable switch that starts false until code sets it.
 */
package app.res

/**
 * 发圈开关
 * */
object MomentsFlag {
    var enabled = false
}
