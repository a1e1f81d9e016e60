/*
 * Builds the achievement adapter from the host activity's "medal" intent extra, using an empty
 * list when the extra is absent, and hands both to the activity. It does nothing while the
 * presenter has no view.
 */
package app.buddy.list

import app.base.BasePresenter
import me.zennerel.core.model.user.UserAchievement
import me.zennerel.user.userinfo.activity.UserAchievementActivity

class AchievementPresenter(activity: UserAchievementActivity): BasePresenter<UserAchievementActivity>(activity){
    fun loadAchievements() {
        view?.apply {
            val achievements = this.intent?.getParcelableArrayListExtra<UserAchievement>("medal") ?: ArrayList<UserAchievement>()
            this.showAchievements(AchievementAdapter(this, achievements), achievements)
        }
    }
}
