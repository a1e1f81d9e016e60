/*
 * Listens on the default event bus for gift-material and red-theme download events and records
 * their payloads in LiveGiftConfig. Events are delivered on the Android main thread. The
 * subscriptions go into the caller's CompositeDisposable, so they end when the caller disposes or
 * clears it.
 */
package app.drawable

import app.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import me.zennerel.core.event.GiftMaterialDownEvent
import me.zennerel.core.event.live.RedThemeMaterialDownEvent

object LiveEventHub {
    var liveHint: String? = null

    /**
     * Each call adds two new subscriptions, so calling it twice without disposing makes every
     * event handled twice.
     */
    fun subscribeEvents(cd: CompositeDisposable) {
        cd.add(EventBus.getDefault()
                .observe(GiftMaterialDownEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(GiftMaterialDownConsumer))
        cd.add(EventBus.getDefault()
                .observe(RedThemeMaterialDownEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RedThemeMaterialDownConsumer))
    }


    object GiftMaterialDownConsumer : Consumer<GiftMaterialDownEvent> {
        override fun accept(event: GiftMaterialDownEvent) {
            val item =  event.giftMaterial
            // Only the names dynamic_effect and fullscreen_effect set a special gift id. Every
            // material is still stored by gift id below, and a later one replaces an earlier one
            // with the same id.
            if (item.name == "dynamic_effect") {
                LiveGiftConfig.dynamicEffectGiftId = item.giftId
            }else if (item.name == "fullscreen_effect") {
                LiveGiftConfig.fullscreenEffectGiftId = item.giftId
            }
            LiveGiftConfig.giftMaterials.put(item.giftId, item)
        }
    }

    object RedThemeMaterialDownConsumer : Consumer<RedThemeMaterialDownEvent> {
        override fun accept(event: RedThemeMaterialDownEvent) {
            LiveGiftConfig.redThemes.put(event.liveRedTheme.id, event.liveRedTheme)
        }
    }
}
