/*
 * A countdown-event consumer that takes each event and does nothing with it.
 */
package account.presenter

import io.reactivex.functions.Consumer
import me.zennerel.user.event.CaptchaCountdownTimeEvent

object EmptyCountdownConsumer : Consumer<CaptchaCountdownTimeEvent> {
    override fun accept(captchaCountdownTimeEvent: CaptchaCountdownTimeEvent) {}
}
