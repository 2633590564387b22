/*
 * Shows a document given by URL. onCreate derives a cache file name, a worker thread downloads the
 * file, and the UI thread then shows it by its extension. Text is read whole as UTF-8, each PDF
 * page becomes one bitmap in a vertical list, and other types go to an external opener. A failed
 * download or display ends in a status message, not a crash.
 */
package com.selvono.xinao.dianfen.openattach;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.xinao.dianfen.activity.BaseActivity;
import com.selvono.xinao.icrm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Shows a document of a web page: downloads it (LoadFileApi) into the cache, then shows a text
 * file as text and a PDF page by page; other documents (doc, ppt, xls) open in another app.
 */
public class FileDisplayActivity extends BaseActivity {

    private TextView tvState;
    private TextView tvText;
    private LinearLayout llPages;

    public static void show(Context context, String url) {
        Intent intent = new Intent(context, FileDisplayActivity.class);
        // The URL travels in the "path" extra, which onCreate reads back.
        intent.putExtra("path", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_display);
        tvState = findViewById(R.id.tv_state);
        tvText = findViewById(R.id.tv_text);
        llPages = findViewById(R.id.ll_pages);
        findViewById(R.id.back_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final String url = getIntent().getStringExtra("path");
        // Only the last path segment names the file, and getName drops anything up to a slash
        // inside the decoded segment. For example, a%2Fb.pdf decodes to a/b.pdf and is saved as
        // b.pdf, which keeps the file inside attach/. A URL with no path segment falls back to
        // "file".
        String name = Uri.parse(url).getLastPathSegment();
        if (name != null) {
            name = new File(name).getName();
        }
        // A later document with the same name overwrites this one in the cache.
        final File file = new File(getCacheDir(), "attach/" + (name == null ? "file" : name));
        ((TextView) findViewById(R.id.tv_title)).setText(file.getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = download(url, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the views once the user has left, since the download may finish
                        // after the activity starts closing.
                        if (!isFinishing()) {
                            display(loaded ? file : null);
                        }
                    }
                });
            }
        }).start();
    }

    private boolean download(String url, File file) {
        try {
            Uri uri = Uri.parse(url);
            LoadFileApi api = new Retrofit.Builder()
                    .baseUrl(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/")
                    .build().create(LoadFileApi.class);
            Response<ResponseBody> response = api.loadFile(url).execute();
            // A non-2xx status or a missing body counts as failure, and so does any exception,
            // including a malformed URL.
            if (!response.isSuccessful() || response.body() == null) {
                TLog.e("download " + url + ": HTTP " + response.code());
                return false;
            }
            file.getParentFile().mkdirs();
            // Both streams close whether the copy ends or fails. A failure leaves a partial file,
            // but false is returned, so onCreate passes null to display.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            TLog.i("downloaded " + url + " to " + file + ", " + file.length() + " bytes");
            return true;
        } catch (Exception e) {
            TLog.e("download " + url + ": " + e);
            return false;
        }
    }

    private void display(File file) {
        if (file == null) {
            tvState.setText("文件下载失败");
            return;
        }
        // Lower-cased so that .PDF and .Txt match too.
        String name = file.getName().toLowerCase();
        try {
            if (name.endsWith(".txt")) {
                tvState.setVisibility(View.GONE);
                tvText.setVisibility(View.VISIBLE);
                tvText.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else if (name.endsWith(".pdf")) {
                tvState.setVisibility(View.GONE);
                showPdf(file);
            } else {
                tvState.setText("已下载：" + file.getName());
                com.evterio.access.util.Util.openFile(this, file);
            }
        } catch (Exception | OutOfMemoryError e) {
            TLog.e("display " + file + ": " + e);
            // A PDF too large to hold: the pages drawn so far are let go (the text view stays first).
            llPages.removeViews(1, llPages.getChildCount() - 1);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText("文件无法打开");
        }
    }

    private void showPdf(File file) throws Exception {
        int width = getResources().getDisplayMetrics().widthPixels;
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens, because PdfRenderer allows only
                // one open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's proportions at screen width, using integer
                    // division: a 612 by 792 page on a 1080-pixel-wide screen gives 1080 * 792 /
                    // 612 = 1397.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Pages without their own background render as transparent, so the bitmap is
                    // painted white first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    // Each bitmap stays referenced by its view, so memory grows with the page
                    // count; display catches the OutOfMemoryError this can raise.
                    llPages.addView(view);
                }
            }
        }
    }
}
