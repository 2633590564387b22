/*
 * Lists the AFile entries of AccessLookZipActivity, one row each with the entry's name.
 * Directories get a folder icon and a visible arrow (toIcon), while files get a file icon and the
 * arrow is hidden. A null list gives zero rows.
 */
package com.evterio.access.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterio.access.activity.AccessLookZipActivity;
import com.evterio.access.activity.AccessLookZipActivity.AFile;

import icrm.enn.cn.accesslibrary.R;

import java.util.ArrayList;
import java.util.List;

public class AccessLookZipAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The empty starting list is replaced by the constructor argument, which may be null; getCount
	 * copes with that.
	 */
	private List<AFile> mAFiles = new ArrayList<AccessLookZipActivity.AFile>();

	public AccessLookZipAdapter(Context context, List<AFile> aFiles) {
		this.mContext = context;
		this.mAFiles = aFiles;
	}

	@Override
	public int getCount() {
		return mAFiles != null ? mAFiles.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Recycles row views, caching their children in a ViewHolder kept as the view's tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.as_item_look_zip, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.access_item_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.access_item_name);
			viewHolder.toIcon = (ImageView) convertView.findViewById(R.id.access_item_to);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AFile aFile = mAFiles.get(position);
		// Both branches set the icon and the arrow visibility, so a recycled row never keeps the
		// previous entry's look.
		if (aFile.isDirectory()) {
			viewHolder.icon.setImageResource(R.drawable.as_dty);
			viewHolder.toIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.icon.setImageResource(R.drawable.as_file);
			viewHolder.toIcon.setVisibility(View.GONE);
		}

		viewHolder.name.setText(aFile.getName());
		return convertView;
	}

	class ViewHolder {
		ImageView icon, toIcon;
		TextView name;
	}
}
