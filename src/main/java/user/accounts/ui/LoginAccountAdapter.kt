/*
 * Shows saved login accounts in a RecyclerView, each row with an avatar, a name and the login
 * account, and lets the user pick or delete one. setData fills the private accountList, which
 * getItemCount, onBindViewHolder and the view holders all read. Tapping a row passes the account
 * and phone code to item_click. Tapping the delete icon opens a confirmation dialog; confirming
 * hides the account through AccountRepository, drops the row from the local list and reports the
 * shorter list to the presenter. When the last row is removed, the presenter is asked to show the
 * login page.
 */
package user.accounts.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.cache.user.AccountRepository
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import account.presenter.LoginPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.core.model.user.PWUserModel

class LoginAccountAdapter(
        val context: Context,
        val presenter: LoginPresenter?,
        val item_click: (account: String, countryCode: String) -> Unit
) : RecyclerView.Adapter<LoginAccountAdapter.LoginAccountViewHolder>(), ImageOptionsProvider {

    /**
     * Backing list for every row. It is mutated in place by setData and by the confirm-delete
     * listener, and the reference is never replaced.
     */
    private var accountList = ArrayList<PWUserModel>()

    /**
     * A null or empty list leaves the current rows untouched, yet notifyDataSetChanged still runs,
     * so the view just redraws the old contents. A non-empty list replaces all rows, keeping their
     * order.
     */
    fun setData(list: ArrayList<PWUserModel>?) {
        list?.apply { if (size > 0) accountList.apply { clear(); addAll(list) } }
        this@LoginAccountAdapter.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = accountList.size

    override fun onBindViewHolder(holder: LoginAccountViewHolder, position: Int) {
        // position stays within the range that getItemCount reports, so it indexes accountList
        // directly.
        holder.bind(accountList[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginAccountViewHolder {
        val inflate = LayoutInflater.from(context).inflate(ResLayout.user_item_login_account, parent, false)
        return LoginAccountViewHolder(inflate)
    }

    inner class LoginAccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        @SuppressLint("SetTextI18n")
        fun bind(pwUserModel: PWUserModel, position: Int) {
            // The avatar URL comes from getAvatarUrl with the argument 40, and the image loads
            // into the circular avatar view with the request options from getRequestOptions.
            Glide.with(context)
                    .load(getAvatarUrl(pwUserModel.avatar, 40, context))
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<CircleImageView>(ViewIds.civ_login_avatar))
            itemView.findViewById<TextView>(ViewIds.tv_login_name).text = pwUserModel.name

            // Accounts with country code 86 are shown without the code prefix
            if ("86" == pwUserModel.phoneCode) {
                itemView.findViewById<TextView>(ViewIds.tv_login_uid).text = pwUserModel.loginAccount
            } else {
                // For example, phoneCode "1" and loginAccount "5550100" are shown as "+1:5550100".
                itemView.findViewById<TextView>(ViewIds.tv_login_uid).text = "+" + pwUserModel.phoneCode + ":" + pwUserModel.loginAccount
            }

            // Each bind attaches a new listener that carries this row's model and its bind-time
            // position, and the delete flow later uses that position to remove the row.
            itemView.findViewById<ImageView>(ViewIds.iv_login_delete_account)
                    .setOnClickListener(DeleteAccountClickListener(pwUserModel, position))

            // A null or empty loginAccount makes the tap do nothing. Otherwise item_click receives
            // the account and phoneCode unchanged.
            itemView.setOnClickListener {
                pwUserModel.loginAccount?.apply {
                    if (isEmpty()) return@setOnClickListener
                    item_click(this, pwUserModel.phoneCode)
                }
            }
        }

        inner class DeleteAccountClickListener constructor(private val pwUserModel: PWUserModel, private val position: Int) : View.OnClickListener {
            override fun onClick(view: View) {
                // The negative button has no listener, so cancelling only dismisses the dialog.
                // Deletion starts only from the positive button.
                AlertDialog.Builder(context)
                        .setMessage("确定要删除帐号${pwUserModel.loginAccount}吗?")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认", ConfirmDeleteListener())
                        .create().show()
            }

            inner class ConfirmDeleteListener : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The hide request's Boolean result goes to a no-op consumer and its errors go
                    // to an empty one. The local removal below runs at once, without waiting for
                    // the request.
                    AccountRepository.hideAccount(pwUserModel.userId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(NoOpBooleanConsumer, Consumer<Throwable> { })
                    // The size check keeps removeAt from throwing on an out-of-range index. For
                    // example, position 3 with a two-item list removes nothing.
                    if (accountList.size > position) accountList.removeAt(position)
                    presenter?.updateUserList(accountList)
                    notifyDataSetChanged()
                    // Emptiness is checked after the removal, so deleting the only account (size 1
                    // to 0) leads to the login page.
                    if (accountList.size == 0) {
                        presenter?.showLoginPage()
                    }
                }
            }
        }
    }
}
