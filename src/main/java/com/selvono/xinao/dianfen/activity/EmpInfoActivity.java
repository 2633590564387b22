/*
 * Shows one employee's record, which arrives as a People in the intent, and lets the user act on
 * it: send a text, dial, send mail or add the person to the device contacts, or, for the user's
 * own record, edit the phone, landline, mail and avatar. onCreate runs initview, which reads the
 * intent and shows the passed data, then loadData, which replaces the display with a cached or
 * fetched detail. mPeople is shared state: the action buttons and savePeople read it, and its id
 * keys both the cache and both requests. An avatar change passes through the option dialog,
 * checkPhotoZoom, the crop activity and onActivityResult, which fills imageBitmap for the next
 * save by editUserInfo.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.db.ContactDao;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.widget.CircleImageView;
import com.selvono.xinao.icrm.R;
import com.evterio.access.AccessInstance;
import com.evterio.access.util.BitmapUtil;
import com.evterio.access.util.FilePathUtils;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.AsyImageLoader;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能：员工信息界面显示
 */
public class EmpInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * False while the read-only text views show and true while the edit form shows. The
     * emp_info_ok button flips it on each tap, and editUserInfo and its failure callback set it
     * back so the form can be submitted again.
     */
    private boolean isEdit = false;
    /**
     * Request code of the crop activity; onActivityResult only handles results that carry it.
     */
    private static final int RESULT_REQUEST_CODE = 2;
    public NBSTraceUnit _nbs_trace;
    /**
     * Taken from the "Obj" extra and never replaced. Its id is the DataCache key and the id sent
     * in both requests.
     */
    private People mPeople;
    private Context ct;
    private ImageView ivAvatar;
    private TextView tvName, tvPhone, tvTelphone, tvMail, tvPost, tvOrg, tvCompany;
    private EditText etPhone, etTelephone, etEmai;
    /**
     * Set only from a crop result. When it is non-null, editUserInfo uploads it as the avatar and
     * caches it under the new address.
     */
    private Bitmap imageBitmap;
    /**
     * temp.png under the default file path, made by checkPhotoZoom. The crop writes its output
     * into it, and onActivityResult reads it when no bitmap comes back in the extras.
     */
    private File mTempFile;
    /**
     * Passed as the point argument to every AsyImageLoader call in initIcon.
     */
    private Point mPoint = new Point(160, 160);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracing start comes before super.onCreate and the end call comes last, so the whole
        // creation falls inside the trace.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        ct = EmpInfoActivity.this;
        setContentView(R.layout.activity_emp_info);
        // initview must run before loadData, because loadData reads mPeople's id and fills views
        // that initview looks up.
        initview();
        loadData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initview() {
        findViewById(R.id.actionbar_title_exit).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text_tv)).setText(getString(R.string.setting_func_title01));
        etPhone = (EditText) findViewById(R.id.emp_ev_phone);
        etTelephone = (EditText) findViewById(R.id.emp_ev_telphone);
        etEmai = (EditText) findViewById(R.id.emp_ev_mail);
        tvName = (TextView) findViewById(R.id.emp_tv_name);
        tvPhone = (TextView) findViewById(R.id.emp_tv_phone);
        tvTelphone = (TextView) findViewById(R.id.emp_tv_telphone);
        tvMail = (TextView) findViewById(R.id.emp_tv_mail);

        ivAvatar = (CircleImageView) findViewById(R.id.emp_info_icon);
        tvPost = (TextView) findViewById(R.id.emp_tv_post);
        tvOrg = (TextView) findViewById(R.id.emp_tv_dept0);
        tvCompany = (TextView) findViewById(R.id.emp_tv_company);
        tvPhone.setVisibility(View.VISIBLE);
        findViewById(R.id.update_pwd_bt).setVisibility(View.GONE);
        findViewById(R.id.add_empinfo).setVisibility(View.GONE);
        // With the "isMe" extra true, the password and edit buttons show and the text, call and
        // mail buttons hide. Otherwise only the add-contact button appears.
        if (getIntent().getBooleanExtra("isMe", false)) {
            findViewById(R.id.update_pwd_bt).setVisibility(View.VISIBLE);
            findViewById(R.id.update_pwd_bt).setOnClickListener(this);
            findViewById(R.id.emp_info_ok).setVisibility(View.VISIBLE);
            findViewById(R.id.emp_info_ok).setOnClickListener(this);
            findViewById(R.id.emp_tv_phone_sms).setVisibility(View.GONE);
            findViewById(R.id.emp_tv_phone_call).setVisibility(View.GONE);
            findViewById(R.id.emp_tv_telphone_call).setVisibility(View.GONE);
            findViewById(R.id.emp_tv_mail_send).setVisibility(View.GONE);
        } else {
            findViewById(R.id.add_empinfo).setVisibility(View.VISIBLE);
            findViewById(R.id.add_empinfo).setOnClickListener(this);
        }
        // These listeners are set in both branches, but on the user's own record the views are
        // hidden, so they cannot be tapped.
        findViewById(R.id.emp_edit_icon_layout).setOnClickListener(this);
        findViewById(R.id.emp_tv_phone_sms).setOnClickListener(this);
        findViewById(R.id.emp_tv_phone_call).setOnClickListener(this);
        findViewById(R.id.emp_tv_telphone_call).setOnClickListener(this);
        findViewById(R.id.emp_tv_mail_send).setOnClickListener(this);
        Intent intent = getIntent();
        mPeople = (People) intent.getExtras().getSerializable("Obj");
        // Shows the passed data at once. setInfo copies mPeople's fields onto itself here, so
        // nothing in mPeople changes until loadData brings newer data.
        setInfo(mPeople);
        // Passes true so the default people drawable shows until the network image arrives.
        initIcon(ivAvatar, mPeople, true);
    }

    /**
     * Fills every text view from the given People. It is called with mPeople from initview and
     * with a cached or fetched People from loadData.
     */
    private void setInfo(People people) {
        // The actions read the numbers and mail shown, so they follow the fetched detail.
        mPeople.setPhone(people.getPhone());
        mPeople.setTelephone(people.getTelephone());
        mPeople.setEmail(people.getEmail());
        tvName.setText(people.getUserName());
        tvPhone.setText(people.getPhone());
        tvTelphone.setText(people.getTelephone());
        tvMail.setText(people.getEmail());
        tvPost.setText(people.getPost());
        tvOrg.setText(people.getOrgName());
        tvCompany.setText(people.getParentOrgName());
    }

    /**
     * A cache hit by id fills the views and returns with no request. On a miss, the detail is
     * fetched, shown, cached and written to ContactDao. A missing "detail" object or a failed
     * request leaves the passed-in data on screen. mPeople itself is never replaced here; setInfo
     * copies the shown numbers and mail into it.
     */
    private void loadData() {
        // Entries are keyed by the person's id string. The callback below and editUserInfo write
        // under the same key.
        People people = (People) DataCache.getInstance().get(mPeople.getId());
        if (people != null) {
            setInfo(people);
            return;
        }
        PubURL pubURL = new PubURL();
        // The id is appended straight to the configured URL. For example, id 42 requests the URL
        // followed by "42".
        pubURL.setUrl(RequestConfig.EmpInfoActivity_loadData.url.getValue() + mPeople.getId());
        pubURL.setRequestType(RequestConfig.EmpInfoActivity_loadData.requestType.getValue());
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject dataJson) {
                // Fields missing from "detail" become empty strings through optString.
                JSONObject object = dataJson.optJSONObject("detail");
                if (object != null) {
                    People p = new People();
                    p.setId(object.optString("id"));
                    p.setLoginName(object.optString("loginName"));
                    p.setUserName(object.optString("userName"));
                    p.setEmail(object.optString("email"));
                    p.setImageAddress(object.optString("imageAddress"));
                    p.setAddress(object.optString("address"));
                    p.setSex(object.optString("sex"));
                    p.setPhone(object.optString("phone"));
                    p.setTelephone(object.optString("telephone"));
                    p.setSignature(object.optString("signature"));
                    p.setOrgName(object.optString("orgName"));
                    p.setPost(object.optString("post"));
                    p.setUserId(object.optString("userId"));
                    p.setParentOrgName(object.optString("parentOrgName"));
                    p.setUserSystem(object.optString("userSystem"));
                    p.setUserType(object.optString("userType"));
                    setInfo(p);
                    // Passes false, so the avatar is reloaded from the fetched address with no
                    // placeholder.
                    initIcon(ivAvatar, p, false);
                    // Stored under the requested id, so the next open of this person takes the
                    // cache branch and makes no request.
                    DataCache.getInstance().put(mPeople.getId(), p);
                    new ContactDao(ct).updateContact(p);
                }
            }

            @Override
            public void responseException(String erroMsg) {

            }
        }, false, "", "reqEmpInfo").execute(pubURL);
    }


    /**
     * Asks the crop activity for a square size by size JPEG, written back to the same uri. return-data
     * is false, so the result normally arrives as the file, not as extras.
     */
    private void startPhotoZoom(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        // The output uri is the input uri, so the cropped image overwrites the copy in mTempFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled crop leaves imageBitmap as it was, so an avatar picked earlier stays
        // pending.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == RESULT_REQUEST_CODE) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Only a crop that returns extras reaches this line. With return-data
                        // false, the file path below is the usual source.
                        imageBitmap = extras.getParcelable("data");
                    }
                }
                // Reads the cropped temp.png back as a thumbnail of at most 150 by 150, the same
                // size asked of the crop by checkPhotoZoom.
                if (imageBitmap == null)
                    imageBitmap = BitmapUtil.decodeThumbBitmapForFile(mTempFile.getAbsolutePath(), 150, 150);
                // The avatar view updates at once, but the server only receives the image when
                // editUserInfo runs.
                if (imageBitmap != null) {
                    ivAvatar.setImageBitmap(imageBitmap);
                }
            }
        }
    }

    /**
     * Copies the picked file into temp.png so that the crop reads and writes a file under the
     * app's default path. The source is deleted after the crop starts; the crop works only on the
     * copy.
     */
    private void checkPhotoZoom(String path) {
        mTempFile = new File(FilePathUtils.getIntance(ct).getDefaultFilePath(), "temp.png");
        File sourceFile = new File(path);
        fileChannelCopy(sourceFile, mTempFile);
        startPhotoZoom(Uri.fromFile(mTempFile), 150);
        sourceFile.delete();
    }

    private void initIcon(final ImageView iv, People info, boolean isDefault) {
        // The image URL is the app host followed by the stored address. For example, the host plus
        // "/img/a.jpg" gives the full URL used as the image loader key.
        String headUrl = AppContext.getInstance().getAppHost() + info.getImageAddress();
        // setImage shows the given drawable as a placeholder. The other branch calls refreshImage
        // without one.
        if (isDefault)
            AsyImageLoader.setImage(iv, R.drawable.ic_people_default, headUrl, mPoint, new AsyImageLoader.NetImgCallBack() {

                public void resultImgCall(Bitmap image, String urlPath) {
                    // A null image leaves the current picture, either the placeholder or an
                    // earlier avatar, in place.
                    if (image != null)
                        iv.setImageBitmap(image);
                }
            });
        else {
            AsyImageLoader.refreshImage(iv, headUrl, mPoint, new AsyImageLoader.NetImgCallBack() {

                public void resultImgCall(Bitmap image, String urlPath) {
                    if (image != null)
                        iv.setImageBitmap(image);
                }
            });

        }
    }

    /**
     * Opens the system insert-contact screen prefilled from mPeople: the name from the intent, the
     * numbers and mail of the detail shown.
     */
    private void savePeople() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/person");
        intent.setType("vnd.android.cursor.dir/contact");
        intent.setType("vnd.android.cursor.dir/raw_contact");

        // These read mPeople, so the numbers and mail come from the detail shown, as setInfo
        // copies them in.
        intent.putExtra(Contacts.Intents.Insert.NAME, mPeople.getUserName());
        intent.putExtra(Contacts.Intents.Insert.PHONE, mPeople.getPhone());
        intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE, mPeople.getTelephone());
        intent.putExtra(Contacts.Intents.Insert.EMAIL, mPeople.getEmail());
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        // Every exit from this method must pair this enter call with onClickEventExit, including
        // the early returns below.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.actionbar_title_exit:
                finish();
                break;
            case R.id.add_empinfo:
                savePeople();
                break;
            case R.id.update_pwd_bt:
                Intent inte = new Intent(ct, ChangePwdActivity.class);
                AppManager.getAppManager().startActivity(ct, inte);
                break;
            case R.id.emp_edit_icon_layout:
                // The items come from R.array.avatar_edit_select. Their order must match cases 0
                // and 1 of listener.
                Dialog dialog = new AlertDialog.Builder(ct).setItems(R.array.avatar_edit_select, listener).setNegativeButton(android.R.string.cancel, null).create();
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.show();

                break;
            case R.id.emp_info_ok:
                // The first tap turns the label to OK and shows the form; the next tap sends the
                // form through editUserInfo.
                isEdit = !isEdit;
                if (isEdit) {
                    ((TextView) findViewById(R.id.emp_info_ok)).setText(getString(android.R.string.ok));
                    // Each edit field starts with the text of its view, so an untouched field
                    // sends back the value shown.
                    etPhone.setText(tvPhone.getText().toString());
                    tvPhone.setVisibility(View.GONE);
                    etPhone.setVisibility(View.VISIBLE);
                    etPhone.requestFocus();
                    etTelephone.setText(tvTelphone.getText().toString());
                    tvTelphone.setVisibility(View.GONE);
                    etTelephone.setVisibility(View.VISIBLE);
                    etEmai.setText(tvMail.getText().toString());
                    tvMail.setVisibility(View.GONE);
                    etEmai.setVisibility(View.VISIBLE);
                    findViewById(R.id.emp_edit_icon_layout).setVisibility(View.VISIBLE);

                } else {
                    editUserInfo();
                }

                break;
            case R.id.emp_tv_phone_sms: {
                // An empty phone does nothing, but it still ends the click trace before returning.
                if (TextUtils.isEmpty(mPeople.getPhone())) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Uri smsToUri = null;
                Intent mIntent = null;
                // The smsto: scheme with an empty body opens a new message to the number.
                smsToUri = Uri.parse("smsto:" + mPeople.getPhone());
                mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                mIntent.putExtra("sms_body", "");
                startActivity(mIntent);
            }
            break;
            case R.id.emp_tv_phone_call: {
                if (TextUtils.isEmpty(mPeople.getPhone())) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // ACTION_DIAL puts the number in the dialer without calling.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPeople.getPhone()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
            case R.id.emp_tv_telphone_call: {
                if (TextUtils.isEmpty(mPeople.getTelephone())) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // Uses the landline number instead of the mobile number.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPeople.getTelephone()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
            case R.id.emp_tv_mail_send: {
                if (TextUtils.isEmpty(mPeople.getEmail())) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent data = new Intent(Intent.ACTION_SEND);
                // The mail is sent through a chooser titled with R.string.select_mail_app. The
                // address goes in EXTRA_EMAIL as a one-element array.
                data.setType("application/octet-stream");
                data.putExtra(Intent.EXTRA_EMAIL, new String[]{mPeople.getEmail()});
                data.putExtra(Intent.EXTRA_SUBJECT, "");
                data.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(data, getString(R.string.select_mail_app)));
            }
            break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Reached only after onClick has flipped isEdit to false. Each field is checked in turn:
     * phone, then landline, then mail.
     */
    private void editUserInfo() {
        String phone = etPhone.getText().toString();
        // An empty field passes without a check and is sent as an empty string. Only non-empty
        // text must pass Util.isMobile.
        if (!TextUtils.isEmpty(phone) && !Util.isMobile(phone)) {
            Toast.makeText(ct, "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
            etPhone.requestFocus();
            etPhone.setSelection(phone.length());
            // Flips isEdit back to true, so the form stays open and the next tap validates again.
            // For example, "123" as the phone shows the toast and puts the cursor at the end.
            isEdit = !isEdit;
            return;
        }
        String telphone = etTelephone.getText().toString();
        if (!TextUtils.isEmpty(telphone) && !Util.isPhone(telphone)) {
            Toast.makeText(ct, "请输入正确的座机号!", Toast.LENGTH_SHORT).show();
            etTelephone.requestFocus();
            etTelephone.setSelection(telphone.length());
            isEdit = !isEdit;
            return;
        }
        String email = etEmai.getText().toString();
        if (!TextUtils.isEmpty(email) && !Util.isEmail(email)) {
            Toast.makeText(ct, "请输入正确的邮箱!", Toast.LENGTH_SHORT).show();
            etEmai.requestFocus();
            etEmai.setSelection(email.length());
            isEdit = !isEdit;
            return;
        }
        PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.EmpInfoActivity_editUserInfo.url.getValue());

        Map<String, String> map = new HashMap<String, String>();
        map.put(RequestConfig.EmpInfoActivity_editUserInfo.id.toString(), mPeople.getId());
        // The signature is always sent empty, whatever the record holds.
        map.put(RequestConfig.EmpInfoActivity_editUserInfo.signature.toString(), "");
        map.put(RequestConfig.EmpInfoActivity_editUserInfo.phone.toString(), phone);
        map.put(RequestConfig.EmpInfoActivity_editUserInfo.telephone.toString(), telphone);
        map.put(RequestConfig.EmpInfoActivity_editUserInfo.email.toString(), email);
        // The image field is added only after a crop has produced a bitmap.
        // BitmapUtil.bitmapToString is called with 80.
        if (imageBitmap != null)
            map.put(RequestConfig.EmpInfoActivity_editUserInfo.imageAddress.toString(), BitmapUtil.bitmapToString(imageBitmap, 80));
        pubURL.setPostData(map);
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject dataJson) {
                ((TextView) findViewById(R.id.emp_info_ok)).setText(getString(R.string.txt_edit));
                tvPhone.setText(etPhone.getText().toString());
                etPhone.setVisibility(View.GONE);
                tvPhone.setVisibility(View.VISIBLE);
                tvPhone.requestFocus();
                tvTelphone.setText(etTelephone.getText().toString());
                etTelephone.setVisibility(View.GONE);
                tvTelphone.setVisibility(View.VISIBLE);
                tvMail.setText(etEmai.getText().toString());
                etEmai.setVisibility(View.GONE);
                tvMail.setVisibility(View.VISIBLE);
                findViewById(R.id.emp_edit_icon_layout).setVisibility(View.GONE);
                People cached=(People)DataCache.getInstance().get(mPeople.getId());
                // Writes the new values into the cached People if there is one, otherwise into
                // mPeople. Either way, a later loadData shows the edited numbers.
                People p = cached != null ? cached : mPeople;
                p.setPhone(etPhone.getText().toString());
                p.setTelephone(etTelephone.getText().toString());
                p.setEmail(etEmai.getText().toString());
                if (cached != null)
                    DataCache.getInstance().put(mPeople.getId(), p);
                // Drops the cached image at the old address, so the next load of that URL fetches
                // it again.
                AsyImageLoader.deleteImageCacel(AppContext.getInstance().getAppHost() + p.getImageAddress());
                if (imageBitmap != null) {
                    // For an image upload, the response's "detail" holds the new image address. An
                    // empty value skips the update below.
                    String imgAddress = dataJson.optString("detail");
                    if (!TextUtils.isEmpty(imgAddress)) {
                        UserInfo uInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
                        uInfo.imageAddress = imgAddress;
                        String urlPath = AppContext.getInstance().getAppHost() + imgAddress;
                        // Puts the local bitmap into the memory and disk caches under the new URL,
                        // so it shows with no download.
                        AsyImageLoader.addBitmapToMemoryCache(urlPath, imageBitmap);
                        AsyImageLoader.addBitmapToDiskCache(urlPath, imageBitmap);
                    }
                }

            }

            @Override
            public void responseException(String erroMsg) {
                // The form is still showing, so the next tap tries the save again.
                isEdit = true;
            }
        }, true, "请稍后", "编辑个人信息").execute(pubURL);
    }


    /**
     * Option 0 calls goPicture and option 1 calls startChooseImage. Both pass the resulting path
     * to checkPhotoZoom, and an error callback does nothing.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case 0: {
                    AccessInstance.getInstance(ct).goPicture(new AccessInstance.AccessCallBack() {
                        @Override
                        public void success(String path) {
                            checkPhotoZoom(path);
                        }

                        @Override
                        public void error(String errro) {

                        }
                    });
                    break;
                }
                case 1: {
                    AccessInstance.getInstance(ct).startChooseImage(true, new AccessInstance.NativeImgCallBack() {
                        @Override
                        public void resultImgCall(List<String> paths, boolean isBase64) {
                            // Only the first returned path is used.
                            checkPhotoZoom(paths.get(0));
                        }

                        @Override
                        public void error(String errro) {

                        }
                    });
                    break;
                }
            }
        }
    };

    /**
     * Copies all of s into t with one transferTo call. An IOException is only printed, so
     * checkPhotoZoom continues even if t is partial or empty.
     */
    private void fileChannelCopy(File s, File t) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(s);
            fo = new FileOutputStream(t);
            FileChannel in = fi.getChannel();//得到对应的文件通道
            FileChannel out = fo.getChannel();//得到对应的文件通道
            in.transferTo(0, in.size(), out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the output stream first, then the input. Each is closed only if it was
                // opened.
                if (fo != null) fo.close();
                if (fi != null) fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These lifecycle overrides only wrap the super calls in tracing calls and change no
        // behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
