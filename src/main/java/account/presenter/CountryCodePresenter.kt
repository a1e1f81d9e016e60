/*
 * Reads a bundled JSON asset of dialing codes off the main thread, turns it into one list of
 * PhoneCodeModel per entry of CountryCodeActivity.sortKeys, and binds a CountryCodeAdapter built
 * from those lists to the activity. searchCountry scans the adapter stored by that load, and
 * selectCountry reads from it, so both do nothing useful until loadCountryCodes has succeeded. The
 * chosen country goes back to the caller as result extras, and the activity then closes.
 */
package account.presenter

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.util.UiUtils
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.io.IOException
import me.zennerel.core.model.user.PhoneCodeModel
import me.zennerel.user.account.activity.CountryCodeActivity
import org.json.JSONObject
import user.accounts.ui.CountryCodeAdapter

class CountryCodePresenter(activity: CountryCodeActivity) : BasePresenter<CountryCodeActivity>(activity) {
    private var adapter: CountryCodeAdapter? = null

    fun loadCountryCodes() {
        disposables.add(Single.create { emitter: SingleEmitter<List<List<PhoneCodeModel>>> ->
            val ins = view?.assets?.open("country_code.json")
            if (ins == null) return@create
            try {
                val buffer = ins.bufferedReader().readText()
                val jsonRaw = JSONObject(buffer)
                val list = ArrayList<List<PhoneCodeModel>>()
                // Groups follow sortKeys order; each key, lowercased, must name an array in the
                // JSON, because getJSONArray throws on a missing key and the error path below
                // finishes the activity.
                for (key in CountryCodeActivity.sortKeys) {
                    val countriesRaw = jsonRaw.getJSONArray(key.toLowerCase())
                    val group = ArrayList<PhoneCodeModel>()
                    for (i in 0 until countriesRaw.length()) {
                        val o = countriesRaw.getJSONObject(i)
                        val code = PhoneCodeModel()
                        // optString yields an empty string for a missing field, so each object in
                        // an array becomes an entry.
                        code.country = o.optString("country_name_cn")
                        code.p_code = o.optString("dialingcode")
                        code.search_key = o.optString("search_key")
                        group.add(code)
                    }
                    list.add(group)
                }
                emitter.onSuccess(list)
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                // The stream is closed after success and after failure alike.
                try {
                    ins.close()
                } catch (e: IOException) {
                    // a failed close is ignored
                }
            }
        }
                .compose(JsonRxTransformers.observableSchedulers())
                .subscribe({ list ->
                    view?.let {
                        // Kept in a field because searchCountry and selectCountry both work from
                        // this adapter.
                        adapter = CountryCodeAdapter(CountryCodeActivity.sortKeys, list, it)
                        it.bindAdapter(adapter)
                    }
                }) { view?.finish() })
    }

    fun searchCountry(query: String) {
        val input = UiUtils.transformChars(query).toLowerCase()
        if (TextUtils.isEmpty(input)) {
            return
        }
        val groups = adapter?.groups
        // i always equals k, so both index the group being scanned; the first child in sortKeys
        // order whose search_key contains the input is selected, e.g. input "ab" picks the
        // earliest entry whose key contains "ab".
        var i = 0
        groups?.let {
            for (k in 0 until it.count()) {
                val group = it[i]
                for (j in 0 until group.count()) {
                    val search_key = group[j].search_key
                    if (search_key != null && search_key.contains(input)) {
                        view?.selectGroupChild(i, j)
                        return
                    }
                }
                i += 1
            }
        }
    }

    fun selectCountry(i: Int, j: Int) {
        // If there is no adapter or the child is not a PhoneCodeModel, no result is set, and the
        // activity still finishes below.
        val phoneCode = adapter?.getChild(i, j) as? PhoneCodeModel
        val data = Intent()
        phoneCode?.let{
            data.putExtra("country_name", phoneCode!!.country)
            data.putExtra("country_code", phoneCode!!.p_code)
            view?.setResult(Activity.RESULT_OK, data)
        }

        view?.finish()
    }
}
