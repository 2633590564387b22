/* Stand-in for the CircleDialog library (com.mylhyl.circledialog), which is not served: a DialogFragment that shows the given body layout on a white card with round corners. */
package com.mylhyl.circledialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.mylhyl.circledialog.view.listener.OnCreateBodyViewListener;

public class CircleDialog {

    public static class Builder {
        private int bodyLayout;
        private OnCreateBodyViewListener listener;
        private int radius;

        public Builder setBodyView(int layout, OnCreateBodyViewListener listener) {
            this.bodyLayout = layout;
            this.listener = listener;
            return this;
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public DialogFragment create() {
            BodyDialog dialog = new BodyDialog();
            dialog.bodyLayout = bodyLayout;
            dialog.listener = listener;
            dialog.radius = radius;
            return dialog;
        }
    }

    public static class BodyDialog extends DialogFragment {
        int bodyLayout;
        OnCreateBodyViewListener listener;
        int radius;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (bodyLayout == 0) {
                // re-created by the system without its builder: nothing to show
                dismissAllowingStateLoss();
                return null;
            }
            View body = inflater.inflate(bodyLayout, container, false);
            GradientDrawable card = new GradientDrawable();
            card.setColor(Color.WHITE);
            card.setCornerRadius(radius);
            body.setBackground(card);
            if (listener != null) {
                listener.onCreateBodyView(body);
            }
            return body;
        }

        @Override
        public void onStart() {
            super.onStart();
            Window window = getDialog() == null ? null : getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
