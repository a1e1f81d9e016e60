/*
 * A full-width popup at the bottom of the screen that lists quick chat messages. Picking a message
 * passes it to block and then dismisses the popup. The dismiss text and touches outside the popup
 * also close it. The content is built once in init, and the message list is reloaded on every
 * showAt.
 */
package quickchat.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import app.im.R.layout as LayoutIds
import app.im.R.id as ViewIds
import app.lark.list.QuickChatAdapter

class QuickChatPopup(private val context: Context, val block: (String) -> Unit): PopupWindow() {

    /**
     * Initialized before the init block runs, so initViews can attach it to the list.
     */
    private val adapter = QuickChatAdapter(context) { msg ->
        block(msg)
        dismiss()
    }

    /**
     * Declared before the init block, so its null initializer runs first and the view that
     * initViews finds is kept.
     */
    private var recyclerView: RecyclerView? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.let {
            val content = it.inflate(LayoutIds.lark_pop_quick_chat, null)
            contentView = content
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isFocusable = true
            isOutsideTouchable = true

            initViews(content)
            update()
        }
    }

    fun showAt(view: View) {
        showAtLocation(view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        // Quick chats are loaded after the popup is shown, on every call.
        adapter.loadQuickChats()
    }

    fun setupView(adapter: QuickChatAdapter) {
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = adapter
    }

    fun initViews(view: View) {
        val tvDismiss = view.findViewById<TextView>(ViewIds.tv_dismiss_pop)
        tvDismiss.setOnClickListener {
            dismiss()
        }

        recyclerView = view.findViewById<RecyclerView>(ViewIds.rcv_quick_chat)
        setupView(adapter)
    }
}
