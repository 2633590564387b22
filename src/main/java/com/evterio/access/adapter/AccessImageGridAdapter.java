/*
 * Shows ImageItem thumbnails in a grid and lets the user tick images up to a limit. The selection
 * is held in pathMap, keyed by image path, and mAllFileSize keeps a running total of the bytes of
 * the files picked. Each tap on a cell toggles its path, enforces the limit, and reports the new
 * count and formatted size to the listener. It then calls notifyDataSetChanged so every visible
 * check mark is redrawn from pathMap. In single mode a new pick replaces the previous one, and
 * getChooseImages returns the selected paths when the caller needs them.
 */
package com.evterio.access.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evterio.access.entity.ImageItem;
import com.evterio.access.util.Util;
import com.evterio.network.manager.AsyImageLoader;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import icrm.enn.cn.accesslibrary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessImageGridAdapter extends BaseAdapter {

	public interface ChooseImageListenner {
		public void onChanged(int chooseCount, String chooseFileSize);
	}

	/**
	 * Per instance, so the six-argument constructor changes the limit for this grid only.
	 */
	private int SELECT_IMAGE_COUNT = 5;
	

	/**
	 * Key and value are both the image path; the key gives a fast membership test, so entries with
	 * the same path share one selection.
	 */
	private Map<String, String> pathMap = new HashMap<String, String>();
	private Context mContext;
	private List<ImageItem> data;
	private boolean isSingle;

	private ChooseImageListenner chooseImageListenner;
	private Point mPoint = new Point(160, 160);// 用来封装ImageView的宽和高的对象
	private GridView mGridView;
	/**
	 * Grows by File.length on each select, shrinks by it on each deselect, and is reset to zero
	 * when single mode drops the previous pick.
	 */
	private long mAllFileSize;

	public AccessImageGridAdapter(Activity mContext, List<ImageItem> data, ChooseImageListenner chooseImageListenner, boolean isSingle,GridView mGridView) {
		this.mContext = mContext;
		this.data = data;
		this.chooseImageListenner = chooseImageListenner;
		this.isSingle = isSingle;
		this.mGridView = mGridView;
	}
	
	public AccessImageGridAdapter(Activity mContext, List<ImageItem> data, ChooseImageListenner chooseImageListenner, boolean isSingle,GridView mGridView,int count) {
		this.mContext = mContext;
		this.data = data;
		this.chooseImageListenner = chooseImageListenner;
		this.isSingle = isSingle;
		this.mGridView = mGridView;
		
		SELECT_IMAGE_COUNT = count;
	}

	@Override
	public int getCount() {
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
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.as_item_image_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.image_item_layout);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ImageItem item = data.get(position);
		String path = item.imagePath;
		// Tagged with the path before loading so the callback can find this cell only while it
		// still shows the same image.
		holder.iv.setTag(path);
		AsyImageLoader.setImage(holder.iv, R.drawable.image_detail_load, path, mPoint, new AsyImageLoader.NetImgCallBack() {
			
			@Override
			public void resultImgCall(Bitmap resultImg, String url) {
				ImageView nImageView =  (ImageView) mGridView.findViewWithTag(url);
				if (null != nImageView && null != resultImg) {
					nImageView.setImageBitmap(resultImg);
				}
			}
		});

		// The check mark is set on every bind because a recycled cell would otherwise keep the
		// previous item's state; resource 0 clears the image.
		if (pathMap.containsKey(item.imagePath)) {
			holder.selected.setImageResource(R.drawable.ic_list_checked);
		} else {
			holder.selected.setImageResource(0);
		}

		// A fresh listener is attached on each bind so that it captures the item now shown in this
		// cell.
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				if (pathMap.containsKey(item.imagePath)) {
					pathMap.remove(item.imagePath);
					mAllFileSize -= new File(item.imagePath).length();
				} else {
					// The limit is checked only when adding, so deselecting always works; with a
					// limit of 5 and 5 picked, a sixth tap only shows the toast.
					if (pathMap.size() >= SELECT_IMAGE_COUNT) {
						Toast.makeText(mContext, "你最多只能选择" + SELECT_IMAGE_COUNT + "张照片", Toast.LENGTH_SHORT).show();
						// Exit is reported before the early return so the instrumentation enter
						// and exit calls stay paired.
						NBSActionInstrumentation.onClickEventExit();
						return;
					}
					// Clearing both the map and the byte total leaves at most one path selected in
					// single mode.
					if (isSingle) {
						pathMap.clear();
						mAllFileSize = 0L;
					}
					pathMap.put(item.imagePath, item.imagePath);
					mAllFileSize += new File(item.imagePath).length();
				}
				// The listener is called without a null check, so callers must pass one; the size
				// string comes from Util.CountSize.
				chooseImageListenner.onChanged(pathMap.size(),Util.CountSize(mAllFileSize));
				notifyDataSetChanged();
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		return convertView;
	}

	class Holder {
		private ImageView iv;
		private ImageView selected;
		private RelativeLayout layout;
	}

	/**
	 * Copies the paths into a new list, in HashMap iteration order rather than grid or tap order.
	 */
	public List<String> getChooseImages() {
		List<String> chooseList = new ArrayList<String>();
		for (String path : pathMap.values()) {
			chooseList.add(path);
		}
		return chooseList;
	}

}
