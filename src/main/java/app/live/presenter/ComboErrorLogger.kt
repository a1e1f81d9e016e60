package app.live.presenter

import io.reactivex.functions.Consumer
import n.a.a_2

/**
 * Error consumer of the combo stream; the stream stops after any error.
 */
object ComboErrorLogger : Consumer<Throwable> {
  override fun accept(t: Throwable) {
    a_2.b("trackerComboClick%s", t.message)
  }
}
