/*
 * List adapter for an organisation list mixing company entries and people, each wrapped in a
 * CompanyItem. Company rows (type 0) show a fixed icon and no checkbox. Other rows cast obj to
 * People, load the avatar by URL tag, and tick the checkbox when AddPeopleFragActivity.mPeoples
 * already holds the person's map key. Whether people rows show the checkbox follows the static
 * AddPeopleFragActivity.isSelectPeople flag, so selection state lives in that activity rather than
 * here.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.icrm.R;
import com.evterio.network.manager.AsyImageLoader;

import java.util.List;

/**
 * 公司机构适配器
 * 
 */
public class CompanySectionAdapter extends BaseAdapter
{
	private Context mContext;
	private List<CompanyItem> mList;
	/**
	 * Size passed to AsyImageLoader for each person's avatar, 120 by 120.
	 */
	private Point mPoint = new Point(120, 120);
	private ListView mListView;

	public CompanySectionAdapter(Context context, List<CompanyItem> list,
			ListView listView)
	{
		mContext = context;
		mList = list;
		this.mListView = listView;
	}

	@Override
	public int getCount()
	{
		return mList != null ? mList.size() : 0;
	}

	@Override
	public CompanyItem getItem(int position)
	{
		return mList.get(position);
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
			convertView = View.inflate(mContext, R.layout.item_company, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.company_item_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.company_item_name);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.company_item_checkbox);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		CompanyItem companyItem = getItem(position);
		holder.name.setText(companyItem.name);
		if(companyItem.type == 0){
			//公司,就隐藏掉选择框，设置头像为统一的公司图标
			holder.checkBox.setVisibility(View.GONE);
			// Clearing the tag stops a pending avatar load started for this recycled row's
			// previous person from finding this view and replacing the company icon.
			holder.icon.setTag(null);
			holder.icon.setImageResource(R.drawable.ic_jiagou);
		}else{
			//设置显示每个FragActivity的是否可以选择标志
			if(AddPeopleFragActivity.isSelectPeople)
				holder.checkBox.setVisibility(View.VISIBLE);
			//人
			People user = (People) companyItem.obj;
			
			final String url = AppContext.getInstance().getAppHost()
					+ user.getImageAddress();
			// Tagging with the URL lets the callback reach this row through mListView only while
			// the row still shows this person.
			holder.icon.setTag(url);
			AsyImageLoader.setImage(holder.icon,
					R.drawable.ic_people_default, url, mPoint,
					new AsyImageLoader.NetImgCallBack()
					{
						@Override
						public void resultImgCall(Bitmap bm,
								String imgInternet)
						{
							ImageView image = (ImageView) mListView
									.findViewWithTag(imgInternet);
							if (image != null && bm != null)
							{
								image.setImageBitmap(bm);
							}
						}
					});
			
			// The checked state is set on every bind from the shared map, so a recycled row never
			// keeps the previous person's tick.
			if(AddPeopleFragActivity.mPeoples.containsKey(user.getMapKey())){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
		}
		return convertView;
	}

	class ViewHolder
	{
		ImageView icon;
		TextView name;
		CheckBox checkBox;
	}

	/**
	 * For any non-zero type, obj must be a People, because getView casts it without a check; name
	 * is shown for both kinds.
	 */
	public static class CompanyItem
	{
		// 0：公司，其他：人
		public int type;
		public String imgUrl;
		public String name;
		public Object obj;

		public CompanyItem(int type, String imgUrl, String name, Object obj)
		{
			this.type = type;
			this.imgUrl = imgUrl;
			this.name = name;
			this.obj = obj;
		}
	}

}
