/*
 * Shows a bottom sheet for choosing the payment channel for one product. The product id given to
 * newInstance is read in onViewCreated. Tapping a channel hands that id and the channel's code to
 * the parent fragment's pay method, then dismisses. The parent must be a WalletNativeFragment for
 * payment to start; otherwise the tap only closes the sheet.
 */
package me.zennerel.common.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.shared.core.R
import app.model.types.PayChannel
import kotlinx.android.synthetic.main.common_dialog_pay_type.*
import me.zennerel.common.base.BaseDialogFragment

class PayTypeDialogFragment : BaseDialogFragment() {

    companion object {

        fun newInstance(productId: String): PayTypeDialogFragment {
            val fragment = PayTypeDialogFragment()
            val args = Bundle()
            args.putString("productId", productId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style 1 is the no-title style of DialogFragment, used here with a dimmed bottom-dialog
        // theme.
        setStyle(1, R.style.AppTheme_BottomDialog_Dim)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The dialog already exists when the view is inflated, so its window can be anchored to
        // the bottom here; onStart then stretches it to full width.
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        return inflater.inflate(R.layout.common_dialog_pay_type, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is null when the fragment was created without newInstance, and it is passed on to
        // pay unchanged.
        val productId = arguments?.getString("productId")

        tv_alipay.setOnClickListener {
            (parentFragment as? WalletNativeFragment)?.pay(productId, PayChannel.ALIPAY.code)
            // Dismissal happens whether or not the cast to the parent fragment succeeded.
            dismiss()
        }

        tv_wechat.setOnClickListener {
            (parentFragment as? WalletNativeFragment)?.pay(productId, PayChannel.WECHAT.code)
            dismiss()
        }

        tv_cancel.setOnClickListener {
            dismiss()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
