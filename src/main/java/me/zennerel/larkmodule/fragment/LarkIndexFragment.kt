/*
 * Hosts the index screen, where a button click goes through a throttle and then asks
 * LarkIndexPresenter to check the record permission. Permission results and teardown are forwarded
 * to the same presenter.
 */
package me.zennerel.larkmodule.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import me.zennerel.common.base.BaseFragment
import me.zennerel.larkmodule.R
import app.lark.LarkIndexPresenter
import java.util.concurrent.TimeUnit

class LarkIndexFragment : BaseFragment() {

    /**
     * The initializer builds one presenter and onCreate replaces it with a new one, so later calls
     * use the one created in onCreate.
     */
    var presenter = LarkIndexPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LarkIndexPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_fragment_index, container, false)
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every result is forwarded together with the fixed tag "wildcall".
        presenter.handlePermissionResult(activity, "wildcall", requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // throttleFirst lets the first click through and drops the rest for 2 seconds; for taps at
        // 0 s, 1 s and 2.5 s, the ones at 0 s and 2.5 s reach the presenter. The subscription is
        // registered with the presenter through addDisposable.
        presenter.addDisposable(RxView.clicks(view.findViewById<ImageView>(R.id.iv_start_hot_song))
                .throttleFirst(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { presenter.checkRecordPermission() })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(): LarkIndexFragment {
            return LarkIndexFragment()
        }
    }
}
