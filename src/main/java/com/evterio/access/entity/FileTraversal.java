/*
 * Holds one image folder's name and its list of ImageItem entries, and can be passed through a
 * Parcel. The name is written before the list and read back in the same order.
 */
package com.evterio.access.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FileTraversal implements Parcelable{
	public String filename;  							//文件夹名称
	public List<ImageItem> filecontent = new ArrayList<ImageItem>();  //文件夹下图片列表
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filename);
		dest.writeList(filecontent);
	}
	
	public static final Parcelable.Creator<FileTraversal> CREATOR = new Parcelable.Creator<FileTraversal>() {

		@Override
		public FileTraversal createFromParcel(Parcel source) {
			FileTraversal ft = new FileTraversal();
			ft.filename = source.readString();
			// The list is rebuilt with FileTraversal's class loader, and its elements must be of a
			// type that Parcel.writeList can store.
			ft.filecontent = source.readArrayList(FileTraversal.class.getClassLoader());
			return ft;
		}

		@Override
		public FileTraversal[] newArray(int size) {
			return null;
		}
	};

}
