/*
 * Holds shared settings for the push client: the default server host and port, the names of intent
 * extras and preferences, the broadcast action names and several page addresses. The action names
 * are built from the running app's package name when this class first loads. xmppManager is one
 * mutable instance that every caller shares.
 */
package cn.garmefen.androidpn;

import com.selvono.xinao.dianfen.AppContext;

public class Constants {
	/**
	 * 定义全局变量
	 */
	public static final String XMPP_HOST = "push.example";

	public static final int XMPP_PORT = 6001;

	/**
	 * Setting (preference) with the push server as host:port; empty: XMPP_HOST and XMPP_PORT.
	 */
	public static final String XMPP_HOST_KEY = "xmpp_host_key";

	/**
	 * This is the only non-final field here. It starts as null, so any code that reads it before
	 * something assigns it gets null.
	 */
	public static XmppManager xmppManager = null;

	/**
	 * 常见环境配置
	 */
	public static final String API_KEY = "1234567890";

	public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";
	
	/**
	 * 渠道号
	 */
	public static final String XINAO_SOURCE = "77688.77696";
	/**
	 * This is the key under which the source flag is stored. XINAO_SOURCE is the value that goes
	 * with it.
	 */
	public static final String XINAO_SOURCE_FLAG = "xinaoSourceFlag";

	/**手册地址*/
	public static final String HANDBOOK_URL = "http://msg.portal.example/app-newBusiness/toDoNoticeApp/toDoNoticeApp/#/onePage";

	/**
	 * 设置页面的key
	 */
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";

	/**
	 * Notification消息体
	 */
	public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
	/**
	 * These are the extra keys for notification intents. NotificationReceiver reads the TO, TITLE,
	 * MESSAGE and URI values by these exact names.
	 */
	public static final String NOTIFICATION_TO = "NOTIFICATION_TO";
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String NOTIFICATION_FROM = "NOTIFICATION_FROM";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_URI = "NOTIFICATION_URI";

	/**
	 * xmpp
	 */
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	/**
	 * These are the key names for the stored XMPP login credentials. They are not the credentials
	 * themselves.
	 */
	public static final String XMPP_PASSWORD = "XMPP_PASSWORD";

	/**
	 * 该包的id
	 */
	public static final String PACKET_ID = "PACKET_ID";

	/**
	 * This is evaluated once, when Constants is first loaded, so AppContext.getInstance() must
	 * already return an instance at that point. For a package named p.q, ACTION_SHOW_NOTIFICATION
	 * becomes p.q.org.androidpn.client.SHOW_NOTIFICATION, which keeps the action names specific to
	 * this app.
	 */
	public static final String ACTION_PRE = AppContext.getInstance().getPackageName()+".";

	/**
	 * 接收到消息后，自定义发送的action
	 */
	public static final String ACTION_SHOW_NOTIFICATION = ACTION_PRE + "org.androidpn.client.SHOW_NOTIFICATION";

	/**
	 * 点击消息后发送的广播
	 */
	public static final String ACTION_NOTIFICATION_CLICKED = ACTION_PRE + "org.androidpn.client.NOTIFICATION_CLICKED";

	/**
	 * 删除消息后发送的广播
	 */
	public static final String ACTION_NOTIFICATION_CLEARED = ACTION_PRE + "org.androidpn.client.NOTIFICATION_CLEARED";

	/**
	 * 权限申请界面
	 */
	public static final String PERMISSION_GUIDE_URL = "http://apps.customer.example/#/addApply?from=appCenter";

	/**
	 * 权限申请进展
	 */
	public static final String PERMISSION_APPLICATION_PROGRESS = "http://apps.customer.example/#/record?from=appCenter";

	/**
	 * 权限管理
	 */
	public static final String PERMISSION_MANAGER_URL = "http://apps.customer.example/#/roleList?from=appCenter";

}
