/*
 * Displays one remote image in a zoomable full-screen viewer. The activity builds its PhotoView in
 * code with a black background instead of inflating a layout. A tap closes it, and Glide fills the
 * view from the "path" extra, showing the error drawable when the load fails.
 */
package com.selvono.xinao.dianfen.openattach;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.selvono.xinao.dianfen.activity.BaseActivity;
import com.selvono.xinao.icrm.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows the image at extra "path" (a web address) full screen, to zoom with the fingers; a tap
 * closes it.
 */
public class PhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoView photoView = new PhotoView(this);
        photoView.setBackgroundColor(Color.BLACK);
        // PhotoView handles pinch zoom and panning itself, so a single tap on the image is the
        // only way out besides the back key.
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
        setContentView(photoView);
        Glide.with(this).load(getIntent().getStringExtra("path")).error(R.drawable.image_load_error).into(photoView);
    }
}
