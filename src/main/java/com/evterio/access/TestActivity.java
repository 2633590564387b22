/*
 * Exercises AccessInstance by hand. On creation it logs twice and opens the multi-select image
 * picker, printing each returned path to standard output. The other helpers open a zip, a
 * three-image viewer and a text file through the same singleton.
 */
package com.evterio.access;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("aaa", "asdasdsa");
		Log.e("aaa", "asdasdsa");
		testChooseImage();
	}

	private void testZip() {
		// The path goes through openFile, so its ".zip" extension routes it to the zip viewer.
		AccessInstance.getInstance(TestActivity.this).openFile("/storage/sdcard0/8888.zip");
	}

	private void testLookImage() {
		List<String> list = new ArrayList<String>();
		list.add("/storage/sdcard0/CamCardDemo/small_20141203_140114.jpg");
		list.add("/storage/sdcard0/DCIM/Camera/1418719907160.jpg");
		list.add("/storage/sdcard0/Pictures/Screenshots/Screenshot_2014-10-13-18-14-03-686.png");

		// The viewer starts on the first image, because openImage passes index 0, which is mapped
		// to 1.
		AccessInstance.getInstance(TestActivity.this).openImage(list);
	}

	private void testChooseImage() {
		// isSingle is false, so the list may hold several paths.
		AccessInstance.getInstance(TestActivity.this).startChooseImage(false, new AccessInstance.NativeImgCallBack() {
            @Override
            public void resultImgCall(List<String> list, boolean isSingle) {
                for (String s : list) {
                    System.out.println(s);
                }
            }

            @Override
            public void error(String errorMessage) {

            }
        });
	}

	private void testOpenTxt() {
		String url = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sast.txt";
		// The ".txt" extension routes this to the text viewer, titled "sast".
		AccessInstance.getInstance(TestActivity.this).openFile(url);
	}
}
