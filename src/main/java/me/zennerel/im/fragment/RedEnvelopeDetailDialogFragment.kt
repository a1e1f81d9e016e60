/*
 * Shows one red envelope in a full-screen dialog, either closed with an open button or already
 * opened with its result. newInstance packs the detail, type, room id and row position into the
 * arguments bundle, and loadArguments reads them back once the view exists and picks the panel
 * from the detail's status. A click on the open button pulses it and asks the presenter to grab
 * the envelope or load its detail. dismissWithResult slides the closed panel away, hands the
 * outcome to the listener and, when the slide ends, showResult fills and grows the result panel.
 */
package me.zennerel.im.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers

import me.zennerel.common.base.BaseDialogFragment
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import me.zennerel.core.model.im.RedEnvelopeDetail
import app.res.drawable.PanelState
import me.zennerel.im.R
import im.presenter.RedEnvelopeDetailPresenter

import org.json.JSONArray

import java.util.concurrent.TimeUnit

class RedEnvelopeDetailDialogFragment : BaseDialogFragment(), ImageOptionsProvider {
    interface OnRedEnvelopeResultListener{
        fun onResult(delta: Int, type: Int, content: JSONArray?, position: Int)
    }

    /**
     * The presenter is built on first access and receives this fragment. NONE mode skips locking,
     * so every access must come from one thread, here the main thread.
     */
    private val presenterLazy = lazy (LazyThreadSafetyMode.NONE) { RedEnvelopeDetailPresenter(this) }
    val presenter: RedEnvelopeDetailPresenter by presenterLazy

    /**
     * Stays null until loadArguments finds a detail argument. showResult reads it again later for
     * the avatar, name and message.
     */
    private var detail: RedEnvelopeDetail? = null
    private var resultListener: OnRedEnvelopeResultListener? = null
    /**
     * Not used by this class except to pass back to the listener in dismissWithResult.
     */
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, so it goes in onCreate rather than in a
        // later callback.
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.im_fragment_red_envelope_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here and not in onCreateView, because loadArguments calls requireView, which throws
        // until onCreateView has returned a view.
        loadArguments()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only once the dialog is started, so the full-screen size is set
        // here rather than in onCreate.
        requireDialog().window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun loadArguments() {
        // Without a detail argument the method returns here, before any view is filled or the
        // close button gets its listener.
        val argumentDetail = arguments?.getParcelable<RedEnvelopeDetail>(ARG_DETAIL) ?: return
        detail = argumentDetail
        // getInt already gives 0 for a missing key. The elvis default applies only when the whole
        // arguments bundle is null.
        val type = arguments?.getInt(ARG_TYPE) ?: 0
        val roomId = arguments?.getString(ARG_ROOM_ID)
        position = arguments?.getInt(ARG_POSITION) ?: 0
        detail?.run {
            // DEFAULT shows the closed envelope. Every other status shows the result panel
            // instead, with tips chosen below.
            if (status == PanelState.DEFAULT.code) {
                requireView().findViewById<View>(R.id.v_top).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.v_bottom).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.iv_open).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.fl_open_result).visibility = View.GONE

                context?.run {
                    // Asks buildAvatarUrl for a 64-size avatar. The load is skipped when the
                    // fragment has no context.
                    Glide.with(this).load(buildAvatarUrl(detail?.user?.avatar, 64, this))
                        .apply(getRequestOptions())
                        .into(requireView().findViewById<CircleImageView>(R.id.iv_avatar))
                }
                // The sender's name is followed by a fixed suffix, and the same text is built for
                // the result panel.
                requireView().findViewById<TextView>(R.id.tv_name).text = "${user?.name}的红包"
                requireView().findViewById<TextView>(R.id.tv_message).text = content

                // Click errors are ignored
                presenter.addDisposable(RxView.clicks(requireView().findViewById<ImageView>(R.id.iv_open))
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        playOpenAnimation()
                        // Type 1 grabs the envelope in roomId. Any other type only fetches the
                        // envelope's detail.
                        if (type == 1) {
                            detail?.run { presenter.grabEnvelope(redEnvelopeId, roomId) }
                        } else {
                            detail?.run { presenter.loadEnvelopeDetail(redEnvelopeId) }
                        }
                    }, {}))
            } else {
                requireView().findViewById<View>(R.id.v_top).visibility = View.GONE
                requireView().findViewById<View>(R.id.v_bottom).visibility = View.GONE
                requireView().findViewById<View>(R.id.iv_open).visibility = View.GONE
                requireView().findViewById<View>(R.id.fl_open_result).visibility = View.VISIBLE

                context?.run {
                    Glide.with(this).load(buildAvatarUrl(detail?.user?.avatar, 64, this))
                        .apply(getRequestOptions())
                        .into(requireView().findViewById<CircleImageView>(R.id.iv_result_avatar))
                }

                requireView().findViewById<TextView>(R.id.tv_result_name).text = "${user?.name}的红包"
                requireView().findViewById<TextView>(R.id.tv_result_message).text = content

                // A status that matches none of these branches keeps the tips text, size and
                // margin from the layout.
                when (status) {
                    PanelState.TIMEOUT.code -> {
                        (requireView().findViewById<TextView>(R.id.tv_result_tips).layoutParams as LinearLayout.LayoutParams).topMargin = activity?.let { (58 * it.resources.displayMetrics.density).toInt() } ?: 0
                        requireView().findViewById<TextView>(R.id.tv_result_tips).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        requireView().findViewById<TextView>(R.id.tv_result_tips).setText(R.string.red_envelope_tips_timeout)
                    }
                    PanelState.EMPTY.code -> {
                        (requireView().findViewById<TextView>(R.id.tv_result_tips).layoutParams as LinearLayout.LayoutParams).topMargin = activity?.let { (58 * it.resources.displayMetrics.density).toInt() } ?: 0
                        requireView().findViewById<TextView>(R.id.tv_result_tips).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        requireView().findViewById<TextView>(R.id.tv_result_tips).setText(R.string.red_envelope_tips_empty)
                    }
                    PanelState.OPENED.code -> {
                        (requireView().findViewById<TextView>(R.id.tv_result_tips).layoutParams as LinearLayout.LayoutParams).topMargin = activity?.let { (36 * it.resources.displayMetrics.density).toInt() } ?: 0
                        requireView().findViewById<TextView>(R.id.tv_result_tips).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        val sb = total.toString()
                        val txt = SpannableString(getString(R.string.red_envelope_tips_result, sb))
                        // The span covers characters 0 to sb.length, so it enlarges the amount
                        // only if the formatted string begins with it. For total 88 it covers "88"
                        // at 84 sp; at scaledDensity 3.0 that is (int)(252 + 0.5) = 252 px.
                        txt.setSpan(AbsoluteSizeSpan(activity?.let { (84 * it.resources.displayMetrics.scaledDensity + 0.5f).toInt() } ?: 0), 0, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        requireView().findViewById<TextView>(R.id.tv_result_tips).text = txt
                    }
                }
            }
        }

        // The close button is wired for both panels, but only when a detail argument was present.
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Pulses the open button to 1.1 times its size and back. repeatCount 1 with REVERSE plays each
     * 200 ms animator forward and then backward, so the pulse lasts 400 ms.
     */
    fun playOpenAnimation() {
        val open1 = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.iv_open), View.SCALE_X,1.0f, 1.1f)
        val open2 = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.iv_open), View.SCALE_Y,1.0f, 1.1f)
        open1.repeatCount = 1
        open1.repeatMode = ObjectAnimator.REVERSE
        open2.repeatCount = 1
        open2.repeatMode = ObjectAnimator.REVERSE
        val openSet = AnimatorSet()
        openSet.interpolator = LinearInterpolator()
        openSet.duration = 200
        openSet.playTogether(open1, open2)
        openSet.start()
    }

    /**
     * Fills the result panel like the non-DEFAULT branch of loadArguments, but shows the delta
     * from the grab as the amount. It leaves the tips margin and text size as they are.
     */
    private fun showResult(delta: Int) {
        requireView().findViewById<View>(R.id.v_top).visibility = View.GONE
        requireView().findViewById<View>(R.id.v_bottom).visibility = View.GONE
        requireView().findViewById<View>(R.id.iv_open).visibility = View.GONE
        requireView().findViewById<View>(R.id.fl_open_result).visibility = View.VISIBLE

        context?.run {
            Glide.with(this).load(buildAvatarUrl(detail?.user?.avatar, 64, this))
                .apply(getRequestOptions())
                .into(requireView().findViewById<CircleImageView>(R.id.iv_result_avatar))
        }

        requireView().findViewById<TextView>(R.id.tv_result_name).text = "${detail?.user?.name}的红包"
        requireView().findViewById<TextView>(R.id.tv_result_message).text = detail?.content

        val sb = delta.toString()
        val txt = SpannableString(getString(R.string.red_envelope_tips_result, sb))
        txt.setSpan(AbsoluteSizeSpan(activity?.let { (84 * it.resources.displayMetrics.scaledDensity + 0.5f).toInt() } ?: 0), 0, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tv_result_tips).text = txt

        // Despite its name, this animator scales X from 0 to 1. Together with the Y animator, it
        // grows fl_open_result out of a point over 200 ms.
        val alpha = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.fl_open_result), View.SCALE_X,0.0f, 1.0f)
        val scale = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.fl_open_result), View.SCALE_Y,0.0f, 1.0f)
        val resultSet = AnimatorSet()
        resultSet.interpolator = LinearInterpolator()
        resultSet.duration = 200
        resultSet.playTogether(alpha, scale)

        // After the panel reaches full size, the inner ll_open_result pulses once, the same way
        // the open button does.
        resultSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                val resultReopen1 = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.ll_open_result), View.SCALE_X, 1.0f, 1.1f)
                val resultReopen2 = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.ll_open_result), View.SCALE_Y, 1.0f, 1.1f)
                resultReopen1.repeatCount = 1
                resultReopen1.repeatMode = ObjectAnimator.REVERSE
                resultReopen2.repeatCount = 1
                resultReopen2.repeatMode = ObjectAnimator.REVERSE
                val reopenSet = AnimatorSet()
                reopenSet.interpolator = LinearInterpolator()
                reopenSet.duration = 200
                reopenSet.playTogether(resultReopen1, resultReopen2)
                reopenSet.start()
            }
        })

        resultSet.start()
    }

    /**
     * Slides v_top up and v_bottom down by the screen height while fading the open button, then
     * shows the result with delta once the 200 ms set ends.
     */
    fun dismissWithResult(delta: Int, type: Int, content: JSONArray?) {
        val height = resources.displayMetrics.heightPixels.toFloat()

        // The target offsets are one full screen height, so each half ends fully off screen
        // whatever its start position.
        val alpha1 = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.v_top), View.TRANSLATION_Y,requireView().findViewById<View>(R.id.v_top).y, -height)
        val alpha2 = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.v_bottom), View.TRANSLATION_Y,requireView().findViewById<View>(R.id.v_bottom).y, height)
        val alpha3 = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.iv_open), View.ALPHA,1.0f,0.0f )
        val alphaSet = AnimatorSet()
        alphaSet.interpolator = LinearInterpolator()
        alphaSet.duration = 200
        alphaSet.playTogether(alpha1, alpha2, alpha3)

        alphaSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                showResult(delta)
            }
        })
        alphaSet.start()

        // The listener is called right away, before the slide finishes, and receives the row
        // position from the arguments unchanged.
        resultListener?.onResult(delta, type, content, position)
    }

    /**
     * The listener lives only in this field and not in the arguments, so a recreated fragment has
     * none until it is set again.
     */
    fun setOnRedEnvelopeResultListener(listener: OnRedEnvelopeResultListener?) {
        resultListener = listener
    }

    companion object {
        /**
         * These keys are shared by newInstance, which writes them, and loadArguments, which reads
         * them.
         */
        private const val ARG_TYPE = "type"
        private const val ARG_ROOM_ID = "roomId"
        private const val ARG_POSITION = "position"
        private const val ARG_DETAIL = "detail"

        /** The dialog of one envelope: type 1 grabs it in the room roomId; position is its message's row. */
        fun newInstance(detail: RedEnvelopeDetail, type: Int, roomId: String?, position: Int) = RedEnvelopeDetailDialogFragment().apply {
            // The values go into the arguments bundle so that loadArguments can still read them
            // after the fragment is recreated.
            arguments = Bundle().apply {
                putParcelable(ARG_DETAIL, detail)
                putInt(ARG_TYPE, type)
                putString(ARG_ROOM_ID, roomId)
                putInt(ARG_POSITION, position)
            }
        }
    }
}
