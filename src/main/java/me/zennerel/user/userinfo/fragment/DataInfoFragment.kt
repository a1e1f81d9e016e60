/*
 * A fragment that shows a user's profile details (levels, labels, achievements, constellation
 * chips, name, number, location) and sends taps on those rows to other screens. newInstance puts
 * the user id in the arguments, and onActivityCreated reads it back to build the presenter. Click
 * listeners are bound in onViewCreated, before the presenter exists, so a tap that comes earlier
 * only reaches what is non-null at tap time. The public setters fill and show individual rows.
 * profileModel, set by setProfile, is shared with the click handlers, and the padding fields are
 * shared by setLabels and setConstellations.
 */
package me.zennerel.user.userinfo.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.res.drawable2.AgreementChecker
import me.obvenia.peiwo.R.color as ColorRes
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.buddy.list.UserInfoPresenter
import user.popup.CopyAccountPopup
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.android.synthetic.main.user_fragment_data_info.*
import me.zennerel.common.base.BaseFragment
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.user.UserAchievement
import me.zennerel.user.userinfo.activity.UserAchievementActivity

class DataInfoFragment : BaseFragment() {

    /**
     * Stays null until onActivityCreated finds arguments, so the statistics click and setProfile's
     * forwarding do nothing before that.
     */
    private var presenter: UserInfoPresenter? = null
    /**
     * Written only by setProfile and read lazily by the achievement and MUSIC SEE click handlers.
     */
    private var profileModel: PWUserModel? = null
    /**
     * Pixel sizes computed from density, and only while a context is attached; otherwise they keep
     * their last values. setLabels writes 8dp/6dp and setConstellations writes 4dp/2dp into the
     * same padding fields, so whichever ran last sets them.
     */
    private var startMargin: Int = 0
    private var horizontalPadding: Int = 0
    private var verticalPadding: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            // Bundle.getInt yields 0 if the key is absent, so the presenter would be built for
            // user id 0.
            val userId = it.getInt("userId")
            presenter = UserInfoPresenter(this, userId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResLayout.user_fragment_data_info, container, false)
    }

    override fun onDestroyView() {
        // The presenter is detached before super tears the view hierarchy down.
        presenter?.detach()
        super.onDestroyView()
    }

    fun bindClickListeners() {
        ll_statistics.setOnClickListener {
            presenter?.let {
                it.openWebView()
            }
        }

        ll_achievement.setOnClickListener {
            val intent = Intent(context, UserAchievementActivity::class.java)
            // If setProfile has not run yet, the extra is null.
            intent.putExtra("medal", profileModel?.medal)
            startActivity(intent)
        }

        // 跳转到MUSIC SEE
        ll_music_see.setOnClickListener {
            profileModel?.let {
                val userId: Int? = it.userId
                val postcard: Postcard = ARouter.getInstance().build("/cyrotix/CyroTixActivity")
                        .withInt("remoteId", userId!!)
                activity?.let { host ->
                    postcard.navigation(host)
                }
            }
        }

        ll_number.setOnLongClickListener {
            // A string template turns a null presenter into the text "null". Returning true marks
            // the long press as consumed.
            val popup = CopyAccountPopup(activity, "${presenter?.userId}")
            popup.showAboveView(tv_number)
            true
        }
    }

    fun setCallDuration(duration: String?) {
        tv_profileinfo_call?.text = duration
    }

    fun setProfile(profileModel: PWUserModel) {
        this.profileModel = profileModel
        presenter?.setData(profileModel)
    }

    fun setLevels(profileModel: PWUserModel) {
        val levels = profileModel.level
        // A missing level object leaves all level views as they are, while an object whose three
        // entries are all null hides the whole row.
        if (levels == null) {
            return
        }

        if ((levels.active == null) && (levels.voice == null) && (levels.krypton == null)) {
            ll_level.visibility = View.GONE
            return
        }

        // The active level is shown even at level 0. Voice and krypton treat 0 like null and hide
        // their views.
        if (levels.active == null) {
            tv_vigour_level.visibility = View.GONE
        } else {
            tv_vigour_level.visibility = View.VISIBLE
            tv_vigour_level.level = levels.active!!.level
        }

        if (levels.voice == null) {
            tv_voice_level.visibility = View.GONE
        } else if (levels.voice!!.level == 0) {
            tv_voice_level.visibility = View.GONE
        } else {
            tv_voice_level.visibility = View.VISIBLE
            tv_voice_level.level = levels.voice!!.level
        }

        if (levels.krypton == null) {
            tv_krypton_level.visibility = View.GONE
        } else if (levels.krypton!!.level == 0) {
            tv_krypton_level.visibility = View.GONE
        } else {
            tv_krypton_level.visibility = View.VISIBLE
            tv_krypton_level.level = levels.krypton!!.level
        }
    }

    fun setLabels(labels: Array<String>?) {
        // 流式布局中每个标签单独显示，否则拼成一行文本
        if (AgreementChecker.isRegistrationEnabled()) {
            // A null or empty array returns before the container is shown or cleared, so earlier
            // chips stay.
            if (labels == null || labels.isEmpty()) {
                return
            }

            ll_lable_all.visibility = View.VISIBLE
            // Clearing first keeps repeated calls from stacking duplicate chips.
            ll_lable_all?.removeAllViews()

            context?.let {
                val scale = it.resources.displayMetrics.density
                // Example: density 3.0 gives 24px horizontal and 18px vertical padding.
                horizontalPadding = (8 * scale).toInt()
                verticalPadding = (6 * scale).toInt()
            }

            for (i in labels.indices) {
                val textView = TextView(context)
                textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                val label = String.format("%s", labels[i])
                textView.text = label
                textView.setBackgroundResource(DrawableIds.shape_c12_r2_rounded)
                // Without a context, text color and size stay at TextView defaults.
                context?.let {
                    textView.setTextColor(ContextCompat.getColor(it, ColorRes.zennerel_color_c7))
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                }
                ll_lable_all.addView(textView)
            }
            return
        }

        // Unlike the chip branch, an empty array still shows the row, with empty text.
        if (labels == null) {
            return
        }

        ll_lable.visibility = View.VISIBLE
        val sb = StringBuffer()

        for (label in labels) {
            // Example: ["a","b"] builds "# a # b " with a trailing space.
            val s = String.format("# %s", label)
            sb.append(s)
            sb.append(" ")
        }
        tv_lable.text = sb.toString()
    }

    fun setAchievements(medal: ArrayList<UserAchievement>) {
        ll_achievement.visibility = View.VISIBLE
        val sb = StringBuffer()
        for (data in medal) {
            sb.append(data.name)
            sb.append(",")
        }
        // lastIndex drops the trailing comma: ["A","B"] builds "A,B," (lastIndex 3), giving "A,B".
        // An empty list has lastIndex -1, and maxOf clamps it to 0, so the text is empty.
        tv_achievement.text = sb.substring(0, maxOf(0, sb.lastIndex))
    }

    fun setConstellations(constellations: IntArray?) {
        if (constellations == null || constellations.isEmpty()) {
            return
        }

        ll_statistics_call?.removeAllViews()
        context?.let {
            val scale = it.resources.displayMetrics.density
            // Example: density 2.0 gives a 32px start margin and 8px by 4px padding.
            startMargin = (16 * scale).toInt()
            horizontalPadding = (4 * scale).toInt()
            verticalPadding = (2 * scale).toInt()
        }

        // One LayoutParams object is passed to every chip after the first, and the first chip is
        // added with no margin.
        val starParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        starParams.setMargins(startMargin, 0, 0, 0)

        for (i in constellations.indices) {
            val textView = TextView(context)
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            textView.text = getConstellationName(constellations[i])
            textView.setBackgroundResource(DrawableIds.user_border_star_bg)
            context?.let {
                textView.setTextColor(ContextCompat.getColor(it, ColorRes.zennerel_color_c2))
            }
            // So chips are separated by the start margin but the first sits flush at the start.
            if (i > 0) {
                ll_statistics_call?.addView(textView, starParams)
            } else {
                ll_statistics_call?.addView(textView)
            }
        }
    }

    fun getConstellationName(index: Int): String {
        // This is the default for any index not matched below, such as 0, 1, 13 or negatives.
        // Index 1 has no branch of its own, so it also takes this value.
        var wordStar = "双子座"
        when (index) {
            2 -> wordStar = "双鱼座"
            3 -> wordStar = "白羊座"
            4 -> wordStar = "金牛座"
            5 -> wordStar = "水瓶座"
            6 -> wordStar = "巨蟹座"
            7 -> wordStar = "狮子座"
            8 -> wordStar = "处女座"
            9 -> wordStar = "天秤座"
            10 -> wordStar = "天蝎座"
            11 -> wordStar = "射手座"
            12 -> wordStar = "摩羯座"
        }
        return wordStar
    }

    fun showName(username: String?) {
        ll_name?.visibility = View.VISIBLE
        tv_name?.text = username
    }

    fun hideName() {
        ll_name.visibility = View.GONE
    }

    fun setName(username: String?) {
        tv_name.text = username
    }

    fun setStar(star: String?) {
        ll_star.visibility = View.VISIBLE
        tv_star.text = star
    }

    fun setNumber(userId: String?) {
        ll_number.visibility = View.VISIBLE
        tv_number.text = userId
    }

    fun hideLabel() {
        ll_lable.visibility = View.GONE
    }

    fun setLocation(location: String?) {
        ll_location.visibility = View.VISIBLE
        tv_location.text = location
    }

    companion object {
        /**
         * The "userId" key must match the one read in onActivityCreated.
         */
        fun newInstance(userId: Int): DataInfoFragment {
            val fragment = DataInfoFragment()
            val b = Bundle()
            b.putInt("userId", userId)
            fragment.arguments = b
            return fragment
        }
    }
}
