/*
 * Gives AboutUsActivity the shared presenter base; it adds no behaviour.
 */
package app.account.bind

import app.base.BasePresenter
import me.obvenia.peiwo.setting.activity.AboutUsActivity

class AboutUsPresenter(activity: AboutUsActivity) : BasePresenter<AboutUsActivity>(activity)
