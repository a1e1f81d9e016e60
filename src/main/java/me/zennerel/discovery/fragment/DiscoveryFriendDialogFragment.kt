/*
 * Shows the user's own avatar beside a remote user's avatar and offers either to open a chat with
 * that user or to close. newInstance packs both avatars, the remote id and the remote name into
 * the arguments. onViewCreated reads them back, loads both avatars through Glide at size 120 and
 * wires the buttons. Every dismissal clears AppState.isLocked.
 */
package me.zennerel.discovery.fragment

import keep.peiwo.peiwo.R
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import app.core.AppState
import app.model.types.RelationType
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.discovery_dialog_friend.*
import me.zennerel.core.model.user.PWUserModel

class DiscoveryFriendDialogFragment : DialogFragment(), ItemMarker, ImageOptionsProvider {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_friend, container, false)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        AppState.isLocked = false
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // Sets the width to 90% of the screen, so 1080 px gives 972 px.
        val dialogWidth = (dm.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        val selfAvatar = arguments?.getString("self_avatar")
        val remoteAvatar = arguments?.getString("remote_avatar")
        // A missing uid reads as 0, which the send button treats as having no one to chat with and
        // simply dismisses.
        val remoteUid = arguments?.getInt("remote_uid") ?: 0
        val remoteName = arguments?.getString("remote_name")
        // Avatars load only while a context is available; the request options come from
        // ImageOptionsProvider.
        context?.let {
            Glide.with(it).load(getAvatarUrl(selfAvatar, 120, it))
                    .apply(getRequestOptions())
                    .into(iv_self_avatar)
            Glide.with(it).load(getAvatarUrl(remoteAvatar, 120, it))
                    .apply(getRequestOptions())
                    .into(iv_remote_avatar)
        }
        btn_send_message.setOnClickListener {
            if (remoteUid == 0) {
                dismiss()
            } else {
                // Builds a contact with a friend relationship from the arguments and opens
                // /im/ChatActivity with FLAG_ACTIVITY_CLEAR_TOP, so if that activity is already in
                // the task, the activities above it are closed.
                val contact = PWUserModel().apply {
                    userId = remoteUid
                    name = remoteName
                    avatar = remoteAvatar
                    relationship = RelationType.TYPE_FRIEND.code
                }
                val postcard = ARouter.getInstance().build("/im/ChatActivity")
                        .withParcelable("contact", contact)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Navigation and dismissal both need an attached activity; without one the tap
                // does nothing.
                activity?.let {
                    postcard.navigation(it)
                    dismiss()
                }
            }
        }
        btn_go_on.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(selfAvatar: String?, remoteAvatar: String?, remoteUid: Int, remoteName: String?): DiscoveryFriendDialogFragment {
            val dialogFragment = DiscoveryFriendDialogFragment()
            val bundle = Bundle()
            bundle.putString("self_avatar", selfAvatar)
            bundle.putString("remote_avatar", remoteAvatar)
            bundle.putInt("remote_uid", remoteUid)
            bundle.putString("remote_name", remoteName)
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }
}
