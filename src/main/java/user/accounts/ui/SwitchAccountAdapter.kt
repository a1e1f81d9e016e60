/*
 * Shows the accounts a user can switch between, each with an avatar, a name and a formatted id
 * number, and marks the one matching SettingsStore.userId as the current login. setData fills
 * pwUserModeList, which the item count and binding read. A row tap, throttled to one per second,
 * asks the presenter to switch to that account unless it is already the current one, and the click
 * subscription is handed to the presenter through addDisposable. A long press opens a confirmation
 * dialog; confirming asks the presenter to remove the account by userId and position.
 */
package user.accounts.ui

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
import app.core.SettingsStore
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.res.drawable2.ViewIds
import account.presenter.SwitchAccountPresenter
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import me.zennerel.core.model.user.PWUserModel
import java.util.Locale
import java.util.concurrent.TimeUnit

class SwitchAccountAdapter(
        val context: Context,
        val presenter: SwitchAccountPresenter
) : RecyclerView.Adapter<SwitchAccountAdapter.SwitchAccountViewHolder>(), ImageOptionsProvider {

    /**
     * Rows shown by the adapter. Within this class they are changed only by setData.
     */
    private var pwUserModeList = ArrayList<PWUserModel>()

    fun setData(list: ArrayList<PWUserModel>?) {
        // A null or empty list is ignored entirely, with no notify call, so the previous rows stay
        // on screen. Only a non-empty list replaces the rows and triggers a redraw.
        list?.apply { if (size > 0) { pwUserModeList.apply { clear(); addAll(list) }; notifyDataSetChanged() } }
    }

    override fun getItemCount(): Int = pwUserModeList.size

    override fun onBindViewHolder(holder: SwitchAccountViewHolder, position: Int) {
        holder.bind(pwUserModeList[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchAccountViewHolder {
        val inflate = LayoutInflater.from(context).inflate(ResLayout.user_item_switch_account, parent, false)
        return SwitchAccountViewHolder(inflate)
    }

    inner class SwitchAccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(pwUserModel: PWUserModel, position: Int) {
            Glide.with(context)
                    .load(getAvatarUrl(pwUserModel.avatar, 42, context))
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<CircleImageView>(ViewIds.iv_drawer_avatar))
            itemView.findViewById<TextView>(ViewIds.tv_switch_account_name)
                .text = pwUserModel.name
            // The app_id_number string is used as a format pattern, with the default locale and
            // userId as its only argument.
            itemView.findViewById<TextView>(ViewIds.tv_switch_account_number)
                .text = context.getString(StringResourceIds.app_id_number).format(Locale.getDefault(), pwUserModel.userId)

            // The marker shows only on the row whose userId equals SettingsStore.userId. The
            // click handler below uses the same comparison to skip switching to that row.
            if (pwUserModel.userId == SettingsStore.userId) {
                itemView.findViewById<ImageView>(ViewIds.iv_switch_account_login).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(ViewIds.iv_switch_account_login).visibility = View.GONE
            }

            // throttleFirst lets the first click through and drops further clicks for the next
            // second. For example, taps at 0 ms and 400 ms give one switch, and a tap at 1200 ms
            // gives another.
            RxView.clicks(itemView)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (pwUserModel.userId != SettingsStore.userId) {
                            presenter.switchAccount(pwUserModel.userId)
                        }
                    }, NoOpThrowableConsumer)
                    .apply { presenter.addDisposable(this) }

            itemView.setOnLongClickListener(SwitchAccountLongClickListener(pwUserModel, position))
        }

        inner class SwitchAccountLongClickListener constructor(private val pwUserModel: PWUserModel, private val position: Int) : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                AlertDialog.Builder(context)
                        .setMessage(context.getString(StringResourceIds.app_id_number_delete_tips).format(Locale.getDefault(), pwUserModel.userId))
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认", ConfirmRemoveAccountListener())
                        .create().show()
                // Returning true consumes the long press, so releasing it does not also fire the
                // row's click.
                return true
            }

            inner class ConfirmRemoveAccountListener : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Removal is delegated to the presenter, which receives the userId and the
                    // bind-time position. This adapter changes its own list only through setData.
                    presenter.removeAccount(pwUserModel.userId, position)
                }
            }
        }
    }
}
