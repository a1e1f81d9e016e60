/*
 * Holds one process-wide, mutable LinkedList of Activity objects in a singleton.
 */
package app.activitystack

import android.app.Activity
import java.util.LinkedList

object ActivityStack {
    val activities = LinkedList<Activity>()
}
