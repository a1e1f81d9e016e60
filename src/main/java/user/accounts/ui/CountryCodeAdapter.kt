/*
 * Feeds an ExpandableListView from two parallel collections: sortKeys gives the header text of
 * each group and groups gives that group's country entries, so both need the same length and
 * order. Group rows use the platform one-line expandable item layout. Child rows use the platform
 * two-line layout, with the country on the first line and its calling code on the second.
 */
package user.accounts.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import me.zennerel.core.model.user.PhoneCodeModel

/**
 * Country calling codes grouped under the index letters: a group row shows the letter, a child
 * row the country name and "+code". groups[i] belongs to sortKeys[i].
 */
class CountryCodeAdapter(
        private val sortKeys: Array<String>,
        val groups: List<List<PhoneCodeModel>>,
        ctx: Context
) : BaseExpandableListAdapter() {

    private val inflater = LayoutInflater.from(ctx)

    override fun getGroupCount(): Int = groups.size

    override fun getChildrenCount(groupPosition: Int): Int = groups[groupPosition].size

    override fun getGroup(groupPosition: Int): Any = sortKeys[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): PhoneCodeModel =
            groups[groupPosition][childPosition]

    /**
     * Ids come from positions, so they shift whenever the data changes; hasStableIds accordingly
     * reports false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // A recycled row is rebound in place; a new one is inflated only when convertView is null,
        // and it is not attached to parent here.
        val view = convertView
                ?: inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = sortKeys[groupPosition]
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView
                ?: inflater.inflate(android.R.layout.simple_list_item_2, parent, false)
        val model = getChild(groupPosition, childPosition)
        view.findViewById<TextView>(android.R.id.text1).text = model.country
        // The code gets a leading plus, so a p_code of 852 reads "+852".
        view.findViewById<TextView>(android.R.id.text2).text = "+" + model.p_code
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
