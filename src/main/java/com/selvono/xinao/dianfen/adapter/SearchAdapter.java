/*
 * Lists map POI search results in rows of two lines, a name and an address.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.selvono.xinao.icrm.R;

import java.util.List;

public class SearchAdapter extends BaseAdapter{
    private List<PoiItem> data = null;
	private Context mContext;
	public SearchAdapter(List<PoiItem> data, Context mContext){
		this.data = data;
		this.mContext = mContext;
	}
	@Override
	public int getCount() {
		// A null result list shows as empty.
		return data != null ? data.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler hodler = null ;
		// Reuses recycled rows through the holder in the tag rather than inflating each time.
		if(convertView == null){
			hodler = new ViewHodler();
			convertView = View.inflate(mContext, R.layout.search_map_item, null);
			hodler.account_name = (TextView) convertView.findViewById(R.id.account_name_search);
			hodler.account_address = (TextView) convertView.findViewById(R.id.account_address_search);
			convertView.setTag(hodler);
		}else{
			hodler = (ViewHodler) convertView.getTag();
		}
        Object object=getItem(position);
		PoiItem poiItem= (PoiItem) object;
		// The name line uses the PoiItem's toString text, and the address line uses its snippet.
		final String title = poiItem.toString();
		final String account_address=poiItem.getSnippet();
        hodler.account_name.setText(title);
        hodler.account_address.setText(account_address);
		return convertView;
	}
	private class ViewHodler{
		TextView account_name;
		TextView account_address;
	}
}
