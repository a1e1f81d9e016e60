/*
 * Shows a list of blocked keywords, each with a remove button whose click hands the word to the
 * block callback. The adapter keeps its own copy of the words. The callback removes nothing
 * itself, so the caller must call removeWord or setData to change what is shown.
 */
package live.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.ViewIds

class BannedWordAdapter(
    private val context: Context,
    val block: ((String) -> Unit)
) : RecyclerView.Adapter<BannedWordAdapter.BannedWordViewHolder>() {

    private val blockedWords = ArrayList<String>()

    /**
     * Copies the given words, so later changes to the caller's list are not seen. An empty list
     * leaves the adapter empty.
     */
    fun setData(blockedKeyWords: List<String>) {
        blockedWords.clear()
        if (blockedKeyWords.isNotEmpty()) {
            blockedWords.addAll(blockedKeyWords)
        }
        notifyDataSetChanged()
    }

    /**
     * Removes only the first equal entry. A word that is not present changes nothing, but the list
     * is still redrawn.
     */
    fun removeWord(banWord: String) {
        blockedWords.remove(banWord)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BannedWordViewHolder, position: Int) {
        holder.bind(blockedWords[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannedWordViewHolder {
        val view = LayoutInflater.from(context).inflate(LayoutIds.live_item_banword, parent, false)
        return BannedWordViewHolder(view)
    }

    override fun getItemCount(): Int = blockedWords.size

    inner class BannedWordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(word: String?) {
            val tvBlockedKeyWord = itemView.findViewById<TextView>(ViewIds.tv_blocked_keyword)
            tvBlockedKeyWord.text = word

            val btnRemoveWord = itemView.findViewById<FrameLayout>(ViewIds.fl_remove_blocked_keyword)
            btnRemoveWord.setOnClickListener {
                word?.let { block(it) }
            }
        }
    }
}
