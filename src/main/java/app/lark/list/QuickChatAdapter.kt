package app.lark.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.prefs.LarkPrefs
import com.alibaba.fastjson.JSON

/**
 * Quick chat phrases of the lark popup: the shortcut list the games settings stored in
 * LarkPrefs (a JSON array of strings). A tap hands the phrase to onPick.
 */
class QuickChatAdapter(private val context: Context, private val onPick: (String) -> Unit) :
        RecyclerView.Adapter<QuickChatAdapter.QuickChatHolder>() {

    private val quickChats = ArrayList<String>()

    /**
     * Reads the stored phrases again; a missing or unreadable list shows none.
     */
    fun loadQuickChats() {
        quickChats.clear()
        val value = LarkPrefs.getLarkShortcuts()
        if (value.isNotEmpty()) {
            try {
                JSON.parseArray(value, String::class.java)?.let { quickChats.addAll(it) }
            } catch (ignored: Exception) {
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = quickChats.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickChatHolder {
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val textView = TextView(context)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
        textView.setPadding(padding, padding, padding, padding)
        return QuickChatHolder(textView)
    }

    override fun onBindViewHolder(holder: QuickChatHolder, position: Int) {
        val text = quickChats[position]
        holder.textView.text = text
        holder.textView.setOnClickListener { onPick(text) }
    }

    class QuickChatHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
