/*
 * Drives a homepage list screen: setType records the id, checks whether it equals the stored user
 * id, puts a new adapter on the fragment's recycler and then fetches the homepage. The response
 * fills the adapter; an empty result shows the empty view for other ids and a placeholder for the
 * current user. A PwError switches the fragment to its network-error state, and each subscription
 * is added to the base presenter's disposables.
 */
package cyrotix.presenter

import app.api.ApiClient
import app.base.BasePresenter
import app.core.SettingsStore
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.cyrotix.CyroTixHomepage
import me.zennerel.cyrotix.fragment.CyroTixHomepageFragment
import cyrotix.adapter.CyroTixHomepageAdapter

class CyroTixHomepagePresenter(fragment: CyroTixHomepageFragment)
    : BasePresenter<CyroTixHomepageFragment>(fragment) {
    private var adapter: CyroTixHomepageAdapter? = null

    private var typeId: Int = 0
    /**
     * Chooses between the empty view and the placeholder when nothing comes back; it stays true
     * until setType compares the id.
     */
    private var isCurrentUser = true

    /**
     * 设置用户ID
     */
    fun setType(type: Int) {
        typeId = type
        isCurrentUser = SettingsStore.userId == type
        // If the view or its context is null, no adapter is built and no request is made, so a
        // later loadHomepage would skip every adapter update.
        getView()?.let {
            it.context?.let { context ->
                adapter = CyroTixHomepageAdapter(it, context, isCurrentUser)
                getView()?.setUpRecycler(adapter!!)
                loadHomepage()
            }
        }
    }

    fun loadHomepage() {
        ApiClient.apiService.cyroTixHomepage(typeId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<CyroTixHomepage>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(cyroTixHomepage: CyroTixHomepage) {
                        val homepages = cyroTixHomepage.homepages
                        // A null list and an empty list take the same branches.
                        if (homepages != null && homepages.isNotEmpty()) {
                            adapter?.setData(homepages)
                            getView()?.hideStatus()
                        } else if (!isCurrentUser) {
                            getView()?.showEmpty()
                        } else {
                            adapter?.showPlaceholder()
                            getView()?.hideStatus()
                        }
                    }

                    override fun onPwError(pe: PwError) {
                        getView()?.showNetworkError()
                    }
                })
    }
}
