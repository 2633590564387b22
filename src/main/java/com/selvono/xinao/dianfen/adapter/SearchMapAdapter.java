/*
 * Binds a list of map entities to a list widget, showing each entry's name in a row inflated from
 * search_map_item. The adapter holds the caller's list reference directly, and refreshList can
 * swap it and trigger a redraw. getCount treats a null list as empty, so getItem and getView are
 * only reached while a list is set. Rows are recycled through a holder kept in each view's tag.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvono.xinao.dianfen.entity.map;
import com.selvono.xinao.icrm.R;

import java.util.List;

public class SearchMapAdapter extends BaseAdapter {

    private Context mContext;
    private List<map> data = null;
    public SearchMapAdapter(List<map> data, Context mContext) {
        this.data = data;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    public List<map> getData() {
        return data;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list reference rather than copying it, then notifies observers so the visible
     * rows are rebound from the new data.
     */
    public void refreshList(List<map> data) {
        this.data = data;
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler hodler = null;
        View view = null;
        // A new row is inflated and its TextView looked up once; a recycled row reuses the holder
        // stored in its tag, which avoids repeating findViewById.
        if (convertView == null) {
            hodler  = new ViewHodler();
            view = View.inflate(mContext, R.layout.search_map_item,null);
            hodler.account_name = (TextView) view.findViewById(R.id.account_name_search);
            view.setTag(hodler);
        } else {
            view = convertView;
            hodler = (ViewHodler) view.getTag();
        }
        map map = (com.selvono.xinao.dianfen.entity.map) getItem(position);
        hodler.account_name.setText(map.getName());

        return view;
    }

    private class ViewHodler {
        private TextView account_name;
    }
}
