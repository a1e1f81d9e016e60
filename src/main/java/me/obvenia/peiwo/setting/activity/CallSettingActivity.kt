/*
 * Runs the call-price settings screen: a presenter, built on first use, loads the user and then
 * fills the screen through setPriceOptions, showChargePrice and setCallChargeDesc. Tapping the
 * charge row opens the price editor only when price options exist, and the OK button on the picker
 * panel turns the chosen row into selectedPrice. A back press goes through finishPage, which hands
 * selectedPrice to the presenter, and activity results are passed to the presenter as well.
 */
package me.obvenia.peiwo.setting.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import app.account.bind.CallSettingPresenter
import app.base.BaseWebActivity
import keep.peiwo.peiwo.R
import me.obvenia.peiwo.R.id

class CallSettingActivity : BaseWebActivity() {
    /**
     * Written by showChargePrice for a non-zero price, and filled from selectedPrice on OK or
     * cancel while it is still 0.
     */
    private var chargePrice: Int = 0
    /**
     * Parallel to priceValues: the label at index i shows the price at index i; an empty array
     * means no price options are set.
     */
    private var priceLabels: Array<String> = arrayOf()
    private var priceValues: IntArray = intArrayOf()
    /**
     * Starts as the current price from setPriceOptions, changes only on OK, and is the value
     * finishPage sends.
     */
    private var selectedPrice: Int = 0
    /**
     * NONE means no locking, so the presenter must only be touched from the main thread; it is
     * built on first access, by onCreate at the latest.
     */
    val presenter: CallSettingPresenter by lazy(LazyThreadSafetyMode.NONE) {
        CallSettingPresenter(this)
    }

    /**
     * Skips the default back handling; the presenter receives the chosen price instead.
     */
    override fun onBackPressed() {
        finishPage()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        presenter.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_call_setting)
        initViews()
        presenter.loadSelfUser()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun finishPage() {
        presenter.setCallPrice(selectedPrice)
    }

    fun setChargeClickable(clickable: Boolean) {
        val flCallCharge = findViewById<FrameLayout>(id.fl_call_charge)
        flCallCharge.isClickable = clickable
    }

    fun setPriceOptions(currentPrice: Int, priceValues: IntArray, displayValues: Array<String>) {
        selectedPrice = currentPrice
        priceLabels = displayValues
        this.priceValues = priceValues
        val numberPicker = findViewById<NumberPicker>(id.np_price_set)
        // maxValue is set before displayedValues because NumberPicker rejects a label array
        // shorter than maxValue - minValue + 1.
        numberPicker.maxValue = priceValues.size - 1
        val numberPicker2 = findViewById<NumberPicker>(id.np_price_set)
        numberPicker2.minValue = 0
        val numberPicker3 = findViewById<NumberPicker>(id.np_price_set)
        numberPicker3.isFocusable = true
        val numberPicker4 = findViewById<NumberPicker>(id.np_price_set)
        numberPicker4.isFocusableInTouchMode = true
        val numberPicker5 = findViewById<NumberPicker>(id.np_price_set)
        numberPicker5.displayedValues = displayValues
        val length = priceValues.size
        // Picks the first row whose price equals currentPrice: for priceValues [0, 10, 20] and
        // currentPrice 10 the picker shows row 1. With no match the picker keeps its earlier row,
        // while selectedPrice still holds currentPrice.
        for (i in 0 until length) {
            if (priceValues[i] == currentPrice) {
                val numberPicker6 = findViewById<NumberPicker>(id.np_price_set)
                numberPicker6.value = i
                return
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun showChargePrice(price: Int) {
        // A price of 0 shows a fixed free label and leaves chargePrice unchanged; any other price
        // is shown per minute and stored.
        if (price == 0) {
            val tvCallChargePrice = findViewById<TextView>(id.tv_call_charge_price)
            tvCallChargePrice.text = "免费"
        } else {
            val tvCallChargePrice2 = findViewById<TextView>(id.tv_call_charge_price)
            tvCallChargePrice2.text = "${price}口粮/分钟"
            chargePrice = price
        }
    }

    fun setCallChargeDesc(price_desc: String) {
        val tvCallChargeDesc = findViewById<TextView>(id.tv_call_charge_desc)
        tvCallChargeDesc.text = price_desc
    }

    fun initViews() {
        setTitle(R.string.title_call_setting)
        findViewById<FrameLayout>(id.fl_call_charge).setOnClickListener {
            // With no price options set, a toast is shown instead of opening the editor.
            if (priceLabels.isNotEmpty()) {
                presenter.openPriceEditor()
            } else {
                showToastText("当前无收费权限")
            }
        }
        findViewById<TextView>(id.tv_ok).setOnClickListener {
            // The picker's row index maps to its price through priceValues.
            selectedPrice = priceValues[findViewById<NumberPicker>(id.np_price_set).value]
            val tvCallChargePrice = findViewById<TextView>(id.tv_call_charge_price)
            val strArr = priceLabels
            val numberPicker = findViewById<NumberPicker>(id.np_price_set)
            // The same row index picks the label, so the shown text always matches the row that
            // gave selectedPrice.
            tvCallChargePrice.text = strArr[numberPicker.value]
            val llSetPrice = findViewById<LinearLayout>(id.ll_set_price)
            llSetPrice.visibility = View.GONE
            // Only a still-zero chargePrice is filled; cancel does the same with the unchanged
            // selectedPrice.
            if (chargePrice == 0) {
                chargePrice = selectedPrice
            }
        }
        findViewById<TextView>(id.tv_cancel).setOnClickListener {
            val llSetPrice = findViewById<LinearLayout>(id.ll_set_price)
            llSetPrice.visibility = View.GONE
            if (chargePrice == 0) {
                chargePrice = selectedPrice
            }
        }
        findViewById<TextView>(id.tv_call_bg).setOnClickListener {
            presenter.pickBackground()
        }
    }

    fun showPriceSetter() {
        findViewById<LinearLayout>(id.ll_set_price).visibility = View.VISIBLE
    }
}
