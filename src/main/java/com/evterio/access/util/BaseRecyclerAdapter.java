/*
 * Subclasses supply only the typed bind method. The adapter inflates layoutRes for every row,
 * looks up the model in its own list by position and passes it on. refresh replaces the whole list
 * and then redraws.
 */
package com.evterio.access.util;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of models, every row made from one layout.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<SmartViewHolder> {
    private final int layoutRes;
    /**
     * The adapter's own list of models; refresh is the only method that changes it.
     */
    private final List<T> list = new ArrayList<>();

    public BaseRecyclerAdapter(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    protected abstract void onBindViewHolder(SmartViewHolder holder, T model, int position);

    @Override
    public SmartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the row takes the parent's layout params, and RecyclerView
        // attaches the row itself.
        return new SmartViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(SmartViewHolder holder, int position) {
        onBindViewHolder(holder, list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Shows these models instead of the ones before.
     */
    public BaseRecyclerAdapter<T> refresh(Collection<T> collection) {
        list.clear();
        list.addAll(collection);
        // Every row is redrawn, because the old and new lists are not compared.
        notifyDataSetChanged();
        return this;
    }
}
