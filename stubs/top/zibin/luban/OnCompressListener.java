// Stand-in for Luban's (top.zibin:Luban) OnCompressListener, the only part of Luban the code uses;
// the compressing itself is the access library's BitmapUtil.compressImage.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
