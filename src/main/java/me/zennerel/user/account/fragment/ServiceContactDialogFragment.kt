/*
 * Shows a dialog listing service contacts and acts on the one the user taps. Contact JSON is read
 * from the "serviceContact" preference, or from the bundled service.json asset when that
 * preference is empty. The JSON is parsed into a ServiceContactList, and its contactWay entries
 * are handed to ServiceContactAdapter with handleContact as the tap callback. handleContact picks
 * an action by operateType (open a URL, place a call, or copy to the clipboard) and then dismisses
 * the dialog. onStart sizes the window after the view exists.
 */
package me.zennerel.user.account.fragment

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException

import app.util.PermissionUtils
import app.util.PrefsUtils
import app.ui.SpaceItemDecoration
import app.ui.CustomToast
import me.zennerel.user.R
import user.accounts.ui.ServiceContactAdapter

import java.io.ByteArrayOutputStream
import java.io.IOException

import me.zennerel.core.model.setting.ServiceContact
import me.zennerel.core.model.setting.ServiceContactList

class ServiceContactDialogFragment : DialogFragment() {

    /**
     * Stays null when onViewCreated has no context, so the RecyclerView is then given a null
     * adapter.
     */
    private var adapter: ServiceContactAdapter? = null

    /**
     * Null or empty numbers are ignored. When CALL_PHONE is already granted, the call starts
     * directly with ACTION_CALL. Otherwise this tap only requests the permission, using request
     * code 0x902, and no call is placed.
     */
    private fun callPhone(phone: String?) {
        if (phone == null || phone.isEmpty()) return
        val activity = activity
        if (activity != null) {
            if (PermissionUtils.hasAllPermissions(activity, Manifest.permission.CALL_PHONE)) {
                try {
                    val intent = Intent()
                    intent.action = "android.intent.action.CALL"
                    intent.data = Uri.parse("tel:" + phone)
                    startActivity(intent)
                } catch (e: SecurityException) {
                    // If the call is still refused at runtime, the number is copied so the user
                    // can dial it manually.
                    copyToClipboard(phone)
                }

            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), 0x902)
            }
        }
    }

    /**
     * Null or empty content is ignored. The clipboard lookup yields null when there is no
     * activity, and then nothing is copied.
     */
    private fun copyToClipboard(content: String?) {
        if (content == null || content.isEmpty()) return
        val activity = activity
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = ClipData.newPlainText("text", content)
        clipboard?.setPrimaryClip(clip)
        CustomToast.showText(getActivity(), "已为你复制到剪切板", Toast.LENGTH_SHORT)
    }

    /**
     * Null or empty URLs are ignored. Any other string is parsed and handed to whichever app
     * handles ACTION_VIEW.
     */
    private fun openUrl(url: String?) {
        if (url == null || url.isEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Reads the whole service.json asset in 1024-byte chunks and decodes it with the platform
     * default charset. It returns "" when there is no context or an IOException occurs.
     */
    private val serviceJson: String
        get() {
            try {
                val am = context?.assets
                val input = am?.open("service.json")
                if (input != null) {
                    val outputStream = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    var size = input.read(buffer)
                    while (size != -1) {
                        outputStream.write(buffer, 0, size)
                        size = input.read(buffer)
                    }
                    val content = outputStream.toString()
                    outputStream.close()
                    input.close()
                    return content
                }
            } catch (e: IOException) {
            }

            return ""
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the dialog theme before the dialog is created; onCreate is the point where this
        // style takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?
                              , savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_settings_dialog_service_contact, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // The dialog is 80% of the screen width, truncated; for example, a 1080 px screen gives
        // 864 px. The height wraps the content.
        val width = (dm.widthPixels.toDouble() * 0.8).toInt()
        val dialog = dialog
        val window = dialog.window
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Tapping outside the dialog dismisses it.
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = context
        if (ctx != null) {
            // A stored preference value takes priority over the asset, and the asset is read only
            // when the preference is empty.
            var serviceJson =
            PrefsUtils.getString2(ctx, "serviceContact", "")
            if (serviceJson.isEmpty()) {
                serviceJson = this.serviceJson
            }
            val list = mutableListOf<ServiceContact>()
            try {
                // Malformed JSON is caught and logged, leaving the list empty, so the dialog shows
                // no rows. A null result or a null/empty contactWay also leaves the list empty.
                val result = JSON.parseObject<ServiceContactList>(serviceJson, ServiceContactList::class.java)
                if (result?.contactWay != null && result.contactWay!!.isNotEmpty()) {
                    list.addAll(result.contactWay!!)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The adapter calls handleContact with the tapped item.
            adapter = ServiceContactAdapter(ctx, list, ::handleContact)
        }

        val manager = LinearLayoutManager(context)
        val decoration = SpaceItemDecoration()
        // Both offsets are 1 dp converted to whole pixels; for example, density 3.0 gives 3 px.
        // Each offset is 0 without an activity.
        val topOffset = if (activity != null)
            (1 * activity!!.resources.displayMetrics.density).toInt()
        else
            0
        val offset = if (activity != null)
            (1 * activity!!.resources.displayMetrics.density).toInt()
        else
            0
        decoration.setOffsets(0, topOffset, offset, 0)
        manager.orientation = LinearLayoutManager.VERTICAL
        (view.findViewById<RecyclerView>(R.id.recycler_service_contact)).layoutManager = manager
        (view.findViewById<RecyclerView>(R.id.recycler_service_contact)).adapter = adapter
        (view.findViewById<RecyclerView>(R.id.recycler_service_contact)).addItemDecoration(decoration)

        (view.findViewById<TextView>(R.id.tv_cancel)).setOnClickListener {
            dismiss()
        }

    }

    /**
     * Only operateType 2 opens a URL and only 1 calls; every other value copies detail. The dialog
     * is dismissed after any branch, including when callPhone merely requested permission.
     */
    private fun handleContact(contact: ServiceContact) {
        when(contact.operateType) {
            2 -> {
                openUrl(contact.detail)
            }
            1 -> {
                callPhone(contact.detail)
            }
            else -> {
                copyToClipboard(contact.detail)
            }
        }
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all of its data is loaded later in
         * onViewCreated.
         */
        fun newInstance(): ServiceContactDialogFragment {
            return ServiceContactDialogFragment()
        }
    }
}
