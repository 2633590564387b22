/* Stand-in for the FileOperator library's selection result (ando.file.selector), which is not served: the picked Uri, and its path when it is a file Uri. */
package ando.file.selector;

import android.net.Uri;

public class FileSelectResult {
    private final Uri uri;
    private final String filePath;

    public FileSelectResult(Uri uri, String filePath) {
        this.uri = uri;
        this.filePath = filePath;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFilePath() {
        return filePath;
    }
}
