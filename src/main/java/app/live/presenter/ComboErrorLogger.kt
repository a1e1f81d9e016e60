/*
 * Logs errors from the gift combo stream through Timber instead of rethrowing them.
 */
package app.live.presenter

import io.reactivex.functions.Consumer
import timber.log.Timber

object ComboErrorLogger : Consumer<Throwable> {
  override fun accept(t: Throwable) {
    Timber.e("trackerComboClick%s", t.message)
  }
}
