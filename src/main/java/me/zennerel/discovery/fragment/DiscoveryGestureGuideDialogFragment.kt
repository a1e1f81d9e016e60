/*
 * Displays a gesture guide that fills the window width, sizes its height to its content and closes
 * on any tap inside or outside it. Every dismissal clears AppState.isLocked.
 */
package me.zennerel.discovery.fragment

import keep.peiwo.peiwo.R
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.ItemMarker
import app.core.AppState

class DiscoveryGestureGuideDialogFragment : DialogFragment(), ItemMarker {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_guide_gesture, container, false)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        AppState.isLocked = false
    }

    override fun onStart() {
        super.onStart()
        // Matches the full window width instead of a fraction of the screen as the other discovery
        // dialogs do.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click listener on the root view turns the whole guide into one close button.
        view.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
