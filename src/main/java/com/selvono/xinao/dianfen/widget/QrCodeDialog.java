/*
 * Shows a fixed QR code image from the app's resources in an untitled dialog with a single confirm
 * button that dismisses it. Everything is built once in the constructor; taps outside do not close
 * it, but the back key still can, because cancelable is left at its default.
 */
package com.selvono.xinao.dianfen.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.xinao.icrm.R;

public class QrCodeDialog extends Dialog {
    private Context mContext;

    public QrCodeDialog(Context context) {
        super(context);
        mContext = context;
        initDialog();
    }

    private void initDialog() {
        setCanceledOnTouchOutside(false);
        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.layout_qrcode_popup, null, false);
        setContentView(contentView, params);
        ImageView mImageView = findViewById(R.id.qcode_img);
        TextView tv = findViewById(R.id.tv_determine);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mImageView.setImageResource(R.mipmap.ic_qrcode_release);
    }
}
