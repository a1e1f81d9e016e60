/*
 * Shows one avatar with a title and message, then closes itself after three seconds. The is_self
 * argument picks either the self texts or the remote texts. newInstance stores the avatar and the
 * flag in the arguments. onViewCreated sets the texts, loads the avatar with Glide through
 * buildAvatarUrl at size 72, and starts an RxJava timer. The timer is held in a
 * CompositeDisposable that onDestroyView clears, so an early close by an outside tap cancels the
 * pending dismiss.
 */
package me.zennerel.call.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.call.R
import app.call.StringIds
import app.call.ViewIds
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class GarrotorLightDialogFragment : DialogFragment(), ItemMarker, ImageOptionsProvider {

    /**
     * Exists only between onViewCreated and onDestroyView; it holds the three-second dismiss
     * timer.
     */
    private var disposable: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.call_dialog_garrotor_light, container, false)
    }

    override fun onDestroyView() {
        // Cancels the timer if it has not fired, so no dismiss is called after the view is
        // destroyed.
        disposable?.clear()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val avatar = arguments?.getString("avatar")
        // The true default applies only when arguments is null; a bundle without "is_self" returns
        // false from getBoolean and picks the remote texts.
        val isSelf = arguments?.getBoolean("is_self") ?: true
        if (isSelf) {
            view.findViewById<TextView>(ViewIds.tv_title).setText(StringIds.garrotor_light_title_self)
            view.findViewById<TextView>(ViewIds.tv_message).setText(StringIds.garrotor_light_message_self)
        } else {
            view.findViewById<TextView>(ViewIds.tv_title).setText(StringIds.garrotor_light_title_remote)
            view.findViewById<TextView>(ViewIds.tv_message).setText(StringIds.garrotor_light_message_remote)
        }

        // Without a context the avatar is skipped, but the texts are already set and the timer
        // still runs.
        context?.let {
            Glide.with(it)
                    .load(buildAvatarUrl(avatar, 72, it))
                    .apply(getRequestOptions())
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_avatar))
        }

        disposable = CompositeDisposable()
        // The timer emits once after three seconds, and its value is ignored.
        disposable!!.add(Single.timer(3L, TimeUnit.SECONDS).subscribe(Consumer<Long> {
            dismissAllowingStateLoss()
        }))

    }

    companion object {
        /**
         * avatar may be null and is passed through to buildAvatarUrl unchanged.
         */
        fun newInstance(avatar: String?, isSelf: Boolean): GarrotorLightDialogFragment {
            val fragment = GarrotorLightDialogFragment()
            val args = Bundle()
            args.putString("avatar", avatar)
            // The flag is always stored, so a dialog built through newInstance never falls back to
            // the default in onViewCreated.
            args.putBoolean("is_self", isSelf)
            fragment.arguments = args
            return fragment
        }
    }

}
