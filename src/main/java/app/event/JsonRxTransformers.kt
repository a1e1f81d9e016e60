/*
 * Reusable RxJava 2 transformers that convert Gson JsonObject streams to org.json JSONObject and
 * move work between the io scheduler and Android's main thread. Callers get them from the
 * companion's factory functions and apply them with compose. The JSON transformers are shared
 * stateless objects, while the scheduler transformers are new generic instances created on each
 * call.
 */
package app.event

import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject

class JsonRxTransformers {

    companion object Transformers {

        fun jsonSingleTransformer(): ObservableTransformer<JsonObject, JSONObject> =
            JsonSingleTransformer

        fun scheduledJsonTransformer(): ObservableTransformer<JsonObject, JSONObject> =
            ScheduledJsonTransformer

        /**
         * Both this function and ioToMain build a new SingleSchedulerTransformer on each call,
         * which subscribes on io and observes on the main thread.
         */
        fun <T> singleSchedulers(): ObservableTransformer<T, T> = SingleSchedulerTransformer()

        fun <T> ioToMain(): ObservableTransformer<T, T> = SingleSchedulerTransformer()

        /**
         * Returns the Single counterpart of the same io-to-main scheduling.
         */
        fun <T> observableSchedulers(): SingleTransformer<T, T> = ObservableSchedulerTransformer()

        private object JsonSingleTransformer : ObservableTransformer<JsonObject, JSONObject> {

            override fun apply(it: Observable<JsonObject>): Observable<JSONObject> {
                return it.map(ToJsonObjectMapper)
            }

            object ToJsonObjectMapper : Function<JsonObject, JSONObject> {
                @Throws(JSONException::class)
                override fun apply(t: JsonObject): JSONObject {
                    // Converts by serializing the Gson tree to text and parsing that text with
                    // org.json; a JSONException thrown here reaches subscribers as onError through
                    // map.
                    return JSONObject(t.toString())
                }
            }
        }

        private object ScheduledJsonTransformer : ObservableTransformer<JsonObject, JSONObject> {

            override fun apply(it: Observable<JsonObject>): Observable<JSONObject> {
                // subscribeOn(io) moves subscription to the io scheduler, so a source that emits
                // while subscribing also maps there, and observeOn then delivers results on the
                // main thread.
                return it.map(ScheduledToJsonObjectMapper)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }

            object ScheduledToJsonObjectMapper : Function<JsonObject, JSONObject> {
                @Throws(JSONException::class)
                override fun apply(t: JsonObject): JSONObject {
                    return JSONObject(t.toString())
                }
            }
        }

        class SingleSchedulerTransformer<T> : ObservableTransformer<T, T> {
            override fun apply(t: Observable<T>): Observable<T> {
                return t.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            }
        }

        class ObservableSchedulerTransformer<T> : SingleTransformer<T, T> {
            override fun apply(o: Single<T>): Single<T> {
                return o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            }
        }
    }
}
