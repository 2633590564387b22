/*
 * Loads images into ImageViews, checking the in-memory ImageCache first. On a miss, a task on a
 * one-thread pool handles the URL. For http and https URLs it downloads into a 30 MB DiskLruCache
 * and decodes at the requested size; other paths are decoded directly as local files. Each view's
 * tag holds the URL most recently requested for it, so a finished task draws only if the view
 * still wants that URL. The disk cache is opened by the first setImage call, and refreshImage
 * shows the cached copy, deletes both cache entries, then reloads.
 */
package com.evterio.network.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.evterio.network.data.ImageCache;
import com.evterio.network.utils.AsyncTask;
import com.evterio.network.utils.BitmapUtil;
import com.evterio.network.utils.FilePathUtils;
import com.evterio.network.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import icrm.enn.cn.netlibrary.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyImageLoader {
    /**
     * Shared by all calls; it stays null until setImage opens it, and stays null if opening fails,
     * in which case network loads yield null.
     */
    private static DiskLruCache mDiskLruCache;
    /**
     * One worker thread, so background loads run one at a time in submission order.
     */
    private static ExecutorService mImageThreadPool = Executors
            .newFixedThreadPool(1);
    private static ImageCache mMemoryCache = ImageCache.getInstance();

    /**
     * Passes errorRes 0, which means no error image is shown when loading fails.
     */
    public static void setImage(ImageView aImageView, int defaultRes,
                                String aUrl,Point aPoint, NetImgCallBack callBack) {
        setImage(aImageView, defaultRes, 0,
                aUrl, aPoint, callBack);
    }

    public static void setImage(ImageView aImageView, int defaultRes,
                                int errorRes,String aUrl, Point aPoint, NetImgCallBack callBack) {

        if (aImageView == null) {
            return;
        }
        // Opens with app version 1 and one value per entry, so value index 0 is the only slot used
        // below.
        if (mDiskLruCache==null){
            try {
                Context mContext = aImageView.getContext();
                File lruFileCache=new File(FilePathUtils.getDefaultImagePath(mContext));
                // 30 * 1024 * 1024 = 31457280 bytes.
                int maxSize=30*1024*1024;

                mDiskLruCache = DiskLruCache.open(lruFileCache, 1, 1, maxSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The placeholder is shown before the URL check, so even an empty URL leaves the default
        // image in the view.
        initDetailImage( aImageView,defaultRes);

        // Empty, null or the literal text "null" stop here with no tag set and no callback.
        if (aUrl == null || "".equals(aUrl) || "null".equals(aUrl)) {
            return;
        }

        // onPostExecute compares against this tag, so a view reused for another URL is not
        // overwritten by an older load.
        aImageView.setTag(aUrl);
        Bitmap bitmap = getBitmapFromMemCache(aUrl);

        if (bitmap != null) {
            aImageView.setImageBitmap(bitmap);
            if (callBack != null) {
                callBack.resultImgCall(bitmap, aUrl);
            }
            return;
        } else {
            initDetailImage(aImageView, defaultRes);
            loadImageTask mTask = new loadImageTask(aUrl, aImageView,
                    callBack, aPoint,errorRes);
            // Runs on the one-thread pool, not the task's default executor.
            mTask.executeOnExecutor(mImageThreadPool);
        }

    }

    /**
     * 需要用最新图片覆盖老图片时使用，调用立刻显示缓存中的图片，异步加载最新图片覆盖当前图片
     */
    public static void refreshImage(ImageView aImageView, String aUrl, Point aPoint, NetImgCallBack callBack) {

        if (aImageView == null) {
            return;
        }
        Bitmap mBmp = null;
        // Shows any cached copy first, so the view is not blank while the new copy loads.
        mBmp = getBitmapFromMemCache(aUrl);
        if (mBmp != null) {
            aImageView.setImageBitmap(mBmp);
        } else {
            // The disk lookup uses the hashed key and decodes at aPoint's size; it yields null if
            // the disk cache was never opened.
            mBmp = getBitmapFromDskCache(Util.hashKeyForDisk(aUrl),aPoint);
            if (mBmp != null) {
                aImageView.setImageBitmap(mBmp);
            }
        }
        // Removing both entries makes setImage miss memory and the task miss disk, which forces a
        // fresh download.
        deleteImageCacel(aUrl);
        // defaultRes -1 keeps the bitmap just shown instead of replacing it with a placeholder.
        setImage( aImageView, -1,aUrl, aPoint, callBack);
    }

    /**
     * Fetches into the temp file, then copies it byte by byte into outputStream, which is the disk
     * cache editor's stream. Returns true only when the copy finishes. If no temp stream is
     * returned, the read fails, the exception is caught and false is returned.
     */
    private static boolean downloadUrlToStream(Context mContext, String urlString, OutputStream outputStream,int width,int height) {
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            in=downloadToTempFile(mContext,urlString,width,height);
            out = new BufferedOutputStream(outputStream, 8 * 1024);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in!=null){
                    in.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same copy loop, fed by BitmapUtil's stream of the bitmap; only IOException is caught.
     */
    private static boolean writeBitmapToStream(OutputStream outputStream,Bitmap mBitmap) {
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = BitmapUtil.Bitmap2InputStream(mBitmap);
            out = new BufferedOutputStream(outputStream, 8 * 1024);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in!=null){
                    in.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Downloads path into the fixed file temp.png, then reopens that file for reading. Returns
     * null if the download fails or the file cannot be opened. The fixed name relies on the
     * single-thread pool.
     */
    private static InputStream downloadToTempFile(Context mContext, String path,int width,int height)  {
        InputStream in = null;
        BufferedInputStream bis = null;
        File file=new File(FilePathUtils.getDefaultFilePath(mContext), "temp.png");
        HttpClient client = RequestTask.getHttpClient();
        try {
            HttpGet get = new HttpGet(path);
            HttpResponse response = client.execute(get, RequestTask.mLocalContext);
            bis = new BufferedInputStream(response
                    .getEntity().getContent());
            // Integer division keeps only 2xx codes: 200 / 100 is 2, but 404 / 100 is 4, so a 404
            // returns null.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                bis.close();
                return null;
            }
        } catch (Exception e) {
            // If the request throws, bis stays null; the copy below then fails and returns false,
            // so the method returns null.
            e.printStackTrace();
        }
        boolean cached = addFileToSDCardCache(bis, file);
        try {
            // Closing the response stream hands its connection back to the client's pool.
            if (bis != null) {
                bis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!cached) {
            return null;
        }
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Copies in 1 KB chunks, overwriting aDstFile, and returns true only after a full copy and
     * flush. It never closes inputStream, so the caller must close it.
     */
    public static boolean addFileToSDCardCache(InputStream inputStream,
                                               File aDstFile) {
        OutputStream sbout = null;
        try {
            sbout = new FileOutputStream(aDstFile);
            byte[] temp = new byte[1024];

            int size = 0;
            while ((size = inputStream.read(temp)) != -1) {
                sbout.write(temp, 0, size);
            }
            sbout.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sbout != null) {
                try {
                    sbout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 初始化图片资源。
     */
    private static void initDetailImage(ImageView imageView, int drawableId) {
        // -1 leaves the view's current image untouched; refreshImage relies on this.
        if (drawableId == -1) {
            return;
        }
        if (drawableId != 0) {
            imageView.setImageResource(drawableId);
        } else {
            // 0 falls back to the library's loading drawable.
            imageView.setImageResource(R.drawable.image_detail_load);
        }
    }

    /**
     * Decodes value 0 of the entry at the requested size; a null point passes 0 and 0. Returns
     * null when the cache is not open, the key is absent or an IOException occurs.
     */
    private static Bitmap getBitmapFromDskCache(String key, Point aPoint) {
        Bitmap mBitmap = null;
        if (mDiskLruCache == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
            if (snapShot != null) {
                // The cast is needed for getFD, which hands the descriptor to the size-aware
                // decoder.
                FileInputStream fileInputStream = (FileInputStream) snapShot
                        .getInputStream(0);
                if (fileInputStream != null) {
                    mBitmap = BitmapUtil.decodeThumbBitmapForFile(fileInputStream.getFD(),
                            aPoint == null ? 0 : aPoint.x, aPoint == null ? 0
                                    : aPoint.y);
                }
                snapShot.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * An existing entry for the key is kept, not replaced, and null bitmaps are ignored.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            if (bitmap != null) {
                mMemoryCache.put(key, bitmap);
            }

        }
    }

    /**
     * Hashes the key the same way as the loader, so lookups find this entry. edit returns null
     * when another edit of the key is open, and then nothing is written. flush persists the cache
     * journal.
     */
    public static void addBitmapToDiskCache(String key, Bitmap bitmap) {
        try {
            String hashKey = Util.hashKeyForDisk(key);
            DiskLruCache.Editor editor = mDiskLruCache.edit(hashKey);
            if (editor != null) {
                OutputStream outputStream = editor.newOutputStream(0);
                if (writeBitmapToStream(outputStream,bitmap)) {
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
            mDiskLruCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * doInBackground produces the bitmap and onPostExecute applies it to the view. mPoint sets the
     * decode size, and a null point means 0 by 0.
     */
    static class loadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private String mPath;
        private ImageView mImageView;
        private NetImgCallBack mCallBack;
        private Point mPoint;
        private int mErrorImage;

        public loadImageTask(String mPath, ImageView mImageView,
                             NetImgCallBack mCallBack, Point aPoint, int errorImage) {
            super();
            this.mPath = mPath;
            this.mImageView = mImageView;
            this.mCallBack = mCallBack;
            this.mPoint = aPoint;
            this.mErrorImage=errorImage;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            String diskKey=Util.hashKeyForDisk(mPath);
            // Only http and https pass through the disk cache; any other string is decoded as a
            // local file path and never stored on disk.
            if (mPath.startsWith("http://") || mPath.startsWith("https://")){
                try {
                    if (mDiskLruCache == null) {
                        // A null result makes onPostExecute show the error image, if one was
                        // given.
                        return null;
                    }
                    DiskLruCache.Snapshot snapShot = mDiskLruCache.get(diskKey);
                    if (snapShot==null){
                        // On a missing entry, the download goes into a new edit; committing only
                        // after a full copy keeps partial files out of the cache, and abort
                        // discards them.
                        DiskLruCache.Editor editor = mDiskLruCache.edit(diskKey);
                        if (editor != null) {
                            OutputStream outputStream = editor.newOutputStream(0);
                            if (downloadUrlToStream(mImageView.getContext(),mPath, outputStream,
                                    mPoint==null?0: mPoint.x,mPoint==null?0: mPoint.y)) {
                                editor.commit();
                            } else {
                                editor.abort();
                            }
                        }
                        mDiskLruCache.flush();
                    } else {
                        // The snapshot was only a presence check, so it is released here; the
                        // entry is read again below.
                        snapShot.close();
                    }
                    // Both new and existing entries are decoded here, at mPoint's size.
                    bitmap = getBitmapFromDskCache(diskKey,mPoint);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                bitmap = BitmapUtil.decodeThumbBitmapForFile(mPath,mPoint==null?0: mPoint.x,mPoint==null?0: mPoint.y);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                // The tag check limits only drawing; the callback and the memory cache still
                // receive the bitmap.
                if (mPath.equals(mImageView.getTag())) {
                    mImageView.setImageBitmap(result);
                }
                if (mCallBack != null) {
                    mCallBack.resultImgCall(result, mPath);
                }

                // The memory cache is keyed by the raw path, while the disk cache uses the hashed
                // key.
                addBitmapToMemoryCache(mPath, result);
            }else {
                // The error image is set only when one was given and the tag still matches.
                if (mErrorImage!=0 && mPath.equals(mImageView.getTag())){
                    mImageView.setImageResource(mErrorImage);
                }
            }
        }
    }

    public interface NetImgCallBack {
        void resultImgCall(Bitmap bmp, String url);
    }


    /**
     * Removes the memory entry under the raw URL and the disk entry under the hashed key; the disk
     * step is skipped if the cache was never opened.
     */
    public static void deleteImageCacel(String url) {
        try {
            mMemoryCache.remove(url);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            String key = Util.hashKeyForDisk(url);
            if (mDiskLruCache != null) {
                mDiskLruCache.remove(key);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
