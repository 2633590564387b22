/* Stand-in for the file selector of the FileOperator library (ando.file.selector), which is not served: choose() fires ACTION_GET_CONTENT from the activity, and obtainResult answers the callback from the returned Uri. */
package ando.file.selector;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FileSelector {
    /** Request code of the system picker; results with other codes are not this selector's. */
    private static final int REQUEST_CODE = 0x5E1;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public FileSelector with(Context context, Fragment fragment) {
            return new FileSelector(context, fragment);
        }
    }

    private final Context context;
    private final Fragment fragment;
    private FileSelectCallBack callBack;

    private FileSelector(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public FileSelector callback(FileSelectCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * Opens the system picker for any openable file.
     */
    public FileSelector choose() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_CODE);
        } else {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        }
        return this;
    }

    /**
     * Hands the picked file to the callback; a cancelled or empty pick is an error.
     */
    public void obtainResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callBack == null) {
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            callBack.onError(new IllegalStateException("no file chosen"));
            return;
        }
        String filePath = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : null;
        List<FileSelectResult> results = new ArrayList<>();
        results.add(new FileSelectResult(uri, filePath));
        callBack.onSuccess(results);
    }
}
