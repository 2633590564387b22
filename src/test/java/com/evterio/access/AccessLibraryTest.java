/*
 * Drives each job of the access library end to end under Robolectric: a test calls AccessInstance
 * on a plain host activity, takes the intent it started, builds that screen from the intent, works
 * its views, and checks what reaches the shared callback or the screen. Results from screens that
 * start others for a result are handed back by hand with receiveResult, because the test plays the
 * part of the system. setUp clears the AccessInstance singleton and its scan flag before each
 * test, so no test sees another's host or state. waitFor pumps the main looper while background
 * decoding or compression runs.
 */
package com.evterio.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.activity.AccessChooseImaActivity;
import com.evterio.access.activity.AccessCloundVolActivity;
import com.evterio.access.activity.AccessImageGridActivity;
import com.evterio.access.activity.AccessImageVPagerActivity;
import com.evterio.access.activity.AccessLookTXTActivity;
import com.evterio.access.activity.AccessLookZipActivity;
import com.evterio.access.activity.AccessPictureActivity;
import com.evterio.access.widget.HackyViewPager;
import com.zxing.activity.CaptureActivity;
import com.zxing.encoding.EncodingHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import icrm.enn.cn.accesslibrary.R;

/** The access library's jobs, started through AccessInstance as the app's pages start them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessLibraryTest {
    private Application app;
    private Activity host;
    /**
     * Every callback the library makes, in order, as "success:" or "error:" plus its text, so a
     * test can compare the whole sequence against one list.
     */
    private final List<String> answers = new ArrayList<>();
    private final AccessInstance.AccessCallBack callBack = new AccessInstance.AccessCallBack() {
        @Override
        public void success(String result) {
            answers.add("success:" + result);
        }

        @Override
        public void error(String message) {
            answers.add("error:" + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The singleton lives in a static field that outlasts a single test; setting it to null
        // keeps a previous test's instance, made with another host, from being reused.
        Field instance = AccessInstance.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static flag that the continuous-scan test expects to become true; it is reset so every
        // test starts from false.
        AccessInstance.isShowScan = false;
        app = RuntimeEnvironment.getApplication();
        // Mounted external storage is needed by the picture chooser test, which writes into
        // DCIM/Camera under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only the speech test sets this property; clearing it keeps that text from reaching later
        // tests in the same JVM.
        System.clearProperty("iflytek.speech.text");
    }

    private AccessInstance access() {
        return AccessInstance.getInstance(host);
    }

    /**
     * Pops the earliest activity the application was asked to start and checks its class; each
     * call consumes one intent, so two calls expect two starts.
     */
    private Intent started(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Tries up to 500 times, pumping the main looper and then sleeping 10 ms, which gives
     * background threads about five seconds to post their results; the last idle runs anything
     * posted after the final check, and the assertion fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Writes a JPEG at quality 100: the noisy form gives every pixel a random colour from a fixed
     * seed, so the file is the same on every run and compresses poorly, while the gradient form
     * stays small.
     */
    private static File picture(File file, int width, int height, boolean noisy) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // OR with 0xff000000 forces full alpha; the gradient wraps every 256 pixels, so x
                // = 300 gives red 44.
                bitmap.setPixel(x, y, noisy ? random.nextInt() | 0xff000000 : Color.rgb(x % 256, y % 256, 90));
            }
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void opensGbkTextFileLineByLine() throws Exception {
        File txt = new File(app.getFilesDir(), "拜访记录.txt");
        // One line ends in CRLF and one in LF; the assertion below expects both read back as a
        // single LF and the GBK bytes decoded to the original Chinese text.
        Files.write(txt.toPath(), "第一行：客户A\r\n第二行：客户B\n".getBytes(Charset.forName("GBK")));

        access().openFile(txt.getAbsolutePath());

        AccessLookTXTActivity screen = Robolectric.buildActivity(AccessLookTXTActivity.class,
                started(AccessLookTXTActivity.class)).setup().get();
        TextView message = screen.findViewById(R.id.as_looktxt_message);
        // Waits until the viewer fills the text, which may land after setup returns.
        waitFor(() -> message.getText().length() > 0);
        assertEquals("第一行：客户A\n第二行：客户B\n", message.getText().toString());
        // The title is the file name without its .txt extension.
        assertEquals("拜访记录", ((TextView) screen.findViewById(R.id.as_actionbar_title)).getText().toString());
    }

    @Test
    public void browsesZipIntoFolderAndBack() throws Exception {
        File zip = new File(app.getFilesDir(), "资料.zip");
        // Entry names are stored in GBK rather than the default UTF-8; each file entry holds its
        // own GBK-encoded name as content, and names ending in / are folder entries with no data.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("GBK"))) {
            for (String name : new String[]{"合同/", "合同/报价.txt", "合同/附件/说明.txt", "清单.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(Charset.forName("GBK")));
                }
                out.closeEntry();
            }
        }

        access().openFile(zip);

        AccessLookZipActivity screen = Robolectric.buildActivity(AccessLookZipActivity.class,
                started(AccessLookZipActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.as_access_zip_listview);
        // Only top-level items are listed, the folder 合同 and 清单.txt; the two nested entries stay
        // hidden until the folder is opened.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("合同", "清单.txt"), names(list));

        int folder = names(list).indexOf("合同");
        // Opening the folder lists its direct children, the file 报价.txt and the subfolder 附件, and
        // puts the folder name in the title.
        list.performItemClick(list.getAdapter().getView(folder, null, list), folder, folder);
        assertEquals(Arrays.asList("报价.txt", "附件"), names(list));
        assertEquals("合同", ((TextView) screen.findViewById(R.id.as_actionbar_title)).getText().toString());

        // Back inside a folder returns to the parent listing instead of closing the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("合同", "清单.txt"), names(list));
        assertFalse(screen.isFinishing());
    }

    /**
     * Sorted so the assertions do not depend on the adapter's row order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.access_item_name)).getText().toString());
        }
        names.sort(null);
        return names;
    }

    @Test
    public void imagePagerShowsBothPicturesFromTheChosenOne() throws Exception {
        String first = picture(new File(app.getFilesDir(), "a.jpg"), 60, 40, false).getAbsolutePath();
        String second = picture(new File(app.getFilesDir(), "b.jpg"), 30, 50, false).getAbsolutePath();

        // The index is 1-based: 2 selects the second picture, shown as pager item 1 with the title
        // 2/2.
        access().openImageByCurIndex(Arrays.asList(first, second), 2);

        AccessImageVPagerActivity screen = Robolectric.buildActivity(AccessImageVPagerActivity.class,
                started(AccessImageVPagerActivity.class)).setup().get();
        TextView title = screen.findViewById(R.id.as_actionbar_title);
        HackyViewPager pager = screen.findViewById(R.id.as_access_image_viewer);
        assertEquals("2/2", title.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        // Pages are found by the path set as their tag; the distinct widths, 60 and 30, tell which
        // bitmap loaded into which page.
        waitFor(() -> shownWidth(pager, first) == 60 && shownWidth(pager, second) == 30);

        // Turning to the first page updates the title to 1/2.
        pager.setCurrentItem(0);
        assertEquals("1/2", title.getText().toString());
    }

    /**
     * Returns -1 while the page is missing or still holds something other than a BitmapDrawable,
     * so waitFor keeps polling.
     */
    private static int shownWidth(HackyViewPager pager, String path) {
        View page = pager.findViewWithTag(path);
        if (page == null || !(((android.widget.ImageView) page).getDrawable() instanceof BitmapDrawable)) {
            return -1;
        }
        return ((BitmapDrawable) ((android.widget.ImageView) page).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void choosesPicturesFromAFolderAndCompressesTheLargeOne() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File large = picture(new File(camera, "large.jpg"), 400, 300, true);
        File small = picture(new File(camera, "small.jpg"), 40, 30, false);
        // A non-image file in the same folder, which the folder count below must not include.
        Files.write(new File(camera, "notes.txt").toPath(), "no picture".getBytes());
        // Precondition for the compression check: the noisy 400x300 picture must be well over 100
        // KB, while the gradient one stays small.
        assertTrue(large.length() > 100 * 1024);
        List<String> chosen = new ArrayList<>();
        access().startChooseImage(false, 2, new AccessInstance.NativeImgCallBack() {
            @Override
            public void resultImgCall(List<String> list, boolean isSingle) {
                chosen.addAll(list);
            }

            @Override
            public void error(String errorMessage) {
            }
        });

        AccessChooseImaActivity chooser = Robolectric.buildActivity(AccessChooseImaActivity.class,
                started(AccessChooseImaActivity.class)).setup().get();
        ListView folders = chooser.findViewById(R.id.as_buckt_list);
        // One folder, named after its directory, counting the two JPEGs and not the text file.
        assertEquals(1, folders.getAdapter().getCount());
        View row = folders.getAdapter().getView(0, null, folders);
        assertEquals("Camera", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.count)).getText().toString());
        folders.performItemClick(row, 0, 0);

        // The chooser opens the grid for a result; the grid is built from that intent, every cell
        // is ticked, and submit finishes it.
        Intent gridIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        AccessImageGridActivity grid = Robolectric.buildActivity(AccessImageGridActivity.class, gridIntent).setup().get();
        GridView cells = grid.findViewById(R.id.as_gridview);
        for (int i = 0; i < cells.getAdapter().getCount(); i++) {
            cells.getAdapter().getView(i, null, cells).findViewById(R.id.image_item_layout).performClick();
        }
        grid.findViewById(R.id.as_submit_btn).performClick();
        assertTrue(grid.isFinishing());
        // Robolectric does not deliver the grid's result on its own, so it is passed back to the
        // chooser here, after which the test waits for the two paths.
        shadowOf(chooser).receiveResult(gridIntent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());

        // The small picture comes back under its own path; the large one is replaced by a new,
        // smaller file that keeps its 400-pixel width, so its size shrank without scaling.
        waitFor(() -> chosen.size() == 2);
        assertTrue(chosen.contains(small.getAbsolutePath()));
        chosen.remove(small.getAbsolutePath());
        File compressed = new File(chosen.get(0));
        assertNotEquals(large.getAbsolutePath(), compressed.getAbsolutePath());
        assertTrue(compressed.length() < large.length());
        assertEquals(400, BitmapFactory.decodeFile(compressed.getPath()).getWidth());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void takesPhotoWithCameraAppThroughFileProvider() throws Exception {
        access().goPicture(callBack);

        Intent launch = started(AccessPictureActivity.class);
        AccessPictureActivity screen = Robolectric.buildActivity(AccessPictureActivity.class, launch).setup().get();
        // The picture screen starts the camera app for a result, with EXTRA_OUTPUT set to a
        // content URI from the app's file provider rather than a file path.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        android.net.Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.selvono.xinao.icrm.fileProvider", output.getAuthority());
        // Plays the camera app: writes a noisy 640x480 JPEG, well over 100 KB, through the content
        // resolver into the file behind that URI.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Random random = new Random(3);
            for (int i = 0; i < 640 * 480; i++) {
                photo.setPixel(i % 640, i / 640, random.nextInt() | 0xff000000);
            }
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The launch intent's path extra names the file the URI writes to, which lets the test
        // check its size.
        File taken = new File(launch.getStringExtra("path"));
        assertTrue(taken.length() > 100 * 1024);

        // RESULT_OK with no data, since the picture already sits behind EXTRA_OUTPUT; the reported
        // path must differ from the taken file yet decode at the same 640 width.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);

        waitFor(() -> !answers.isEmpty());
        String path = answers.get(0).substring("success:".length());
        assertNotEquals(taken.getAbsolutePath(), path);
        assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordsAndPlaysAVoiceClip() throws Exception {
        // Every media source reports a 3000 ms duration, so playback ends once the looper clock
        // passes three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        access().setActivity(host);
        access().goRecord(callBack);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView note = dialog.findViewById(R.id.tv_note);
        View record = dialog.findViewById(R.id.image_record);
        // The one record button cycles through states: the first click starts recording, the
        // second stops it, the third starts playback, and the note text follows each state.
        record.performClick();
        assertEquals(app.getString(R.string.record_stop), note.getText().toString());
        record.performClick();
        assertEquals(app.getString(R.string.play), note.getText().toString());
        record.performClick();
        assertEquals(app.getString(R.string.stop), note.getText().toString());
        // Advancing four seconds passes the 3000 ms clip length, so playback completes and the
        // note returns to its play text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("playback ended", app.getString(R.string.play), note.getText().toString());

        // Save reports the clip's path, a numeric file name ending in .amr under a record folder,
        // exactly once, and closes the dialog.
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).matches("success:.*/record/\\d+\\.amr"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void multiRecordHandsTheNewClipToThePageAsJson() throws Exception {
        access().setActivity(host);
        access().goMultiRecord(callBack);

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView right = dialog.findViewById(R.id.tv_right);
        // The dialog starts recording as soon as it opens, so its right-hand label already reads
        // end recording.
        assertEquals("recording starts at once", "结束录音", right.getText().toString());
        right.performClick();
        // Advances 700 ms so delayed work after stopping runs before the answer is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        assertEquals(1, answers.size());
        // The answer is a JSON array holding the new clip, with a yyyy-MM-dd date, a selected
        // flag, and duration and length that are equal and both in 00:mm:ss form.
        org.json.JSONArray clips = new org.json.JSONArray(answers.get(0).substring("success:".length()));
        assertEquals(1, clips.length());
        org.json.JSONObject clip = clips.getJSONObject(0);
        assertTrue(clip.getString("recordPath").matches(".*/record/\\d+\\.amr"));
        assertTrue(clip.getString("date").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(clip.getBoolean("selected"));
        assertTrue(clip.getString("duration").matches("00:\\d{2}:\\d{2}"));
        assertEquals(clip.getString("duration"), clip.getString("length"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void scansQrCodeFromACameraFrame() throws Exception {
        String text = "https://crm.example/客户/42";
        access().goScan(callBack);

        AccessPictureActivity picture = Robolectric.buildActivity(AccessPictureActivity.class,
                started(AccessPictureActivity.class)).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(picture).getNextStartedActivityForResult();
        // Single scan opens the capture screen for a result, with type 1.
        assertEquals(1, scan.intent.getIntExtra("type", 0));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();

        // Robolectric's shadow camera supplies the preview size, and the frame is built at exactly
        // that size.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds one synthetic frame holding a 300-pixel QR code of the text; the capture screen
        // finishes with RESULT_OK once decoding succeeds.
        capture.onPreviewFrame(nv21Frame(EncodingHandler.createQRCode(text, 300), size.width, size.height), camera);
        waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // The decoded text travels back through the picture screen's result to the callback
        // exactly once, and that screen then finishes.
        shadowOf(picture).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals(Arrays.asList("success:" + text), answers);
        assertTrue(picture.isFinishing());
    }

    @Test
    public void continuousScanReportsEachCodeAfterThePageAnswered() throws Exception {
        // Continuous scan starts the capture screen with type 2 by a plain start, not for a
        // result, so it can stay open and report many codes; the second argument is the status
        // text it shows.
        access().goScanContinuous(callBack, "已扫描0件");
        AccessPictureActivity picture = Robolectric.buildActivity(AccessPictureActivity.class,
                started(AccessPictureActivity.class)).setup().get();
        Intent scan = shadowOf(picture).getNextStartedActivity();
        assertEquals(2, scan.getIntExtra("type", 0));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The static flag is raised once the continuous capture screen is up.
        assertTrue(AccessInstance.isShowScan);
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] first = nv21Frame(EncodingHandler.createQRCode("A-001", 300), size.width, size.height);
        byte[] second = nv21Frame(EncodingHandler.createQRCode("A-002", 300), size.width, size.height);

        capture.onPreviewFrame(first, camera);
        waitFor(() -> answers.size() == 1);
        capture.onPreviewFrame(second, camera);
        // A fixed pause gives the decoder time to read the second code; the assertion then shows
        // it was held back, because the page had not yet answered the first.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no new code before the page answered", Arrays.asList("success:A-001"), answers);

        // Calling goScanContinuous again is the page's answer: it updates the shown count and lets
        // the next code through, while the capture screen stays open.
        access().goScanContinuous(callBack, "已扫描1件");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanShows(capture, "已扫描1件"));
        capture.onPreviewFrame(second, camera);
        waitFor(() -> answers.size() == 2);
        assertEquals("success:A-002", answers.get(1));
        assertFalse(capture.isFinishing());
    }

    /**
     * Searches the whole window for a view showing the text, which proves the new status reached
     * the capture screen.
     */
    private static boolean scanShows(Activity capture, String text) {
        ArrayList<View> found = new ArrayList<>();
        capture.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** A camera preview frame (NV21) showing the picture on white, in the middle. */
    private static byte[] nv21Frame(Bitmap picture, int width, int height) {
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes; a 640x480
        // preview needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte starts at 0x80; the loop below rewrites only the luminance plane, so the
        // chroma plane keeps that fill.
        Arrays.fill(frame, (byte) 0x80);
        // Centres the picture: a 300-pixel code in a 640-wide frame starts at x = 170.
        int left = (width - picture.getWidth()) / 2;
        int top = (height - picture.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inside = x >= left && y >= top && x < left + picture.getWidth() && y < top + picture.getHeight();
                // Outside the picture is white (255); inside, the red channel stands in for
                // brightness, which matches it for black and white pixels.
                int luminance = inside ? Color.red(picture.getPixel(x - left, y - top)) : 255;
                frame[y * width + x] = (byte) luminance;
            }
        }
        return frame;
    }

    @Test
    public void turnsSpeechIntoSentenceChosenByTap() throws Exception {
        // Sets the text this test expects back from recognition; tearDown clears it.
        System.setProperty("iflytek.speech.text", "明天上午十点开会。请准时参加！");
        access().goVoiceDiscern(callBack, 1);

        AccessCloundVolActivity screen = Robolectric.buildActivity(AccessCloundVolActivity.class,
                started(AccessCloundVolActivity.class)).setup().get();
        screen.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView sentences = screen.findViewById(R.id.cloundvol_listview);
        // Both sentences come back as one list item, and the prompt switches to its finished text.
        assertEquals(1, sentences.getAdapter().getCount());
        assertEquals(app.getString(R.string.voice_finished),
                ((TextView) screen.findViewById(R.id.text_prompt)).getText().toString());

        // Tapping the item returns its whole text to the callback and closes the screen.
        sentences.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("success:明天上午十点开会。请准时参加！"), answers);
        assertTrue(screen.isFinishing());
    }
}
