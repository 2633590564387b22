/*
 * Drives the app's JavaScript bridge objects the way a page would, under Robolectric. Each test
 * builds a host activity whose WebView loads a page from a local BackendServer, takes a registered
 * interface object by name from the shadow WebView, and calls its methods with JSON strings. It
 * then reads the reply from the last javascript: URL the host loads. Where a call starts another
 * activity, the test finds that intent, builds the activity or feeds the caller a result, and then
 * waits for the reply. Every test gets a fresh backend and has static caches reset, so nothing it
 * leaves behind can answer for a later test.
 */
package com.selvono.xinao.dianfen.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.evterio.access.AccessInstance;
import com.evterio.access.activity.AccessChooseImaActivity;
import com.evterio.access.activity.AccessCloundVolActivity;
import com.evterio.access.activity.AccessImageVPagerActivity;
import com.evterio.access.activity.AccessPictureActivity;
import com.zxing.activity.CaptureActivity;
import com.evterio.access.util.VCardUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.evterio.access.activity.AccessLookTXTActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.Ui;
import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.activity.WorkWebViewActivity;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.selectedlocation.SelectMapLocaActivity;
import com.evterio.gaodemap.activity.GaodeMapPickerActivity;
import com.selvono.xinao.dianfen.openattach.FileDisplayActivity;
import com.selvono.xinao.dianfen.openattach.PhotoActivity;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import server.BackendServer;

/** The page's part of the bridge calls: each test calls the object a host registered and reads what the host answers. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeFilesTest {
    /**
     * The Robolectric application: its files directory holds the files the tests write, and its
     * shadow records the activities the app starts, which started() drains one by one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * The base URL, built from the port the server got. Page paths, upload targets and expected
     * download URLs all start with it, so it is only valid after startBackend has run.
     */
    private String host;

    /**
     * Runs before each test. It starts the backend first, then resets static state that outlives a
     * test in the same JVM, then grants storage permissions so file calls do not stop at a
     * permission check.
     */
    @Before
    public void startBackend() throws Exception {
        server = Backend.start(null);
        host = "http://127.0.0.1:" + server.getPort();
        // AccessInstance keeps the first context it is given: a new process starts without it
        Field instance = AccessInstance.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static field is nulled through reflection, so the next use builds a new instance
        // around this test's application.
        instance.set(null, null);
        // and FileProvider keeps the roots it read for an authority, with an earlier test's directories
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Only storage is granted here; each test grants the further permissions its own calls
        // need before building a host.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopBackend() {
        // Skips the stop when startBackend failed or when the test already stopped the server to
        // prove an answer came from a kept file.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Uploads one file, then two, then repeats the first upload with the server stopped. The
     * repeated upload must give the very same answer, which shows the upload record is reused.
     */
    @Test
    public void uploadsReachTheServerWithTheirFieldsAndAreNotSentTwice() throws Exception {
        Activity web = host(WebViewActivity.class);
        KndFunc knd = bridge(web, "kndfunc");
        File a = file("a.txt", "first file");
        File b = file("b.txt", "second file");

        // datas carries extra form fields. The server is expected to place the file under the path
        // field, so "contracts" and "a.txt" give "/contracts/a.txt".
        knd.goUpload("{\"url\":\"" + host + "/file/form\",\"filePath\":\"" + a + "\",\"datas\":{\"path\":\"contracts\"},"
                + "\"token\":\"t\",\"sCallback\":\"up\",\"fCallback\":\"upFailed\"}");
        JsonObject uploaded = answer(web, "up");
        assertEquals("/contracts/a.txt", uploaded.get("path").getAsString());
        assertEquals(a.length(), uploaded.get("size").getAsLong());
        // The result URL ends with "&sha=" plus the sha the answer reports. The download test
        // relies on that sha to find the file again.
        assertTrue(uploaded.get("result").getAsString().endsWith("&sha=" + uploaded.get("sha").getAsString()));

        knd.goMultiUpload("{\"url\":\"" + host + "/file/form\",\"filePathArr\":[\"" + a + "\",\"" + b + "\"],"
                + "\"sCallback\":\"multi\",\"fCallBack\":\"multiFailed\"}");
        // A multi-upload answers with a JSON array rather than an object, so it goes through
        // payload and getAsJsonArray instead of answer.
        JsonArray both = JsonParser.parseString(payload(await(web, "multi"))).getAsJsonArray();
        assertEquals(2, both.size());
        for (var each : both) {
            String local = each.getAsJsonObject().get("localPath").getAsString();
            // Order is not assumed: each element's localPath may be either of the two files.
            assertTrue(local, local.equals(a.toString()) || local.equals(b.toString()));
            assertTrue(each.getAsJsonObject().get("remoteUrl").getAsString().startsWith(host + "/file?method=download"));
        }

        // the same file again is answered from the record of its upload, without the server
        stopBackend();
        load(web, "about:blank");
        // With the server stopped, a real request could not succeed. The test still expects
        // sCallback "up" with a JsonObject equal to the first answer, compared as a whole.
        knd.goUpload("{\"url\":\"" + host + "/file/form\",\"filePath\":\"" + a + "\",\"sCallback\":\"up\",\"fCallback\":\"upFailed\"}");
        assertEquals(uploaded, answer(web, "up"));
    }

    /**
     * Downloads by sha, by picture list and by plain URL. Each kind of download must open a
     * viewer, and each must reopen later from the copy kept on the phone.
     */
    @Test
    public void downloadsOpenAndAreKeptForTheNextCall() throws Exception {
        Activity web = host(WebViewActivity.class);
        KndFunc knd = bridge(web, "kndfunc");
        // The two uploads supply each file's sha, size and result URL. The download calls below
        // are built from these values.
        knd.goUpload("{\"url\":\"" + host + "/file/form\",\"filePath\":\"" + file("notes.txt", "line one\nline two\n")
                + "\",\"sCallback\":\"up\"}");
        JsonObject notes = answer(web, "up");
        knd.goUpload("{\"url\":\"" + host + "/file/form\",\"filePath\":\"" + file("c.png", "a picture") + "\",\"sCallback\":\"up\"}");
        JsonObject picture = answer(web, "up");
        String sha = notes.get("sha").getAsString();
        // the uploaded files are gone from the phone: the pages' files come from the server
        assertTrue(new File(app.getFilesDir(), "notes.txt").delete() && new File(app.getFilesDir(), "c.png").delete());

        // ranged download by sha; the text opens in the text viewer, line by line
        knd.goDownload("{\"type\":\"text\",\"endBack\":\"2\",\"file\":{\"url\":\"" + notes.get("result").getAsString()
                + "\",\"sha\":\"" + sha + "\",\"name\":\"notes.txt\",\"size\":" + notes.get("size") + ",\"type\":\"txt\"},"
                + "\"sCallback\":\"got\",\"fCallback\":\"gotFailed\"}");
        // The viewer's "path" extra is the downloaded local copy. Its text must match the uploaded
        // text exactly, newlines included.
        Intent text = started(AccessLookTXTActivity.class);
        assertEquals("line one\nline two\n", Files.readString(new File(text.getStringExtra("path")).toPath()));
        // setup runs the viewer's lifecycle so it reads the file itself. The wait polls until its
        // message view starts with both lines.
        Activity viewer = Robolectric.buildActivity(AccessLookTXTActivity.class, text).setup().get();
        Backend.await("the text", () -> Ui.text(viewer, R.id.as_looktxt_message).startsWith("line one\nline two"));

        // accessoryfunc opens what goDownload kept under the sha
        AccessoryFunc accessory = bridge(web, "accessoryfunc");
        // Only the sha is given, with no URL. Reopening the very same local path shows that the
        // kept copy is found by its sha.
        accessory.openFile("{\"fileID\":\"" + sha + "\"}");
        assertEquals(text.getStringExtra("path"), started(AccessLookTXTActivity.class).getStringExtra("path"));

        // browseImages downloads the pictures with a sha and shows them all from the one tapped
        knd.browseImages("{\"curIndex\":2,\"imgs\":[{\"name\":\"c.png\",\"size\":\"" + picture.get("size") + "\",\"url\":\""
                + picture.get("result").getAsString() + "\"},{\"url\":\"" + host + "/uf/d.png\"}]}");
        Intent images = started(AccessImageVPagerActivity.class);
        @SuppressWarnings("unchecked")
        java.util.List<String> paths = (java.util.List<String>) images.getSerializableExtra("paths");
        assertEquals(2, images.getIntExtra("curIndex", 0));
        assertEquals(host + "/uf/d.png", paths.get(1));
        // paths.get(0) must be a local file holding the uploaded picture's text.
        assertEquals("a picture", Files.readString(new File(paths.get(0)).toPath()));

        // a plain URL (with a space) is fetched once, then opened from the kept file
        String plain = "{\"type\":\"text\",\"endBack\":\"2\",\"file\":{\"url\":\"" + host + "/h5/policy/index.html?v=a b\"},"
                + "\"sCallback\":\"got\",\"fCallback\":\"gotFailed\"}";
        knd.goDownload(plain);
        String page = started(AccessLookTXTActivity.class).getStringExtra("path");
        stopBackend();
        knd.goDownload(plain);
        assertEquals(page, started(AccessLookTXTActivity.class).getStringExtra("path"));
    }

    /**
     * The work host decides by link: a .pdf link opens FileDisplayActivity and a .png link opens
     * PhotoActivity. Its file input is answered through the chooser dialog.
     */
    @Test
    public void workPageOpensDocumentsAndPicturesAndAnswersItsFileInput() throws Exception {
        WorkWebViewActivity work = host(WorkWebViewActivity.class);
        WebView view = work.findViewById(R.id.webview);
        // The WebViewClient is called directly, as the WebView would call it for a link. Its
        // return value is not checked, only the activity it starts.
        webView(work).getWebViewClient().shouldOverrideUrlLoading(view, host + "/uf/report.pdf");
        assertEquals(FileDisplayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        webView(work).getWebViewClient().shouldOverrideUrlLoading(view, host + "/uf/d.png");
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The picture URL itself is handed to the photo viewer as "path", with no download first.
        assertEquals(host + "/uf/d.png", photo.getStringExtra("path"));

        // <input type=file>: the WebView asks onShowFileChooser; the chooser's "文件" answers with the picked document
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The chooser runs with external storage reported as mounted, set before it opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // chosen::set acts as the ValueCallback and the params are null. A true return means the
        // client keeps the callback and will answer it later.
        assertTrue(webView(work).getWebChromeClient().onShowFileChooser(view, chosen::set, null));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking item index 2 starts an ACTION_CHOOSER intent for a result. The file URI fed
        // back must reach the callback as a one-element array.
        shadowOf(chooser).clickOnItem(2);
        Intent pick = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Uri document = Uri.fromFile(file("form.pdf", "%PDF"));
        shadowOf(work).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, chosen.get());
    }

    /**
     * Covers current position, geocoding, the map picker in both outcomes, and the place picker in
     * three different hosts.
     */
    @Test
    public void locationCallsAnswerThePageAndThePickedPlaceReachesEveryHost() throws Exception {
        // Location permissions are granted before the host is built, so the bridge can use them on
        // its first call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity web = host(WebViewActivity.class);
        KndFunc knd = bridge(web, "kndfunc");
        knd.getQDLocationInfo("{\"sCallback\":\"here\"}");
        JsonObject here = answer(web, "here");
        assertEquals("true", here.get("status").getAsString());
        // A delta of 1e-6 absorbs rounding when the coordinate goes through JSON text.
        assertEquals(39.996794, here.get("latitude").getAsDouble(), 1e-6);
        assertEquals("北京市", here.get("city").getAsString());

        knd.getCurrentCoordinate("{\"address\":\"望京SOHO\",\"sCallback\":\"coord\"}");
        JsonObject coord = answer(web, "coord");
        assertEquals(116.480774, coord.get("longitude").getAsDouble(), 1e-6);
        assertEquals("朝阳区", coord.get("district").getAsString());
        // An address that cannot be resolved still answers sCallback, with status "error". This
        // call gives no fCallback at all.
        knd.getCurrentCoordinate("{\"address\":\"nowhere at all\",\"sCallback\":\"coord\"}");
        assertEquals("error", answer(web, "coord").get("status").getAsString());

        // the map picker: a point confirmed reaches sCallback, leaving without one fCallback
        knd.getGDLoactionMap("{\"sCallback\":\"picked\",\"fCallback\":\"notPicked\"}");
        // The picker is built from the intent the bridge started, so it gets the bridge's extras.
        ActivityController<GaodeMapPickerActivity> map = Robolectric.buildActivity(GaodeMapPickerActivity.class,
                started(GaodeMapPickerActivity.class)).setup();
        View mapView = map.get().findViewById(icrm.enn.cn.gaodemaplibrary.R.id.knd_map_gaode);
        // Each poll taps as_cancel_btn and, while the activity is still open, drags from the map's
        // middle. Polling repeats until the activity is finishing, which the test expects only
        // once a point has been found.
        Backend.await("a point", () -> {
            map.get().findViewById(icrm.enn.cn.gaodemaplibrary.R.id.as_cancel_btn).performClick();
            // the marker sits on the fix, in the map's middle: dragged a little, its point is looked up
            if (!map.get().isFinishing()) {
                drag(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
            }
            return map.get().isFinishing();
        });
        // The picker's lifecycle is run to the end before its answer is awaited.
        map.pause().stop().destroy();
        assertEquals("北京市", answer(web, "picked").get("city").getAsString());
        knd.getGDLoactionMap("{\"sCallback\":\"picked\",\"fCallback\":\"notPicked\"}");
        // This picker is torn down at once with no tap and no drag, so it ends without a point.
        // The page gets fCallback with status "cancle".
        Robolectric.buildActivity(GaodeMapPickerActivity.class, started(GaodeMapPickerActivity.class)).setup().pause().stop().destroy();
        assertEquals("cancle", answer(web, "notPicked").get("status").getAsString());

        // selectedLocation: the place picker's answer goes to ft.enn.nsAddress in each host that registers kndfunc
        String place = pickPlace(web, knd);
        assertEquals("望京SOHO", JsonParser.parseString(place).getAsJsonObject().get("location").getAsString());
        WorkWebViewActivity work = host(WorkWebViewActivity.class);
        assertEquals(place, pickPlace(work, bridge(work, "kndfunc")));
        // TabActivity needs a signed-in session. The wait treats -1, the default, as roles not yet
        // loaded, and settle gives the tabs 200 ms before their bridge is read.
        Intent home = Ui.signedIn("zhangwei", "Demo@2024");
        Backend.await("the roles", () -> PreferenceUtils.getInstance().getInt(ConstantConfig.ROLE_NAVIGATION, -1) != -1);
        Activity tabs = Robolectric.buildActivity(TabActivity.class, home).setup().get();
        Backend.settle(Duration.ofMillis(200));
        assertEquals(place, pickPlace(tabs, bridge(tabs, "kndfunc")));
    }

    /**
     * Checks people chosen in the app's picker, a contact picked from the phone, and contacts
     * written to the phone.
     */
    @Test
    public void peoplePickedAndPhoneContactsReachThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // The people picker runs with a signed-in session.
        Ui.signedIn("zhangwei", "Demo@2024");
        WebViewActivity web = host(WebViewActivity.class);
        KndFunc knd = bridge(web, "kndfunc");

        // selUsers: the people picker opens with the page's people chosen; its confirmation goes to sCallback
        knd.selUsers("{\"type\":\"multi\",\"initUsers\":[{\"id\":\"p7\",\"loginName\":\"lina\",\"name\":\"李娜\","
                + "\"email\":\"lina@example.com\",\"imageAddress\":\"\"}],\"sCallback\":\"chosen\"}");
        Activity picker = Robolectric.buildActivity(AddPeopleFragActivity.class, started(AddPeopleFragActivity.class)).setup().get();
        Ui.tap(picker, R.id.add_people_confirm);
        JsonObject chosen = JsonParser.parseString(payload(await(web, "chosen"))).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("李娜", chosen.get("name").getAsString());
        assertEquals("lina@example.com", chosen.get("eamil").getAsString());
        assertEquals("lina", chosen.get("loginName").getAsString());

        // chooseContact: the system's contact picker, the picked contact's name and number
        knd.chooseContact("{\"sCallback\":\"contact\"}");
        // The short settle lets the bridge start the system picker before the started-for-result
        // intent is read.
        Backend.settle(Duration.ofMillis(100));
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The contact URI ends in id 3 and the cursor's _ID is "3" with HAS_PHONE_NUMBER "1", so
        // the bridge goes on to query the phone table. That number has spaces around it, and the
        // answer is expected trimmed: " 13800000003 " becomes "13800000003".
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "3");
        shadowOf(app.getContentResolver()).setCursor(contact, cursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID}, "王五", "1", "3"));
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, " 13800000003 "));
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        JsonObject picked = answer(web, "contact");
        assertEquals("王五", picked.get("name").getAsString());
        assertEquals("13800000003", picked.get("phone").getAsString());

        // addContact: each of the page's contacts is written to the phone's contacts
        knd.addContact("{\"data\":[{\"name\":\"赵六\",\"phone\":\"13900000006\"}]}");
        Backend.settle(Duration.ofMillis(100));
        List<ContentValues> written = new ArrayList<>();
        // Only inserts into Data.CONTENT_URI are kept, and their bulk values are flattened into
        // one list. The name and the number may sit in different rows, so each is searched with
        // anyMatch across all rows.
        shadowOf(app.getContentResolver()).getInsertStatements().stream().filter(i -> i.getUri().equals(ContactsContract.Data.CONTENT_URI))
                .forEach(i -> written.addAll(java.util.Arrays.asList(i.getBulkContentValues())));
        assertTrue(written.toString(), written.stream().anyMatch(v -> "赵六".equals(v.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))));
        assertTrue(written.toString(), written.stream().anyMatch(v -> "13900000006".equals(v.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER))));
    }

    /**
     * Exercises the remaining bridge objects: SQL on the app database, date picking, dictation,
     * file picking in another host, all through their real dialogs or activities.
     */
    @Test
    public void theOtherObjectsAnswerThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity web = host(WebViewActivity.class);

        // sqLitefunc on the app's database: no params, values bound as they are, rows back as JSON
        SQLiteFunc sql = bridge(web, "sqLitefunc");
        sql.execute("{\"sql\":\"create table if not exists page_notes(id text, body text)\",\"sCallback\":\"done\",\"fCallback\":\"failed\"}");
        // execute answers with the literal 'true' in quotes, and the whole call string is
        // compared.
        assertEquals("javascript:done('true')", await(web, "done"));
        // The i-th statement is bound with the i-th params array, so the comma inside a value
        // stays part of that value.
        sql.executeSqls("{\"sql\":[\"insert into page_notes values(?,?)\",\"insert into page_notes values(?,?)\"],"
                + "\"params\":[[\"n1\",\"first note\"],[\"n2\",\"second, with a comma\"]],\"sCallback\":\"done\",\"fCallback\":\"failed\"}");
        assertEquals("javascript:done('true')", await(web, "done"));
        // Text params "[a]" bind one value, "a". Both "n1" and "n2" sort after "a", so both rows
        // come back ordered by id.
        sql.executeQuery("{\"sql\":\"select id, body from page_notes where id > ? order by id\",\"params\":\"[a]\",\"sCallback\":\"rows\"}");
        assertEquals("[{\"id\":\"n1\",\"body\":\"first note\"},{\"id\":\"n2\",\"body\":\"second, with a comma\"}]", payload(await(web, "rows")));
        // an array's values are bound as they are; the text form keeps brackets inside a value
        sql.executeQuery("{\"sql\":\"select id from page_notes where body = ?\",\"params\":[\"second, with a comma\"],\"sCallback\":\"rows\"}");
        assertEquals("[{\"id\":\"n2\"}]", payload(await(web, "rows")));
        // Only the outer brackets are stripped from the text form: "[a[1]]" binds "a[1]".
        sql.executeQuery("{\"sql\":\"select ? as v\",\"params\":\"[a[1]]\",\"sCallback\":\"rows\"}");
        assertEquals("[{\"v\":\"a[1]\"}]", payload(await(web, "rows")));
        // a statement the database refuses answers fCallback
        sql.execute("{\"sql\":\"insert into nowhere values(1)\",\"sCallback\":\"done\",\"fCallback\":\"failed\"}");
        // The database's own error message is passed to fCallback, so the page can see why the
        // statement failed.
        assertTrue(await(web, "failed").contains("no such table"));

        // calendarfunc: the picker's date, with the page's tag
        CalendarFunc calendar = bridge(web, "calendarfunc");
        // initDTime sets the picker's starting date. Pressing ok without a change returns that
        // date in the given format, with tagID echoed back.
        calendar.setKndTime("{\"tagID\":\"due\",\"format\":\"yyyy-MM-dd\",\"initDTime\":\"2026-05-04\",\"sCallback\":\"timeSet\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.view_calendar_ok).performClick();
        JsonObject time = answer(web, "timeSet");
        assertEquals("2026-05-04", time.get("result").getAsString());
        assertEquals("due", time.get("tagID").getAsString());

        // cloundvolfunc: each dictation is a sentence of its own; the one tapped goes to the page
        Cloundvolfunc voice = bridge(web, "cloundvolfunc");
        voice.cloundVol("{\"sCallback\":\"heard\"}");
        Activity dictation = Robolectric.buildActivity(AccessCloundVolActivity.class, started(AccessCloundVolActivity.class)).setup().get();
        ListView sentences = dictation.findViewById(R.id.cloundvol_listview);
        try {
            // The dictation text is taken from a system property while the test runs, and finally
            // clears it so no later test hears it. The first dictation holds three sentences yet
            // must make one list item.
            System.setProperty("iflytek.speech.text", "明天上午九点。拜访客户。带上合同。");
            Ui.tap(dictation, R.id.record);
            Backend.await("the first dictation", () -> sentences.getAdapter().getCount() == 1);
            System.setProperty("iflytek.speech.text", "好的。");
            Ui.tap(dictation, R.id.record);
            Backend.await("the second dictation", () -> sentences.getAdapter().getCount() == 2);
        } finally {
            System.clearProperty("iflytek.speech.text");
        }
        assertEquals("明天上午九点。拜访客户。带上合同。", sentences.getAdapter().getItem(0));
        // Position 1 is the second dictation, "好的。", which is what reaches the page.
        sentences.performItemClick(null, 1, 1);
        assertEquals("好的。", answer(web, "heard").get("result").getAsString());

        // capturefunc's file library in a host other than WebViewActivity
        WorkWebViewActivity work = host(WorkWebViewActivity.class);
        CaptureFunc capture = bridge(work, "capturefunc");
        File plan = file("plan.docx", "a plan");
        capture.fromFileLibrary("{\"sCallback\":\"fileChosen\",\"fCallback\":\"fileFailed\"}");
        Intent get = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The picked URI is a plain file URI. The answer reports its name as imgName and its size
        // as the file's length.
        shadowOf(work).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        JsonObject chosen = answer(work, "fileChosen");
        assertEquals("plan.docx", chosen.get("imgName").getAsString());
        assertEquals(plan.length(), chosen.get("size").getAsLong());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void businessCardIsReadFromTheQrCodeOnItsPicture() throws Exception {
        // Writes this test's backend URL under VCARD_HOST_KEY in the preferences named after the
        // package, before the host is built.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString(VCardUtils.VCARD_HOST_KEY, host).commit();
        Activity web = host(WebViewActivity.class);
        KndFunc knd = bridge(web, "kndfunc");
        // Both pictures go into the one external Pictures folder, which pickPicture expects to be
        // the first folder listed.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        File withCode = businessCard(pictures);
        File plain = new File(pictures, "plain.png");
        // A new TYPE_INT_RGB image is all zero, so this picture is plain black with no code to
        // find.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", plain);

        knd.bcardScan("{\"bcardType\":\"album\",\"sCallback\":\"card\",\"fCallback\":\"noCard\"}");
        pickPicture(withCode);
        JsonObject read = answer(web, "card");
        assertEquals("李娜", read.get("name").getAsString());
        assertEquals("示例能源", read.get("company").getAsString());
        assertEquals("13800000002", read.get("phone").getAsString());
        knd.bcardScan("{\"bcardType\":\"album\",\"sCallback\":\"card\",\"fCallback\":\"noCard\"}");
        pickPicture(plain);
        assertTrue(await(web, "noCard").contains("422"));
    }

    /**
     * Plays each device service by building the started activity and feeding it a result, and
     * checks what each bridge sends back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraScannerVideoAndRecorderAnswerThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity web = host(WebViewActivity.class);

        // capturefunc.goPhoto: the camera's picture, compressed, with its data for backType 1
        CaptureFunc capture = bridge(web, "capturefunc");
        // backType "1" asks for the picture's data along with its path, so imgData must not be
        // empty.
        capture.goPhoto("{\"backType\":\"1\",\"sCallback\":\"photo\",\"fCallback\":\"photoFailed\"}");
        Intent taking = started(AccessPictureActivity.class);
        Activity camera = Robolectric.buildActivity(AccessPictureActivity.class, taking).setup().get();
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera intent's result data is null, so the bridge must find the picture through
        // this "path" extra. The test writes a 640x480 JPEG there to play the camera.
        File picture = new File(taking.getStringExtra("path"));
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
        JsonObject photo = answer(web, "photo");
        assertTrue(new File(photo.get("imgPath").getAsString()).length() > 0);
        assertTrue(photo.get("imgData").getAsString().length() > 0);

        // qcodefunc.openQcode: the scanner's code
        QcodeFunc qcode = bridge(web, "qcodefunc");
        // type 1 opens the scanner for a result. Its "result" extra is passed to the page
        // unchanged.
        qcode.openQcode("{\"type\":1,\"sCallback\":\"scanned\",\"fCallback\":\"notScanned\"}");
        Activity scanning = Robolectric.buildActivity(AccessPictureActivity.class, started(AccessPictureActivity.class)).setup().get();
        Intent scan = shadowOf(scanning).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(scanning).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ORDER-2026-0042"));
        assertEquals("ORDER-2026-0042", answer(web, "scanned").get("result").getAsString());

        // videofunc.goPhotograph: the recorded video's file
        VideoFunc video = bridge(web, "videofunc");
        File clip = file("clip.mp4", "a video");
        video.goPhotograph("{\"backType\":\"1\",\"maxTime\":5,\"sCallback\":\"filmed\",\"fCallback\":\"notFilmed\"}");
        Activity filming = Robolectric.buildActivity(AccessPictureActivity.class, started(AccessPictureActivity.class)).setup().get();
        Intent film = shadowOf(filming).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, film.getAction());
        Uri filmed = Uri.parse("content://camera.example/video/7");
        // The video URI is resolved through a one-row cursor whose DATA column holds the clip's
        // path. The answer's videoPath and videoSize come from that file.
        shadowOf(app.getContentResolver()).setCursor(filmed, cursor(new String[]{MediaStore.Video.VideoColumns.DATA}, clip.getAbsolutePath()));
        shadowOf(filming).receiveResult(film, Activity.RESULT_OK, new Intent().setData(filmed));
        JsonObject recorded = answer(web, "filmed");
        assertEquals(clip.getAbsolutePath(), recorded.get("videoPath").getAsString());
        assertEquals(clip.length(), recorded.get("videoSize").getAsLong());

        // recordingfunc.goRecord: the record dialog, started, stopped and saved
        RecordingFunc recording = bridge(web, "recordingfunc");
        recording.goRecord("{\"sCallback\":\"recorded\",\"fCallback\":\"notRecorded\"}");
        // The settle lets the record dialog show. The first image_record click starts recording,
        // the second stops it, and btn_save saves; the name must end in ".amr".
        Backend.settle(Duration.ofMillis(100));
        Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.image_record).performClick();
        recorder.findViewById(R.id.image_record).performClick();
        recorder.findViewById(R.id.btn_save).performClick();
        assertTrue(answer(web, "recorded").get("recordName").getAsString().endsWith(".amr"));
    }

    /** The album (AccessChooseImaActivity): the picture's folder tapped, the picture chosen in its grid. */
    /** Li Na's business card with its vCard in a QR code, as card.png in the folder. */
    public static File businessCard(File pictures) throws Exception {
        // The UTF-8 bytes are reread as ISO-8859-1, one char per byte. Since QRCodeWriter encodes
        // ISO-8859-1 by default, the code carries the UTF-8 bytes unchanged, and a reader decoding
        // them as UTF-8 gets the Chinese text back.
        BitMatrix qr = new QRCodeWriter().encode(new String(("BEGIN:VCARD\nVERSION:3.0\nFN:李娜\nORG:示例能源\nTITLE:市场总监\n"
                + "TEL;TYPE=CELL:13800000002\nEMAIL:lina@example.com\nEND:VCARD").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1),
                BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage card = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        // The left 200 columns stay white. Columns 200 to 599 show matrix columns 0 to 399, and
        // the && stops qr.get from being called with a negative x.
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 400; y++) {
                card.setRGB(x, y, x >= 200 && qr.get(x - 200, y) ? 0 : 0xFFFFFF);
            }
        }
        File withCode = new File(pictures, "card.png");
        ImageIO.write(card, "png", withCode);
        return withCode;
    }

    /**
     * Builds the album from the intent the bridge started and taps folder 0. The grid it opens
     * must name the picture's folder. The grid's result gives one absolute path with states false.
     */
    private void pickPicture(File picture) throws InterruptedException {
        Activity album = Robolectric.buildActivity(AccessChooseImaActivity.class, started(AccessChooseImaActivity.class)).setup().get();
        ListView folders = album.findViewById(R.id.as_buckt_list);
        folders.performItemClick(null, 0, 0);
        Intent grid = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(picture.getParent(), grid.getStringExtra("path"));
        shadowOf(album).receiveResult(grid, Activity.RESULT_OK, new Intent()
                .putExtra("result", new ArrayList<>(List.of(picture.getAbsolutePath()))).putExtra("states", false));
    }

    /**
     * A one-row cursor whose values follow the column order given.
     */
    private static RoboCursor cursor(String[] columns, Object... row) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(java.util.Arrays.asList(columns));
        cursor.setResults(new Object[][]{row});
        return cursor;
    }

    /** selectedLocation through the real place picker, its first place confirmed; the location the page gets. */
    private String pickPlace(Activity host, KndFunc knd) throws InterruptedException {
        // selectedLocation takes no arguments. The answer travels back through the host's activity
        // result and appears as its last loaded URL.
        knd.selectedLocation();
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SelectMapLocaActivity.class, open).setup().get();
        View map = picker.findViewById(com.selvono.xinao.icrm.R.id.iv_map);
        // Each poll taps tv_yes and then drags from a quarter of the way in. Polling repeats until
        // the picker is finishing.
        Backend.await("the places", () -> {
            picker.findViewById(com.selvono.xinao.icrm.R.id.tv_yes).performClick();
            drag(map, map.getWidth() / 4f, map.getHeight() / 4f);
            return picker.isFinishing();
        });
        // Activities built separately under Robolectric do not pass results to each other, so the
        // picker's code and intent are handed to the host by hand.
        shadowOf(host).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String call = webView(host).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:ft.enn.nsAddress(\""));
        // Strips the function prefix and the final ')', leaving a quoted JSON string literal. Gson
        // parses it as a string, which also unescapes it.
        return JsonParser.parseString(call.substring("javascript:ft.enn.nsAddress(".length(), call.length() - 1)).getAsString();
    }

    /** A finger put down on the view at x, y and moved a little. */
    private static void drag(View view, float x, float y) {
        // Three events 50 ms apart, each 15 px further in x and y, so the finger goes from (x, y)
        // to (x + 30, y + 30).
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], x + i * 15, y + i * 15, 0));
        }
    }

    /** The next activity the app starts, of this type. */
    private Intent started(Class<? extends Activity> type) throws InterruptedException {
        // getNextStartedActivity removes each intent it returns, so starts of other types met
        // while polling are dropped. The wait ends at the first start of the wanted type.
        AtomicReference<Intent> next = new AtomicReference<>();
        Backend.await(type.getSimpleName(), () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                next.set(i);
            }
            return next.get() != null;
        });
        return next.get();
    }

    // ---- the page's side ----

    private <T extends Activity> T host(Class<T> type) {
        // Every host gets the same htmlPath and pageName extras, and setup takes it through create
        // to resume before it is returned.
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra("htmlPath", host + "/h5/policy/index.html")
                .putExtra("pageName", "page")).setup().get();
    }

    private static ShadowWebView webView(Activity host) {
        // The shadow records both the URLs loaded and the interfaces registered, and every read of
        // a bridge or reply goes through it.
        return shadowOf((WebView) host.findViewById(R.id.webview));
    }

    @SuppressWarnings("unchecked")
    private static <T> T bridge(Activity host, String name) {
        // The cast is unchecked, so a wrong type only fails at the caller's assignment. A missing
        // object fails here with its name.
        T object = (T) webView(host).getJavascriptInterface(name);
        assertNotNull(name, object);
        return object;
    }

    private static void load(Activity host, String url) {
        ((WebView) host.findViewById(R.id.webview)).loadUrl(url);
    }

    /** The next javascript: call of the page's function, once the host loads it. */
    private static String await(Activity host, String function) throws InterruptedException {
        // The match needs "(" after the name, so waiting for "up" cannot accept a call to
        // "upFailed".
        AtomicReference<String> url = new AtomicReference<>();
        Backend.await("javascript:" + function, () -> {
            url.set(webView(host).getLastLoadedUrl());
            return url.get() != null && url.get().startsWith("javascript:" + function + "(");
        });
        // Loading about:blank replaces the last URL, so the next await cannot match this same call
        // again.
        load(host, "about:blank");
        return url.get();
    }

    /** The argument of a call javascript:f('...'), unescaped as the page's script reads it. */
    private static String payload(String call) {
        // Takes the text between the first '(' and the last ')', drops its outer quote characters,
        // and unescapes \" and \'. For example, javascript:done('true') gives true, and an empty
        // argument gives "".
        String arg = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        return arg.isEmpty() ? "" : arg.substring(1, arg.length() - 1).replace("\\\"", "\"").replace("\\'", "'");
    }

    private static JsonObject answer(Activity host, String function) throws InterruptedException {
        // Reads the next reply to this function and requires its payload to be a JSON object.
        return JsonParser.parseString(payload(await(host, function))).getAsJsonObject();
    }

    private File file(String name, String text) throws Exception {
        // Writes into the app's files directory as UTF-8, replacing any file of the same name.
        File f = new File(app.getFilesDir(), name);
        Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
        return f;
    }
}
