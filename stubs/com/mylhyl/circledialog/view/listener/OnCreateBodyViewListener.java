/* Stand-in for the CircleDialog library (com.mylhyl.circledialog), which is not served: called with the body view once it is inflated. */
package com.mylhyl.circledialog.view.listener;

import android.view.View;

public interface OnCreateBodyViewListener {
    void onCreateBodyView(View view);
}
