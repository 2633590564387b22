/* Stand-in for the FileOperator library's selector callback (ando.file.selector), which is not served. */
package ando.file.selector;

import java.util.List;

public interface FileSelectCallBack {
    void onSuccess(List<FileSelectResult> results);

    void onError(Throwable e);
}
