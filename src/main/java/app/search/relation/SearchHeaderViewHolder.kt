/*
 * Holds a section header row and sets its single title text from a string resource id.
 */
package app.search.relation

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import app.client.user.R

class SearchHeaderViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun setTitle(resId: Int) {
        view.findViewById<TextView>(R.id.tv_search_header).setText(resId)
    }
}
