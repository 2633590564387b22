/*
 * Drives the contacts screens in Robolectric as a signed-in user against a backend that each test
 * starts, sometimes with its seed data edited first. Each test signs in through the login screen,
 * builds every next screen from the intent the previous one started, and then checks rows, texts,
 * intents, broadcasts and saved table rows. The list helpers read names straight from the
 * adapters, so a row is found by its person's name or its department name. Every wait goes through
 * Backend.await with a named condition. The @After method stops the server, and the @Before method
 * resets the picker's static flag.
 */
package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.evterio.access.AccessInstance;
import com.evterio.access.activity.AccessPictureActivity;
import com.evterio.network.data.ImageCache;
import com.google.gson.JsonObject;
import com.hjq.permissions.Permission;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.adapter.CompanySectionAdapter;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.db.ContactDao;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.js.KndFunc;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.widget.SideBar;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/** Contacts, the department tree, the person card and the people picker, signed in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The Robolectric application for this test; ContactDao, broadcasts and string lookups all go
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void newProcess() {
        // the picker's static flag as a new process of the app has it
        AddPeopleFragActivity.isSelectPeople = false;
    }

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void contactsTabListsThePeopleSortedAndSavedIndexesSearchesAndOpensRows() throws Exception {
        // after the data's people: 23 without a name (filed under #) among three more, an order that makes the sort
        // see both sides of two # names
        String more = "G#########B##########B####";
        // These names fill the non-# slots of more in order: G takes Grace, the first B takes Bob
        // and the second B takes Ben Wu. Each of the 26 entries gets the id 20000 plus its index
        // and the login name u plus its index.
        String[] names = {"Grace", "Bob", "Ben Wu"};
        server = Backend.start(data -> {
            int named = 0;
            for (int i = 0; i < more.length(); i++) {
                JsonObject p = new JsonObject();
                p.addProperty("id", String.valueOf(20000 + i));
                p.addProperty("loginName", "u" + i);
                p.addProperty("userName", more.charAt(i) == '#' ? "" : names[named++]);
                data.getAsJsonArray("people").add(p);
            }
        });
        signedIn("zhangwei", "Demo@2024");
        // Home is built after sign-in; the contacts tab comes in through a tap, so its list is
        // looked up with shown.
        Activity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        tap(home, R.id.main_contact_bt);
        assertEquals(app.getString(R.string.main_contacts), text(home, R.id.include_main_title_name));
        ListView list = shown(home, R.id.communicate_listview);
        List<String> all = new ArrayList<>(List.of("公司部门"));
        all.addAll(java.util.Collections.nCopies(23, ""));
        // The expected order is the department row, then the 23 unnamed people, then the named
        // ones by initial, so 陈静 comes before Grace. Bob stays ahead of Ben Wu, the order in which
        // they were added.
        all.addAll(List.of("Bob", "Ben Wu", "陈静", "Grace", "李娜", "刘洋", "孙丽", "王强", "赵磊", "周杰"));
        awaitRows(list, all.toArray(new String[0]));
        // 33 is every person row: the 23 unnamed plus the 10 named, which is the 34 rows less the
        // department row.
        Backend.await("the saved contacts", () -> new ContactDao(app).getContacts().size() == 33);

        // the letter index
        SideBar index = home.findViewById(R.id.communicate_sideBar);
        // A touch at 2.5 of 27 equal bands of the index's height lands in the middle of its third
        // band. The test expects this to move the list to position 24, which is Bob: the first row
        // after the department row and the 23 unnamed rows.
        float b = (2.5f / 27) * index.getHeight();
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, b, 0));
        // Gives the jump time to take effect before the first visible position is read.
        Backend.settle(java.time.Duration.ofMillis(100));
        assertEquals(24, list.getFirstVisiblePosition());

        // Filtering by a full name leaves one row, and the search button applies the filter.
        type(home, R.id.filter_edit, "Ben Wu");
        tap(home, R.id.communicate_tv_search);
        awaitRows(list, "Ben Wu");
        // Clearing the text restores the full list without another search tap, and the check right
        // after it does not wait.
        type(home, R.id.filter_edit, "");
        assertEquals(all, rows(list));

        // The department row opens the tree screen and passes the root's name as depName.
        tapRow(list, "公司部门");
        Intent tree = next(home);
        assertEquals(CompanySectionActivity.class.getName(), tree.getComponent().getClassName());
        assertEquals("公司部门", tree.getStringExtra("depName"));
        tapRow(list, "李娜");
        // The intent for 李娜 from the list is built into a real card screen, so its buttons can be
        // tapped.
        Activity card = Robolectric.buildActivity(EmpInfoActivity.class, next(home)).setup().get();
        tap(card, R.id.emp_tv_phone_sms);
        // From the list, the card has 李娜's numbers at once: SMS goes to her mobile, the call
        // button opens the dialer, and the office button dials her desk number.
        assertEquals(Uri.parse("smsto:13800010002"), next(card).getData());
        tap(card, R.id.emp_tv_phone_call);
        assertEquals(Intent.ACTION_DIAL, next(card).getAction());
        tap(card, R.id.emp_tv_telphone_call);
        assertEquals(Uri.parse("tel:010-80010002"), next(card).getData());

        // the next time, from the saved table
        server.stop();
        // With the server stopped, a new home screen can only get these rows from the table saved
        // above, and they must come in the same order.
        Activity again = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        tap(again, R.id.main_contact_bt);
        awaitRows(shown(again, R.id.communicate_listview), all.toArray(new String[0]));
    }

    @Test
    public void departmentTreeDrillsDownGoesUpAndItsRootCloses() throws Exception {
        // Passing null keeps the backend's data as it is.
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        ActivityController<CompanySectionActivity> first = tree();
        Activity screen = first.get();
        ListView list = screen.findViewById(R.id.section_listview);
        // The tree starts with the root company as its only row, and the title comes from the
        // intent's depName.
        awaitRows(list, "示例能源集团");
        assertEquals("公司部门", text(screen, R.id.title_text_tv));
        // Each drill taps a row and waits for exactly its children: departments first, then
        // people, as 周杰 after 天津分公司 shows.
        drill(list, "示例能源集团", "华北大区", "华东大区");
        drill(list, "华北大区", "北京分公司", "天津分公司", "周杰");
        drill(list, "北京分公司", "销售一部", "市场部");
        drill(list, "销售一部", "刘洋");
        // The title follows the department that is now shown.
        assertEquals("销售一部", text(screen, R.id.title_text_tv));

        // Exit goes up one level, from 刘洋 back to the children of 北京分公司.
        tap(screen, R.id.actionbar_title_exit);
        awaitRows(list, "销售一部", "市场部");
        // The BACK_COMPANY broadcast also goes up one level, here to the children of 华北大区.
        app.sendBroadcast(new Intent(PubConstant.BACK_COMPANY));
        awaitRows(list, "北京分公司", "天津分公司", "周杰");
        // Two more exits reach the root, and the screen is still open there.
        tap(screen, R.id.actionbar_title_exit);
        tap(screen, R.id.actionbar_title_exit);
        awaitRows(list, "示例能源集团");
        assertFalse(screen.isFinishing());
        // An exit at the root closes the screen.
        tap(screen, R.id.actionbar_title_exit);
        assertTrue(screen.isFinishing());
        // The first controller is destroyed before the second screen is built, so only one tree
        // screen is live when the second screen's exit is checked.
        first.destroy();

        // the next tree screen goes up a level too, as the first did
        Activity again = tree().get();
        ListView next = again.findViewById(R.id.section_listview);
        awaitRows(next, "示例能源集团");
        drill(next, "示例能源集团", "华北大区", "华东大区");
        tap(again, R.id.actionbar_title_exit);
        awaitRows(next, "示例能源集团");
        assertFalse(again.isFinishing());
    }

    @Test
    public void personCardFetchesTheDetailSavesItAndOffersSmsDialMailAndContact() throws Exception {
        // The server's detail for zhoujie has the mobile 13900000008, which differs from the
        // 13800010008 saved in the table below. The card's values therefore show which source it
        // used.
        server = Backend.start(data -> Backend.person(data, "zhoujie").addProperty("phone", "13900000008"));
        signedIn("zhangwei", "Demo@2024");
        // the contact table as the list saved it earlier
        ContactDao contacts = new ContactDao(app);
        People saved = new People("10008", "周杰", "zhoujie@example.com");
        saved.setLoginName("zhoujie");
        saved.setUserId("E10008");
        saved.setPhone("13800010008");
        saved.setCatalog("Z");
        // The card updates this saved row once the detail arrives.
        contacts.addContacts(List.of(saved));

        Activity tree = tree().get();
        ListView list = tree.findViewById(R.id.section_listview);
        awaitRows(list, "示例能源集团");
        drill(list, "示例能源集团", "华北大区", "华东大区");
        drill(list, "华北大区", "北京分公司", "天津分公司", "周杰");
        tapRow(list, "周杰");
        // A person row in the tree opens the card rather than a deeper level.
        Intent toCard = next(tree);
        assertEquals(EmpInfoActivity.class.getName(), toCard.getComponent().getClassName());
        Activity card = Robolectric.buildActivity(EmpInfoActivity.class, toCard).setup().get();
        // The wait ends once the card shows the mobile from the server, not the saved one.
        Backend.await("the detail", () -> "13900000008".equals(text(card, R.id.emp_tv_phone)));
        // Name, office phone, mail, post, department and company all come from the fetched detail.
        assertEquals(Arrays.asList("周杰", "010-80010008", "zhoujie@example.com", "大区总监", "华北大区", "示例能源集团"),
                Arrays.asList(text(card, R.id.emp_tv_name), text(card, R.id.emp_tv_telphone), text(card, R.id.emp_tv_mail),
                        text(card, R.id.emp_tv_post), text(card, R.id.emp_tv_dept0), text(card, R.id.emp_tv_company)));
        // The fetched mobile and department are written back to the saved row, replacing
        // 13800010008.
        assertEquals("13900000008", contacts.getContacts().get(0).getPhone());
        assertEquals("华北大区", contacts.getContacts().get(0).getOrgName());

        // the tree hands over no numbers: the actions take the detail's
        tap(card, R.id.emp_tv_phone_sms);
        assertEquals(Uri.parse("smsto:13900000008"), next(card).getData());
        tap(card, R.id.emp_tv_phone_call);
        // Here the call button starts a tel: intent on the fetched mobile.
        assertEquals(Uri.parse("tel:13900000008"), next(card).getData());
        tap(card, R.id.emp_tv_telphone_call);
        assertEquals(Uri.parse("tel:010-80010008"), next(card).getData());
        tap(card, R.id.emp_tv_mail_send);
        // The mail button starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent mail = next(card).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNotNull(mail.getType());
        assertArrayEquals(new String[]{"zhoujie@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(card, R.id.add_empinfo);
        Intent insert = next(card);
        // The add-contact intent carries the mobile as the main phone and the office number as the
        // secondary phone.
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("周杰", insert.getStringExtra(Contacts.Intents.Insert.NAME));
        assertEquals("zhoujie@example.com", insert.getStringExtra(Contacts.Intents.Insert.EMAIL));
        assertEquals("13900000008", insert.getStringExtra(Contacts.Intents.Insert.PHONE));
        assertEquals("010-80010008", insert.getStringExtra(Contacts.Intents.Insert.SECONDARY_PHONE));
    }

    @Test
    public void ownCardRefusesAWrongMobileThenSavesTheEditAndTheCroppedPhoto() throws Exception {
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        // Clears AccessInstance's static instance field by reflection, so the camera screen below
        // starts without a held instance.
        Field access = AccessInstance.class.getDeclaredField("instance");
        access.setAccessible(true);
        access.set(null, null);
        // Makes Environment report mounted external storage for the photo steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // A plain click on the home header, with no clock advance, opens the user's own card with
        // isMe set.
        home.findViewById(R.id.desktop_top_layout).performClick();
        Intent own = next(home);
        assertTrue(own.getBooleanExtra("isMe", false));
        Activity card = Robolectric.buildActivity(EmpInfoActivity.class, own).setup().get();
        // The own card is ready once the cache holds the detail for id 10001, the id the avatar
        // path below also carries.
        Backend.await("the detail", () -> DataCache.getInstance().get("10001") != null);
        // The own card hides the SMS button.
        assertEquals(View.GONE, card.findViewById(R.id.emp_tv_phone_sms).getVisibility());

        // The first tap on OK switches the card into editing, where the edit fields take text.
        tap(card, R.id.emp_info_ok);
        type(card, R.id.emp_ev_phone, "1380001");
        // A 7-digit mobile is refused with a toast, and the edit field stays shown.
        tap(card, R.id.emp_info_ok);
        assertEquals("请输入正确的手机号!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, card.findViewById(R.id.emp_ev_phone).getVisibility());
        type(card, R.id.emp_ev_phone, "13912345678");
        type(card, R.id.emp_ev_telphone, "0755-86668888");
        type(card, R.id.emp_ev_mail, "zw@example.org");

        // a photo from the camera, cropped
        tap(card, R.id.emp_edit_icon_layout);
        // The first item of the photo dialog opens the camera screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent toCamera = next(card);
        Activity camera = Robolectric.buildActivity(AccessPictureActivity.class, toCamera).setup().get();
        // The camera screen asks for an image capture and waits for a result.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the shot as a 300 px red PNG at the path the card passed. Returning OK then makes
        // the card ask for a crop.
        picture(new File(toCamera.getStringExtra("path")), 300, Color.RED);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = next(card);
        // If the card's next recorded intent is a capture, the crop is the intent after it.
        crop = crop.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE) ? next(card) : crop;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result is a 150 px blue PNG written at the crop's output path.
        picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 150, Color.BLUE);
        shadowOf(card).receiveResult(crop, Activity.RESULT_OK, new Intent());

        // A second OK saves; the wait ends when the card leaves editing and shows the mobile text
        // again.
        tap(card, R.id.emp_info_ok);
        Backend.await("the save", () -> card.findViewById(R.id.emp_tv_phone).getVisibility() == View.VISIBLE);
        assertEquals("13912345678", text(card, R.id.emp_tv_phone));
        String avatar = ((UserInfo) DataCache.getInstance().get("user_info_object")).imageAddress;
        // The server gives the uploaded avatar a path that carries the user id.
        assertEquals("/uf/avatar/10001_1.jpg", avatar);
        Bitmap cached = ImageCache.getInstance().get(AppContext.getInstance().getAppHost() + avatar);
        // The centre of the 150 px crop, at 75,75, is blue, so the cache holds the cropped picture
        // and not the red shot.
        assertEquals(Color.BLUE, cached.getPixel(75, 75));

        // the server kept it: a card without the cached detail fetches the new values
        DataCache.getInstance().remove("10001");
        Activity reopened = Robolectric.buildActivity(EmpInfoActivity.class, own).setup().get();
        Backend.await("the kept detail", () -> "13912345678".equals(text(reopened, R.id.emp_tv_phone)));
        assertEquals("0755-86668888", text(reopened, R.id.emp_tv_telphone));
        assertEquals("zw@example.org", text(reopened, R.id.emp_tv_mail));
        assertEquals(avatar, ((People) DataCache.getInstance().get("10001")).getImageAddress());
    }

    @Test
    public void pickerFromAPageShowsItsPeopleChoosesFromListAndTreeAndConfirms() throws Exception {
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        shadowOf(app).grantPermissions(Permission.Group.CONTACTS);
        Activity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("htmlPath", "about:blank")).setup().get();
        // The page's kndfunc JavaScript interface is called directly, in place of a script on the
        // page.
        KndFunc kndfunc = (KndFunc) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("kndfunc");
        // initUsers makes 李娜 picked when the picker opens; an empty type gives a multiple choice,
        // while single is tried below.
        kndfunc.selUsers("{\"type\":\"\",\"sCallback\":\"picked\",\"initUsers\":[{\"id\":\"10002\",\"loginName\":\"lina\",\"name\":\"李娜\"}]}");
        Activity picker = Robolectric.buildActivity(AddPeopleFragActivity.class, next(page)).setup().get();
        ListView list = picker.findViewById(R.id.communicate_listview);
        // The picker lists the department row and the named people of the data.
        awaitRows(list, "公司部门", "陈静", "李娜", "刘洋", "孙丽", "王强", "赵磊", "周杰");
        assertEquals(List.of("李娜"), strip(picker));
        assertTrue(ticked(list, "李娜"));

        // A tap toggles a person: 刘洋 is added and 李娜 removed, which leaves only 刘洋 in the strip
        // and 李娜 unticked.
        tapRow(list, "刘洋");
        tapRow(list, "李娜");
        Backend.settle(java.time.Duration.ofMillis(100));
        assertEquals(List.of("刘洋"), strip(picker));
        assertFalse(ticked(list, "李娜"));

        // the department tree in the picker: a person is picked, Back goes up, at the root back to the list
        tapRow(list, "公司部门");
        // The department row brings in the tree inside the picker, and the title follows the level
        // shown.
        ListView tree = shown(picker, R.id.section_listview);
        awaitRows(tree, "示例能源集团");
        drill(tree, "示例能源集团", "华北大区", "华东大区");
        drill(tree, "华北大区", "北京分公司", "天津分公司", "周杰");
        assertEquals("华北大区", text(picker, R.id.title_text_tv));
        tapRow(tree, "周杰");
        Backend.settle(java.time.Duration.ofMillis(100));
        assertEquals(List.of("刘洋", "周杰"), strip(picker));
        // Back inside the tree goes up one level; at the root it returns to the contacts list and
        // its title.
        back(picker);
        awaitRows(tree, "华北大区", "华东大区");
        back(picker);
        awaitRows(tree, "示例能源集团");
        back(picker);
        Backend.settle(java.time.Duration.ofMillis(100));
        assertEquals(app.getString(R.string.main_contacts), text(picker, R.id.title_text_tv));
        assertTrue(list.isShown());

        tap(picker, R.id.add_people_confirm);
        // Confirm sends ADD_PEOPLE_OK with the picked people in picking order, then closes the
        // picker.
        Intent ok = broadcast(PubConstant.ADD_PEOPLE_OK);
        List<String> sent = new ArrayList<>();
        for (Object p : (List<?>) ok.getSerializableExtra("list")) {
            sent.add(((People) p).getUserName());
        }
        assertEquals(List.of("刘洋", "周杰"), sent);
        assertTrue(picker.isFinishing());

        // single choice, and the empty choice
        kndfunc.selUsers("{\"type\":\"single\",\"sCallback\":\"picked\"}");
        // This is a second request from the same page. Single mode keeps only the last tap, so 王强
        // replaces 陈静.
        Activity single = Robolectric.buildActivity(AddPeopleFragActivity.class, next(page)).setup().get();
        ListView singleList = single.findViewById(R.id.communicate_listview);
        awaitRows(singleList, "公司部门", "陈静", "李娜", "刘洋", "孙丽", "王强", "赵磊", "周杰");
        tap(single, R.id.add_people_confirm);
        assertEquals(app.getString(R.string.pealse_add_people_txt), ShadowToast.getTextOfLatestToast());
        tapRow(singleList, "陈静");
        tapRow(singleList, "王强");
        Backend.settle(java.time.Duration.ofMillis(100));
        assertEquals(List.of("王强"), strip(single));
    }

    /**
     * Opens a tree screen at the root, the way the contacts list does, through the full lifecycle.
     * The controller is returned so a test can destroy the screen.
     */
    private ActivityController<CompanySectionActivity> tree() {
        return Robolectric.buildActivity(CompanySectionActivity.class,
                new Intent(app, CompanySectionActivity.class).putExtra("depName", "公司部门")).setup();
    }

    /** A view of a fragment the screen adds, once it is there. */
    private static <T extends View> T shown(Activity activity, int id) throws InterruptedException {
        // The view is null until the screen has added it, and the wait covers that gap.
        Backend.await("the view " + id, () -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // With no adapter yet the result is an empty list, so awaitRows keeps waiting instead of
        // failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items are either People or CompanySectionAdapter items; any other type would fail
            // the cast.
            rows.add(item instanceof People ? ((People) item).getUserName() : ((CompanySectionAdapter.CompanyItem) item).name);
        }
        return rows;
    }

    private static void awaitRows(ListView list, String... rows) throws InterruptedException {
        // The match is exact, so order and count matter and not just presence.
        Backend.await("the rows " + Arrays.toString(rows), () -> rows(list).equals(Arrays.asList(rows)));
    }

    private static void tapRow(ListView list, String row) {
        int i = rows(list).indexOf(row);
        assertTrue(row, i >= 0);
        // Passes a freshly built row view from the adapter, so the tap also works for rows
        // scrolled out of sight; the id given is the position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static void drill(ListView list, String row, String... rows) throws InterruptedException {
        tapRow(list, row);
        awaitRows(list, rows);
    }

    private static boolean ticked(ListView list, String row) {
        int i = rows(list).indexOf(row);
        // Reads the tick from a newly built row view, which reflects the adapter's state for that
        // person.
        return ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.cover_people_item_checkbox)).isChecked();
    }

    private static List<String> strip(Activity picker) {
        GridView grid = picker.findViewById(R.id.add_people_gridview);
        List<String> names = new ArrayList<>();
        // Lists the picked people in their adapter's order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((People) grid.getAdapter().getItem(i)).getUserName());
        }
        return names;
    }

    private static void back(Activity activity) throws InterruptedException {
        // Calls onKeyDown directly so the activity's own back handling runs, then lets the screen
        // settle.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Backend.settle(java.time.Duration.ofMillis(50));
    }

    private Intent broadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The last broadcast of that action wins, so a repeated confirm returns the newest
            // one.
            found = action.equals(i.getAction()) ? i : found;
        }
        assertNotNull(action, found);
        return found;
    }

    private static void picture(File file, int size, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Creates any missing parent folders of the target path first.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
