/*
 * List adapter for recent records, showing each Lately entry's name and icon. An empty icon path
 * shows the bundled ic_app_load drawable. Otherwise the icon is fetched from the app host plus the
 * path, with the ImageView tagged by URL so the image loader's callback only updates a row still
 * showing that record. Rows are recycled through a ViewHolder stored as the view tag.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.entity.Lately;
import com.selvono.xinao.icrm.R;
import com.evterio.network.manager.AsyImageLoader;

import java.util.List;

/**
 * 最近记录列表适配器
 */
public class LeftClickRecordAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Lately> mLatelys;
	/**
	 * Icons are requested at 60 by 60, smaller than the avatars in the people adapters.
	 */
	private Point mPoint = new Point(60, 60);
	private ListView mListView;

	public LeftClickRecordAdapter(Context context, List<Lately> data,
			ListView listView)
	{
		this.mContext = context;
		this.mLatelys = data;
		this.mListView = listView;
	}

	@Override
	public int getCount()
	{
		// A null list counts as zero rows, so getItem is never asked for a position in it.
		return mLatelys != null ? mLatelys.size() : 0;
	}

	@Override
	public Lately getItem(int position)
	{
		return mLatelys.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_lately, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.lately_icon);
			holder.name = (TextView) convertView.findViewById(R.id.lately_name);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Lately lately = getItem(position);
		holder.name.setText(lately.getName());
		String icon = lately.getIcon();
		// For a null or empty icon the tag is cleared, so a late callback for this recycled row's
		// earlier URL cannot replace the placeholder.
		if(TextUtils.isEmpty(icon)){
			holder.icon.setTag(null);
			holder.icon.setImageResource(R.drawable.ic_app_load);
		}else{
			final String url = AppContext.getInstance().getAppHost()
					+ icon;
			holder.icon.setTag(url);
			// ic_app_load doubles as the placeholder shown while the remote icon loads.
			AsyImageLoader.setImage(holder.icon,
					R.drawable.ic_app_load, url, mPoint,
					new AsyImageLoader.NetImgCallBack()
					{
						@Override
						public void resultImgCall(Bitmap bm,
								String imgInternet)
						{
							ImageView image = (ImageView) mListView
									.findViewWithTag(imgInternet);
							// The bitmap is applied only if a view in mListView still carries this
							// URL and loading produced a bitmap; otherwise the placeholder stays.
							if (image != null && bm != null)
							{
								image.setImageBitmap(bm);
							}
						}
					});
		}
		return convertView;
	}

	class ViewHolder
	{
		ImageView icon;
		TextView name;
	}

}
