/*
 * Unwraps a timestamped gift, dropping its time once the combo scan is done.
 */
package app.live.presenter

import io.reactivex.functions.Function
import io.reactivex.schedulers.Timed
import me.zennerel.core.model.gift.Gift

object GiftTimestampMapper : Function<Timed<Gift>, Gift> {
  override fun apply(t: Timed<Gift>): Gift {
    return t.value()
  }
}
