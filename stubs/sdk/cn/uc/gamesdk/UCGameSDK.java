/*
 * Stand-in for the UC game SDK (stubs/, not the real SDK): sign-in, billing, user center and the
 * float button, with only the members that the game calls. It answers each call at once, as a
 * player would: init 0, login 0 with a fresh session id, the exit dialog -702 (the player
 * confirms), user center and UI pages 0. Pay answers unpaid: a non-zero status and no order.
 * What the game hands it is kept in plain fields.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import org.json.JSONObject;

import java.util.UUID;

public class UCGameSDK {
	/** The status of an order that was not paid. */
	public static final int PAY_UNPAID = -1;

	private static UCGameSDK s_sdk;

	public GameParamInfo gameParamInfo;
	public UCOrientation orientation;
	public UCLoginFaceType loginFaceType;
	public IGameUserLogin gameUserLogin;
	public UCCallbackListener<String> logoutNotifyListener;
	public UCCallbackListener<String> loginListener;
	public String sid;
	/** What the player answers in the exit dialog: -702 leaves, -703 stays. */
	public int exitAnswer = -702;
	public boolean floatButtonCreated;
	public boolean floatButtonShown;
	public PaymentInfo paymentInfo;
	/** The last SDK page opened: "userCenter", or the name handed to enterUI. */
	public String page;
	public String extendDataType;
	public JSONObject extendData;

	public static UCGameSDK defaultSDK() {
		if (s_sdk == null) {
			s_sdk = new UCGameSDK();
		}
		return s_sdk;
	}

	private static void check(Object listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
	}

	public void setGameUserLogin(IGameUserLogin gameUserLogin) {
		this.gameUserLogin = gameUserLogin;
	}

	public void initSDK(Activity activity, UCLogLevel logLevel, boolean debugMode, GameParamInfo gameParamInfo,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		this.gameParamInfo = gameParamInfo;
		listener.callback(0, "");
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}

	public void setLoginUISwitch(UCLoginFaceType loginFaceType) {
		this.loginFaceType = loginFaceType;
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		logoutNotifyListener = listener;
	}

	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		loginListener = listener;
		sid = UUID.randomUUID().toString();
		listener.callback(0, "");
	}

	public String getSid() {
		return sid;
	}

	public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
		listener.callback(exitAnswer, "");
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		check(listener);
		floatButtonCreated = true;
	}

	public void showFloatButton(Activity activity, int x, int y, boolean visible) throws UCCallbackListenerNullException {
		floatButtonShown = floatButtonCreated && visible;
	}

	public void destoryFloatButton(Activity activity) {
		floatButtonCreated = false;
		floatButtonShown = false;
	}

	public void pay(Context context, PaymentInfo paymentInfo, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		this.paymentInfo = paymentInfo;
		listener.callback(PAY_UNPAID, null);
	}

	public void enterUserCenter(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		page = "userCenter";
		listener.callback(0, "");
	}

	public void enterUI(Activity activity, String name, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		page = name;
		listener.callback(0, "");
	}

	public void submitExtendData(String type, JSONObject data) {
		extendDataType = type;
		extendData = data;
	}
}
