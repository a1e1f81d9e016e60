/*
 * Invisible routing step that picks a destination and then finishes itself on every path. An
 * active live or lark call reopens the matching call screen. Otherwise the main bundle from the
 * incoming intent goes to MainLauncher when the app is initialized, or to LaunchActivity in a
 * fresh task when it is not.
 */
package me.obvenia.peiwo.main.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.core.CallState
import app.main.launch.MainLauncher
import app.model.types.ChannelScene
import me.obvenia.peiwo.ObveniaApp
import me.zennerel.larkmodule.activity.LarkActivity
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.live.activity.LiveActivity

class MainDispatchActivity : Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = this.applicationContext as ObveniaApp
        // The current call scene is checked first, so an active call wins over any bundle the
        // intent carries.
        val business = CallState.getCallBusiness()
        if (business == ChannelScene.LIVE_OWNER || business == ChannelScene.LIVE_GUEST) {
            val intent = Intent(this, LiveActivity::class.java)
            intent.addFlags(131072)
            startActivity(intent)
            finish()
            return
        }
        if (business == ChannelScene.LARK_ROOM) {
            val intent = Intent(this, LarkActivity::class.java)
            intent.addFlags(131072)
            startActivity(intent)
            finish()
            return
        }
        if (business == ChannelScene.LARK_TEAM) {
            val intent = Intent(this, LarkMatchActivity::class.java)
            intent.addFlags(131072)
            startActivity(intent)
            finish()
            return
        }
        // Only read when no call screen was chosen above.
        val mainBundle = MainLauncher.getMainBundleExtra(getIntent())
        if (app.isInitialized) {
            val launcher = MainLauncher.create()
            launcher.setMainBundle(mainBundle)
            launcher.launch(this)
        } else {
            val intent = Intent(this, LaunchActivity::class.java)
            // The bundle travels under "mb", the same key LaunchActivity's push handling writes.
            if (mainBundle != null) {
                intent.putExtra("mb", mainBundle)
            }
            // Clearing the task and starting a new one makes the splash screen the task root and
            // removes any activities already in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        finish()
    }
}
