/*
 * Shows one list row per folder path: each row shows the folder's name, how many of its direct
 * children count as pictures, and a thumbnail of the first picture found. The thumbnail loads
 * asynchronously through AsyImageLoader. Each ImageView is tagged with the path it asked for, and
 * the callback looks the view up by that tag in the ListView, so a bitmap that arrives after the
 * row was recycled is not drawn into the wrong row.
 */
package com.evterio.access.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.util.FilePathUtils;
import com.evterio.network.manager.AsyImageLoader;

import icrm.enn.cn.accesslibrary.R;

import java.io.File;
import java.util.List;

public class AccessImageBucketAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> dataList;
	private Point mPoint = new Point(160, 160);// 用来封装ImageView的宽和高的对象
	/**
	 * Used only by the load callback, to find the row's ImageView by its tag once the bitmap is
	 * ready.
	 */
	private ListView mListView;

	public AccessImageBucketAdapter(Context mContext, List<String> dataList,ListView mListView) {
		this.mContext = mContext;
		this.dataList = dataList;
		this.mListView = mListView;
	}


	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Rows are recycled: a new view is inflated only when none is passed in, and its child
		// views are cached in a Holder stored as the view's tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.as_item_image_bucket, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		String path = dataList.get(position);
		File dir = new File(path);
		// File.listFiles returns null when the path is not a readable directory, so the loop guard
		// treats that case as zero children.
		File[] children = dir.listFiles();
		holder.name.setText(dir.getName());
		int count = 0;
		// Keeps the index of the first picture in listing order; for children [a.txt, b.jpg,
		// c.png] the count ends at 2 and this index at 1.
		int fistPictueIndex = -1;
		for (int i = 0; children != null && i < children.length; i++) {
			if(FilePathUtils.isPicture(children[i])){
				count += 1;
				if(-1 == fistPictueIndex)
					fistPictueIndex = i;
			}
		}
		holder.count.setText(count + "");
		if (-1 == fistPictueIndex) {
			// Clearing the tag means a pending callback for the path this recycled view showed
			// before no longer finds it, so the placeholder stays.
			holder.iv.setTag(null);
			holder.iv.setImageResource(R.drawable.image_detail_load);
			return convertView;
		}
		String url = children[fistPictueIndex].getAbsolutePath();
		// The tag must be set before the load starts, because the callback matches the view by
		// this exact path.
		holder.iv.setTag(url);
		AsyImageLoader.setImage(holder.iv, R.drawable.image_detail_load, url, mPoint, new AsyImageLoader.NetImgCallBack() {
			
			@Override
			public void resultImgCall(Bitmap resultImg, String url) {
				// If the row has since been rebound to another folder, its tag differs, the lookup
				// fails, and the late bitmap is dropped.
				ImageView nImageView =  (ImageView) mListView.findViewWithTag(url);
				if (null != nImageView && null != resultImg) {
					nImageView.setImageBitmap(resultImg);
				}
			}
		});
		return convertView;
	}

	class Holder {
		private ImageView iv;
		private TextView name;
		private TextView count;
	}
}
