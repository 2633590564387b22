/*
 * Shows a QR code encoded from a fixed URL and reports a contact picked from the address book.
 * onCreate wires the back button and calls initView, which renders the code into an image view.
 * When EasyPermissions reports granted permissions, onPermissionsGranted opens the contact picker
 * with request code 257, and onActivityResult sends that code's result to getContacts, which reads
 * the contact's name and phone number and shows them in a toast. NBS calls wrap the lifecycle and
 * click handlers for tracing.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.enn.builtincamera.util.ImageHelper;
import com.google.zxing.WriterException;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.zxing.encoding.EncodingHandler;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 二维码
 */
public class QrCodeActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    public NBSTraceUnit _nbs_trace;
    private ImageView qcodeImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
       findViewById(R.id.back_bt).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               NBSActionInstrumentation.onClickEventEnter(v, this);
               finish();
               NBSActionInstrumentation.onClickEventExit();
           }
       });
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView(){
        qcodeImage=findViewById(R.id.qcode_img);
        //生成二维码
        Bitmap mBitmap=null;
                try {
             // 1000 is the size handed to createQRCode; on WriterException the bitmap stays null
             // and the image view is left empty.
             mBitmap = EncodingHandler.createQRCode("https://qr.example:1443/jd/1", 1000);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // The image is set only when encoding succeeded.
        if (mBitmap!=null){

            qcodeImage.setImageBitmap(mBitmap);
            // Any exception from creating the image file is caught here, so the QR bitmap already
            // set stays on screen.
            try {
                ImageHelper.createImageFile().getAbsolutePath();
                qcodeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // 257 is the same request code that onPermissionsGranted uses to start the picker.
            case 257:	//选择联系人
                getContacts(data);
                break;
        }

    }



    /**
     * contacts
     * @param data
     */
    private void getContacts(Intent data){
        // A null intent or a null data URI, for example when the picker returns nothing, ends here
        // without a toast.
        if (data==null){
            return;
        }
        if (data.getData()==null){
            return;
        }
        Uri uri=data.getData();
        ContentResolver resolver=getContentResolver();
        Cursor cursor = resolver.query(uri,null,null,null,null);
        String contactName="",contactNumber="";
        // An empty cursor leaves both strings empty, so the toast shows a blank name and number.
        if (cursor.moveToFirst()){
            // 取得联系人名字
            int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            contactName = cursor.getString(nameColumn);
            String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // HAS_PHONE_NUMBER "1" becomes true and any other value false, which skips the phone
            // query.
            if (Boolean.parseBoolean(hasPhoneNumber.equalsIgnoreCase("1") ? "true" : "false")) {
                // 取得电话号码
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{contactId}, null);
                // Each row overwrites contactNumber, so with two numbers the second row's number
                // is the one shown.
                while (phones.moveToNext()) {
                    contactNumber =  phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phones.close();
            }
            cursor.close();
        }
        ToastUtil.showToast(this,"姓名：" + contactName + "  电话：" + contactNumber);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to EasyPermissions is what makes it call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(pickContact, 257);
    }

    /**
     * Denial does nothing, so the picker simply never opens.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        // Back is not consumed here, so default handling closes the screen.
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
