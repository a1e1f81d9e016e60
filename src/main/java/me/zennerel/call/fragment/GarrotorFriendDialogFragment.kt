/*
 * Shows the user's and the remote party's avatars side by side, then closes itself after three
 * seconds. newInstance stores both avatar strings in the arguments. onViewCreated loads each one
 * with Glide, using buildAvatarUrl at size 72 and getRequestOptions, and then starts an RxJava
 * timer. The timer's subscription is kept in a CompositeDisposable that onDestroyView clears, so a
 * dialog already closed by an outside tap gets no later dismiss call from the timer.
 */
package me.zennerel.call.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.call.R
import app.call.ViewIds
import app.base.ImageOptionsProvider
import app.base.ItemMarker
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class GarrotorFriendDialogFragment : DialogFragment(), ItemMarker, ImageOptionsProvider {

    /**
     * Created in onViewCreated and cleared in onDestroyView; it is null before the view exists.
     */
    private var disposable: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.call_dialog_garrotor_friend, container, false)
    }

    override fun onDestroyView() {
        // Clearing here cancels a timer that has not fired yet, so dismissAllowingStateLoss is not
        // called on a fragment whose view is gone.
        disposable?.clear()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val self = arguments?.getString("self_avatar")
        val remote = arguments?.getString("remote_avatar")
        // Without a context neither avatar is loaded, but the timer below still starts and closes
        // the dialog.
        context?.let {
            Glide.with(it)
                    .load(buildAvatarUrl(self, 72, it))
                    .apply(getRequestOptions())
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_self_avatar))

            Glide.with(it)
                    .load(buildAvatarUrl(remote, 72, it))
                    .apply(getRequestOptions())
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_remote_avatar))
        }

        disposable = CompositeDisposable()
        // Single.timer emits a single 0L after three seconds; the value is ignored and only the
        // dismiss matters.
        disposable!!.add(Single.timer(3L, TimeUnit.SECONDS).subscribe(Consumer<Long> {
            dismissAllowingStateLoss()
        }))

    }

    companion object {
        /**
         * Null avatars are stored as they are and passed to buildAvatarUrl as null.
         */
        fun newInstance(self: String?, remote: String?): GarrotorFriendDialogFragment {
            val fragment = GarrotorFriendDialogFragment()
            val args = Bundle()
            // These keys must match the ones read in onViewCreated, or both avatars load from a
            // null value.
            args.putString("self_avatar", self)
            args.putString("remote_avatar", remote)
            fragment.arguments = args
            return fragment
        }
    }

}
