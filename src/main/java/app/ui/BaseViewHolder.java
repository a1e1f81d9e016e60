/*
 * Abstract ViewHolder base that adds nothing; adapters here bound their holder types to it.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
