/*
 * Grid adapter that shows each People entry's user name and an avatar loaded from the app host
 * plus that person's image address. Rows are recycled through a ViewHolder kept as the view tag.
 * The avatar ImageView is tagged with its URL so the image loader's callback can find the matching
 * view in the grid.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.icrm.R;
import com.evterio.network.manager.AsyImageLoader;

import java.util.List;

/**
 * 添加人员适配器
 * 
 */
public class AddPeoleAdapter extends BaseAdapter
{
	private Context mContext;
	private List<People> mUsers;
	/**
	 * Size passed to AsyImageLoader for every avatar, 150 by 150.
	 */
	private Point mPoint = new Point(150, 150);
	private GridView mGridView;

	public AddPeoleAdapter(Context context, List<People> userList,
			GridView gridView)
	{
		mContext = context;
		mUsers = userList;
		this.mGridView = gridView;
	}

	@Override
	public int getCount()
	{
		// A null list counts as zero items; getItem is only reached for positions below that
		// count.
		return mUsers != null ? mUsers.size() : 0;
	}

	@Override
	public People getItem(int position)
	{
		return mUsers.get(position);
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
			convertView = View.inflate(mContext,
					R.layout.item_add_people_gallery, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.add_member_iv);
			holder.name = (TextView) convertView
					.findViewById(R.id.add_member_tv);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		final People user = getItem(position);

		holder.name.setText(user.getUserName());
		final String url = AppContext.getInstance().getAppHost()
				+ user.getImageAddress();
		// The URL tag is set before loading so the callback can look the view up by it; if the row
		// has since been rebound to another person, its tag differs, findViewWithTag finds nothing
		// and the old bitmap is dropped.
		holder.image.setTag(url);
		AsyImageLoader.setImage(holder.image, R.drawable.ic_people_default,
				url, mPoint, new AsyImageLoader.NetImgCallBack()
				{
					@Override
					public void resultImgCall(Bitmap bm, String imgInternet)
					{
						ImageView image = (ImageView) mGridView.findViewWithTag(imgInternet);
						// A null bitmap leaves the default avatar drawable in place.
						if (image != null && bm != null)
						{
							image.setImageBitmap(bm);
						}
					}
				});

		return convertView;
	}

	class ViewHolder
	{
		ImageView image;
		TextView name;
	}

}
