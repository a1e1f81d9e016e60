/*
 * Shows recharge products in a list, each row with a name, an optional bonus label and a price.
 * setProducts replaces the whole list and redraws it. A tap hands the row's Product to the
 * onItemClicked callback given at construction.
 */
package app.picker.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.BaseViewHolder
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import me.zennerel.core.model.recharge.Product

/**
 *  充值框Adapter
 */
class ProductAdapter(context: Context, private val onItemClicked: (data: Product) -> Unit)
    : RecyclerView.Adapter<ProductAdapter.ProductHolder>()
{
    private val inflater: LayoutInflater
    private val itemList = ArrayList<Product>()

    init
    {
        inflater = LayoutInflater.from(context)
    }

    /**
     * An empty list clears every row, unlike the reason adapters, which keep their old rows on
     * empty input.
     */
    fun setProducts(data: ArrayList<Product>)
    {
        itemList.clear()
        itemList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductHolder
    {
        return ProductHolder(inflater.inflate(LayoutRes.common_item_wallet_product, parent, false))
    }

    override fun getItemCount(): Int
    {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ProductHolder, position: Int)
    {
        val product = itemList[position]

        holder.itemView.findViewById<TextView>(IdRes.tv_product_name).text = product.name.toString()
        // The bonus label is shown only when send is positive; otherwise it is set to GONE, so a
        // recycled row does not keep an earlier product's label.
        if (product.send > 0)
        {
            holder.itemView.findViewById<TextView>(IdRes.tv_product_discount).visibility = View.VISIBLE
            // When rewardKind is 1 the label uses the first-recharge bonus wording; any other kind
            // uses the plain "extra" wording, both followed by the send amount.
            if (product.rewardKind == 1)
            {
                holder.itemView.findViewById<TextView>(IdRes.tv_product_discount).text = "首充赠送" + product.send + "口粮"
            }
            else
            {
                holder.itemView.findViewById<TextView>(IdRes.tv_product_discount).text = "再送" + product.send + "口粮"
            }
        }
        else
        {
            holder.itemView.findViewById<TextView>(IdRes.tv_product_discount).visibility = View.GONE
        }
        // price is divided by 100 and shown with two decimals, so a price of 600 displays as
        // "6.00元" and 1 as "0.01元".
        holder.itemView.findViewById<TextView>(IdRes.tv_product_price).text = String.format("%.2f元", product.price / 100f)
        holder.itemView.setOnClickListener {
            onItemClicked(product)
        }
    }

    inner class ProductHolder(itemView: View) : BaseViewHolder(itemView)
}
