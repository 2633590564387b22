/*
 * Robolectric tests that load a page from the local test backend into WasWebview and then call the
 * JS2JavaProxy registered as xSimpleEnaber exactly as the page's script would, with a plugin name,
 * a method name and a JSON argument. Each plugin replies by loading a javascript:callback('...')
 * URL into the shadowed WebView, which answer() polls for and unwraps. Tests that open native
 * screens pick up the started intent with started(), build that activity from it, drive its views
 * or feed it a result, and then read the callback. Setup resets two static singletons and starts
 * the backend, and tear-down stops it.
 */
package com.selvono.xinao.dianfen.js.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.evterio.access.AccessInstance;
import com.evterio.access.activity.AccessChooseImaActivity;
import com.evterio.access.activity.AccessCloundVolActivity;
import com.evterio.access.activity.AccessPictureActivity;
import com.evterio.access.util.VCardUtils;
import com.enn.builtincamera.BuiltInCameraActivity;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.Ui;
import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.js.WebBridgeFilesTest;
import com.selvono.xinao.dianfen.js.was.webruntime.JS2JavaProxy;
import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.selvono.xinao.dianfen.utils.IMFileManager;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import server.BackendServer;

/** Each plugin of the web runtime, called as a page calls it through xSimpleEnaber, answering by the javascript: URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WasPluginsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started fresh before each test and stopped after it; its port goes into every URL the tests
     * load.
     */
    private BackendServer server;
    /**
     * The bare activity that hosts the web view; the app plugin's launches and goBack's finish are
     * checked on it rather than on the application.
     */
    private Activity host;
    private WasWebview was;
    /**
     * The bridge object the page would call; each test reaches the runtime only through its exec
     * method.
     */
    private JS2JavaProxy page;

    /**
     * Order matters here: the singletons are cleared before the web view is built, so nothing a
     * previous test left in them reaches this one, and the page URL needs the port of the server
     * started first.
     */
    @Before
    public void openPage() throws Exception {
        server = Backend.start(null);
        // Each class keeps a static singleton in a private field, named "instance" and "manager"
        // respectively; setting that field to null through reflection drops whatever an earlier
        // test stored there.
        for (Class<?> single : new Class<?>[]{AccessInstance.class, IMFileManager.class}) {
            Field field = single.getDeclaredField(single == AccessInstance.class ? "instance" : "manager");
            field.setAccessible(true);
            field.set(null, null);
        }
        AccessInstance.isShowScan = false;
        // Reports external storage as mounted, so code that checks
        // Environment.getExternalStorageState sees it as usable; the card scan test writes into
        // external Pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        was = new WasWebview(host);
        was.loadUrl("http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html");
        // Takes the interface object the web view registered under the name the page's script
        // uses; if nothing were registered, page would be null and every exec would throw.
        page = (JS2JavaProxy) shadowOf(was.getWebview()).getJavascriptInterface("xSimpleEnaber");
    }

    @After
    public void stopBackend() {
        server.stop();
        // Clears the speech text the asr test sets, so no later test reads it.
        System.clearProperty("iflytek.speech.text");
    }

    /** The argument of the page's callback once the runtime loads javascript:callback('...'). */
    private String answer(String callback) throws InterruptedException {
        // Example: for callback "ok" the prefix is "javascript:ok('", which is 15 characters; a
        // loaded URL "javascript:ok('true')" yields "true" once the prefix and the final two
        // characters "')" are cut. The result is the raw text between the quotes and is not
        // unescaped.
        String prefix = "javascript:" + callback + "('";
        // Before anything has loaded, the last URL is null, and String.valueOf turns it into
        // "null", so the check fails instead of throwing.
        Backend.await(callback, () -> String.valueOf(shadowOf(was.getWebview()).getLastLoadedUrl()).startsWith(prefix));
        String url = shadowOf(was.getWebview()).getLastLoadedUrl();
        return url.substring(prefix.length(), url.length() - 2);
    }

    /**
     * Takes the next intent started on the application and fails if there is none, then checks its
     * target class so the caller can build that very activity from it.
     */
    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void userPluginAnswersTheSignedInUser() throws Exception {
        // The answer is a JSON object holding the login name and the display name of the account
        // Ui.signedIn set up.
        Ui.signedIn("zhangwei", "Demo@2024");
        page.exec("userPlugin", "getLoginInfo", "{\"sCallback\":\"ok\"}");
        JSONObject user = new JSONObject(answer("ok"));
        assertEquals("zhangwei", user.getString("loginName"));
        assertEquals("张伟", user.getString("userName"));
    }

    @Test
    public void sqlitePluginExecutesWithAndWithoutParamsBatchesAndQueries() throws Exception {
        // With no params key at all the statement still runs and answers "true".
        page.exec("sqlitePlugin", "execute", "{\"sql\":\"create table visit(name text, n integer)\",\"sCallback\":\"ok1\"}");
        assertEquals("no params: an empty bind array", "true", answer("ok1"));
        // Params come as a string "[甲,1]" with unquoted items; both are bound in order to the two
        // placeholders.
        page.exec("sqlitePlugin", "execute", "{\"sql\":\"insert into visit values(?,?)\",\"params\":\"[甲,1]\",\"sCallback\":\"ok2\"}");
        assertEquals("true", answer("ok2"));
        // executeSqls pairs each statement with the params array at the same index; the value "丙,
        // 北区" contains a comma but stays one value because it is a JSON string.
        page.exec("sqlitePlugin", "executeSqls", new JSONObject().put("sCallback", "ok3")
                .put("sql", new JSONArray(Arrays.asList("insert into visit values(?,?)", "insert into visit values(?,?)")))
                .put("params", new JSONArray("[[\"乙\",\"2\"],[\"丙, 北区\",\"3\"]]")).toString());
        assertEquals("true", answer("ok3"));
        // a batch with a refused statement keeps none of its rows and answers fCallback; so does a refused query
        page.exec("sqlitePlugin", "executeSqls", new JSONObject().put("sCallback", "ok5").put("fCallback", "no5")
                .put("sql", new JSONArray(Arrays.asList("insert into visit values(?,?)", "insert into nowhere values(?)")))
                .put("params", new JSONArray("[[\"丁\",\"4\"],[\"x\"]]")).toString());
        // The batch's first insert, of 丁, is not kept either, which the later query confirms
        // because only rows 2 and 3 come back.
        assertEquals("false", answer("no5"));
        // A failing query answers fCallback with the error text, here SQLite's "no such table".
        page.exec("sqlitePlugin", "executeQuery", "{\"sql\":\"select * from nowhere\",\"fCallback\":\"no6\"}");
        assertTrue(answer("no6").contains("no such table"));

        // Worked case: the rows are (甲,1), (乙,2) and (丙, 北区,3); n > 1 keeps the last two in order
        // of n, and the integer column comes back as the strings "2" and "3".
        page.exec("sqlitePlugin", "executeQuery", "{\"sql\":\"select name, n from visit where n > ? order by n\",\"params\":\"[1]\",\"sCallback\":\"ok4\"}");
        assertEquals("[{\"name\":\"乙\",\"n\":\"2\"},{\"name\":\"丙, 北区\",\"n\":\"3\"}]", answer("ok4"));
        // Here params is a real JSON array rather than a string; the value with the comma is bound
        // whole and matches only the third row.
        page.exec("sqlitePlugin", "executeQuery", "{\"sql\":\"select n from visit where name = ?\",\"params\":[\"丙, 北区\"],\"sCallback\":\"ok7\"}");
        assertEquals("an array's values are bound as they are", "[{\"n\":\"3\"}]", answer("ok7"));
    }

    @Test
    public void calendarPluginAnswersTheTimeWithItsTag() throws Exception {
        // initDTime preselects 09:30, and tagID is echoed in the answer so a page with several
        // pickers can tell the answers apart.
        page.exec("calendarPlugin", "setKndTime", "{\"tagID\":\"start\",\"format\":\"HH:mm\",\"initDTime\":\"09:30\",\"sCallback\":\"ok\"}");
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Confirming without changing anything answers the initial time in the given format.
        picker.findViewById(R.id.view_calendar_ok).performClick();
        JSONObject picked = new JSONObject(answer("ok"));
        assertEquals("09:30", picked.getString("result"));
        assertEquals("start", picked.getString("tagID"));
    }

    @Test
    public void attachPluginUploadsInPiecesAndDownloadsBySha() throws Exception {
        // A 400×300 picture of random opaque pixels; the noise keeps JPEG at quality 100 from
        // shrinking it, so the file is larger than one upload packet. The fixed seed 5 produces
        // the same file on every run.
        File photo = new File(app.getFilesDir(), "visit.jpg");
        Bitmap noisy = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(5);
        for (int i = 0; i < 400 * 300; i++) {
            // i walks the pixels row by row, so x is i % 400 and y is i / 400; OR-ing 0xff000000
            // sets full alpha.
            noisy.setPixel(i % 400, i / 400, random.nextInt() | 0xff000000);
        }
        try (OutputStream out = new FileOutputStream(photo)) {
            noisy.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Guards the test's premise, because a file smaller than one packet would not be uploaded
        // in pieces.
        assertTrue("more than one piece", photo.length() > IMFileManager.PACKET_SIZE);
        String host = "http://127.0.0.1:" + server.getPort();
        // This JSON has a single closing brace, so replacing "}" below splices in the callback as
        // one more key; a brace inside the URL or path would break that.
        String upload = new JSONObject().put("url", host + "/file?method=upload").put("filePath", photo.getPath()).toString();

        page.exec("attachPlugin", "goUpload", upload.replace("}", ",\"sCallback\":\"up1\"}"));
        // The answer holds status "1", the exact byte size and the sha the backend returned, and
        // that sha is used below to download the file.
        JSONObject uploaded = new JSONObject(answer("up1"));
        assertEquals("1", uploaded.getString("status"));
        assertEquals(photo.length(), uploaded.getLong("size"));
        String sha = uploaded.getString("sha");
        page.exec("attachPlugin", "goUpload", upload.replace("}", ",\"sCallback\":\"up2\"}"));
        // A second upload of the same file answers exactly the same object.
        assertEquals("the same file again: the answer kept", uploaded.toString(), new JSONObject(answer("up2")).toString());

        // The download descriptor addresses the file by sha on the backend and carries the
        // original's size.
        JSONObject file = new JSONObject().put("url", host + "/file?method=download&sha=" + sha).put("sha", sha)
                .put("name", "copy.jpg").put("type", "jpg").put("size", photo.length());
        page.exec("attachPlugin", "goDownload", new JSONObject().put("endBack", "1").put("file", file).put("sCallback", "down1").toString());
        // The answer carries a Base64 JPEG in imgData; the 400-wide picture comes back 200 wide.
        assertEquals("the picture, scaled down", 200, thumbnail(answer("down1")).getWidth());
        // Second case: a plain static image URL on the backend with no sha or size, answered as a
        // picture 96 wide.
        file = new JSONObject().put("url", host + "/uf/pic/visit.png");
        page.exec("attachPlugin", "goDownload", new JSONObject().put("endBack", "1").put("file", file).put("sCallback", "down2").toString());
        assertEquals(96, thumbnail(answer("down2")).getWidth());
    }

    private static Bitmap thumbnail(String answer) throws Exception {
        // Decodes imgData and then the JPEG; if the image can't be decoded, decodeByteArray gives
        // null and the caller's getWidth throws.
        byte[] jpeg = Base64.decode(new JSONObject(answer).getString("imgData"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void appPluginOpensAnInstalledAppWithItsArgumentsAndRefusesAMissingOne() throws Exception {
        // No package of that name is installed yet, so the plugin shows its toast and starts
        // nothing on the host.
        page.exec("appPlugin", "callNativeApp", "{\"scheme\":\"com.example.crm\"}");
        assertEquals("没有安装该应用!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.crm";
        // Installs the package and registers a launcher activity for it, which is what resolving
        // ACTION_MAIN with CATEGORY_LAUNCHER for that package then returns.
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.crm";
        launcher.activityInfo.name = "com.example.crm.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.crm"), launcher);
        // Each key in callArgs becomes a string extra on the launch intent, as customer=42 shows.
        page.exec("appPlugin", "callNativeApp", "{\"scheme\":\"com.example.crm\",\"callArgs\":{\"customer\":\"42\"}}");
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.crm", "com.example.crm.Main"), opened.getComponent());
        assertEquals("42", opened.getStringExtra("customer"));

        // goBack finishes the hosting activity.
        page.exec("appPlugin", "goBack", "{}");
        assertTrue(host.isFinishing());
    }

    @Test
    public void qcodePluginAnswersTheScannedText() throws Exception {
        // Type 1 opens AccessPictureActivity, which in turn starts the scanner for a result.
        page.exec("qcodePlugin", "openQcode", "{\"type\":1,\"sCallback\":\"ok\"}");
        AccessPictureActivity picture = Robolectric.buildActivity(AccessPictureActivity.class,
                started(AccessPictureActivity.class)).setup().get();
        Intent scan = shadowOf(picture).getNextStartedActivityForResult().intent;
        // Feeds the scanner's result back to the activity that asked for it; its "result" extra
        // reaches the page as the result field.
        shadowOf(picture).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "CRM-42"));
        assertEquals("CRM-42", new JSONObject(answer("ok")).getString("result"));
    }

    @Test
    public void seluserPluginOpensThePickerWithTheChosenAndAnswersItsChoice() throws Exception {
        // initUsers carries the people already chosen; the plugin hands them to the picker as
        // People objects under excludeList.
        page.exec("seluserPlugin", "selUsers", "{\"type\":\"single\",\"sCallback\":\"ok\",\"initUsers\":"
                + "[{\"id\":\"u1\",\"name\":\"张伟\",\"loginName\":\"zhangwei\",\"email\":\"z@example.com\"}]}");
        Intent picker = started(AddPeopleFragActivity.class);
        assertEquals("single", picker.getStringExtra("type"));
        List<?> chosen = (List<?>) picker.getSerializableExtra("excludeList");
        assertEquals("zhangwei", ((People) chosen.get(0)).getLoginName());

        // the picker's confirmation, as AddPeopleFragActivity sends it
        People lina = new People("u2", "李娜", "lina@example.com");
        lina.setLoginName("lina");
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", (Serializable) new ArrayList<>(List.of(lina)));
        // The plugin answers once this broadcast arrives, and each chosen People becomes one
        // object with id, name and loginName.
        app.sendBroadcast(new Intent(PubConstant.ADD_PEOPLE_OK).putExtras(bundle));
        JSONObject person = new JSONArray(answer("ok")).getJSONObject(0);
        assertEquals("u2", person.getString("id"));
        assertEquals("李娜", person.getString("name"));
        assertEquals("lina", person.getString("loginName"));
    }

    @Test
    public void recordPluginAnswersTheSavedClip() throws Exception {
        page.exec("recordPlugin", "goRecord", "{\"sCallback\":\"ok\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View record = dialog.findViewById(icrm.enn.cn.accesslibrary.R.id.image_record);
        // The record control is clicked twice before saving; the answer names the clip as digits
        // with an .amr extension inside a record folder.
        record.performClick();
        record.performClick();
        dialog.findViewById(icrm.enn.cn.accesslibrary.R.id.btn_save).performClick();
        JSONObject clip = new JSONObject(answer("ok"));
        assertTrue(clip.getString("recordName").matches("\\d+\\.amr"));
        assertTrue(clip.getString("recordPath").endsWith("/record/" + clip.getString("recordName")));
    }

    @Test
    public void videoPluginAnswersTheRecordedVideo() throws Exception {
        // A 2048-byte file and a cursor row whose DATA column holds its path; the content uri is
        // what the capture result returns.
        File video = new File(app.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[2048]);
        Uri uri = Uri.parse("content://com.example.camera/video/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of(MediaStore.Video.VideoColumns.DATA));
        row.setResults(new Object[][]{{video.getPath()}});

        page.exec("videoPlugin", "goPhotograph", "{\"backType\":\"1\",\"sCallback\":\"ok\"}");
        AccessPictureActivity camera = Robolectric.buildActivity(AccessPictureActivity.class,
                started(AccessPictureActivity.class)).setup().get();
        // The cursor is set on the camera activity's resolver before the result arrives, because
        // the file's path is read through that resolver.
        shadowOf(camera.getContentResolver()).setCursor(uri, row);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // backType "1" leads to a video capture request.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(uri));
        JSONObject answer = new JSONObject(answer("ok"));
        // The path, name and length in the answer all come from the file that the DATA column
        // points to.
        assertEquals(video.getPath(), answer.getString("videoPath"));
        assertEquals("clip.mp4", answer.getString("videoName"));
        assertEquals(2048, answer.getLong("videoSize"));
    }

    @Test
    public void asrPluginAnswersTheChosenSentence() throws Exception {
        // After recording, the screen lists the text taken from this property; tear-down clears
        // the property again.
        System.setProperty("iflytek.speech.text", "明天拜访客户。");
        page.exec("asrPlugin", "cloundVol", "{\"sCallback\":\"ok\"}");
        AccessCloundVolActivity screen = Robolectric.buildActivity(AccessCloundVolActivity.class,
                started(AccessCloundVolActivity.class)).setup().get();
        screen.findViewById(icrm.enn.cn.accesslibrary.R.id.record).performClick();
        // Gives the screen 100 ms to fill its list before the first row is clicked.
        Backend.settle(java.time.Duration.ofMillis(100));
        ((ListView) screen.findViewById(icrm.enn.cn.accesslibrary.R.id.cloundvol_listview)).performItemClick(null, 0, 0);
        assertEquals("明天拜访客户。", new JSONObject(answer("ok")).getString("result"));
    }

    @Test
    public void cardscanPluginAnswersTheCardReadFromItsPictureOrCancel() throws Exception {
        // Points card reading at the local backend through the preference key VCardUtils defines;
        // commit writes it synchronously, before the scan starts.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(VCardUtils.VCARD_HOST_KEY, "http://127.0.0.1:" + server.getPort()).commit();
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        // The card picture goes into external Pictures so the album screen can find it, which
        // relies on the mounted storage set up before each test.
        File card = WebBridgeFilesTest.businessCard(pictures);
        page.exec("cardscanPlugin", "bcardScan", "{\"bcardType\":\"album\",\"sCallback\":\"ok\",\"fCallback\":\"no\"}");
        // Clicking the first bucket opens the image picker for a result; the result sent back
        // lists the card's path, with states false.
        Activity album = Robolectric.buildActivity(AccessChooseImaActivity.class, started(AccessChooseImaActivity.class)).setup().get();
        ((ListView) album.findViewById(R.id.as_buckt_list)).performItemClick(null, 0, 0);
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("result", new ArrayList<>(List.of(card.getAbsolutePath()))).putExtra("states", false));
        // The name the backend read from the card reaches the page through sCallback.
        assertEquals("李娜", new JSONObject(answer("ok")).getString("name"));

        // Capture mode opens the built-in camera; leaving it with back answers fCallback with
        // status cancel.
        page.exec("cardscanPlugin", "bcardScan", "{\"bcardType\":\"capture\",\"sCallback\":\"ok\",\"fCallback\":\"no\"}");
        BuiltInCameraActivity camera = Robolectric.buildActivity(BuiltInCameraActivity.class,
                started(BuiltInCameraActivity.class)).setup().get();
        camera.onBackPressed();
        assertEquals("{\"status\":\"cancel\"}", answer("no"));
    }
}
