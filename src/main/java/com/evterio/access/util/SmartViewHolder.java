/*
 * Wraps one list row's view and offers chainable setters that find a child view by id and set its
 * text or image resource, each returning the same holder.
 */
package com.evterio.access.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of BaseRecyclerAdapter, with setters for its views by id.
 */
public class SmartViewHolder extends RecyclerView.ViewHolder {

    public SmartViewHolder(View itemView) {
        super(itemView);
    }

    public SmartViewHolder text(int id, CharSequence text) {
        ((TextView) itemView.findViewById(id)).setText(text);
        return this;
    }

    public SmartViewHolder image(int id, int imageRes) {
        ((ImageView) itemView.findViewById(id)).setImageResource(imageRes);
        return this;
    }
}
