/*
 * List adapter for people grouped by catalog, showing a catalog header only on the first row of
 * each group. An entry whose user id is "gsbm" is drawn as a company, with a fixed icon and no
 * checkbox. Other entries get an avatar loaded by URL tag and a checkbox ticked from
 * AddPeopleFragActivity.mPeoples, shown when AddPeopleFragActivity.isSelectPeople is set.
 * refreshList swaps in a new list and redraws. getPositionForSection maps a letter to the first
 * row whose catalog starts with it.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.icrm.R;
import com.evterio.network.manager.AsyImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 按字母分组的人员列表适配器
 */
public class CoverPeopleAdapter extends BaseAdapter implements SectionIndexer
{
	private Context mContext;
	/**
	 * The constructor replaces this empty list with its argument, which may be null; getCount and
	 * getPositionForSection treat null as no rows.
	 */
	private List<People> mList = new ArrayList<People>();
	private Point mPoint = new Point(120, 120);
	private ListView mListView;

	public CoverPeopleAdapter(Context context, List<People> mList,
			ListView listView)
	{
		this.mContext = context;
		this.mList = mList;
		this.mListView = listView;
	}

	@Override
	public int getCount()
	{
		return mList != null ? mList.size() : 0;
	}

	@Override
	public People getItem(int position)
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
			convertView = View.inflate(mContext, R.layout.item_cover_people,
					null);
			holder.catelog = (TextView) convertView
					.findViewById(R.id.cover_people_item_catalog);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.cover_people_item_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.cover_people_item_name);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cover_people_item_checkbox);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		People people = getItem(position);
		final String id = people.getUserId();
		String catelog = people.getCatalog();
		// A header shows only where a row's catalog differs from the row above, e.g. catalogs A,
		// A, B give headers on rows 0 and 2. This relies on the list being sorted by catalog, and
		// each catalog must be non-null because equals is called on it.
		if (position == 0)
		{
			holder.catelog.setVisibility(View.VISIBLE);
			holder.catelog.setText(catelog);
		}
		else
		{
			// 获取上一个的catalog的值，看是否一样，判断是否还要显示catalog
			String lastCatalog = mList.get(position - 1).getCatalog();
			if (catelog.equals(lastCatalog))
			{
				holder.catelog.setVisibility(View.GONE);
			}
			else
			{
				holder.catelog.setVisibility(View.VISIBLE);
				holder.catelog.setText(catelog);
			}
		}
		holder.name.setText(people.getUserName());

		if ("gsbm".equals(id))
		{
			// 公司
			holder.icon.setTag(null);
			holder.icon.setImageResource(R.drawable.ic_jiagou);
			holder.checkBox.setVisibility(View.GONE);
		}
		else
		{
			//设置显示每个FragActivity的是否可以选择标志
			if(AddPeopleFragActivity.isSelectPeople)
				holder.checkBox.setVisibility(View.VISIBLE);
			// 人
			final String url = AppContext.getInstance().getAppHost()
					+ people.getImageAddress();
			// Tagging with the URL lets the callback update this row only if it still shows this
			// person.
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
			
			// The tick is set from the shared map on every bind, so recycled rows never carry over
			// a previous selection.
			if(AddPeopleFragActivity.mPeoples.containsKey(people.getMapKey())){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
		}

		return convertView;
	}

	class ViewHolder
	{
		TextView catelog;
		ImageView icon;
		TextView name;
		CheckBox checkBox;
	}

	/**
	 * 刷新列表
	 */
	public void refreshList(List<People> list)
	{
		// Stores the caller's list itself and redraws; it must be sorted by catalog for headers
		// and section lookup to come out right.
		this.mList = list;
		notifyDataSetChanged();
	}

	@Override
	public Object[] getSections()
	{
		return null;
	}

	@Override
	public int getPositionForSection(int section)
	{
		if (mList == null)
			return 0;

		// Linear scan comparing the section as a character code with the upper-cased first
		// character of each catalog. Section 'B' (66) matches the first row whose catalog starts
		// with b or B, and no match returns -1. An empty catalog would throw at charAt(0).
		for (int i = 0, size = mList.size(); i < size; i++)
		{
			String sortStr = mList.get(i).getCatalog();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		return 0;
	}

}
