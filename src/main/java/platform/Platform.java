/*
 * Forwards the game's requests to the UC game SDK and reports SDK results back to the game as
 * PlatformMessage commands. init must run first, because it stores the context that later SDK and
 * UI-thread calls cast to Activity, starts the SDK and registers the logout listener. decode is
 * the inbound entry point: it reads each command's arguments from the message, then calls pay,
 * center or ucVip, or stores role and server fields. Login success, logout and VIP-screen success
 * go out as commands 250, 3 and 253, and the float button is created, shown or destroyed around
 * these events on the UI thread.
 */
package platform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.jaldabex.wsyg.uc.Main;

import common.MainView;
import common.PlatformMessage;

import org.json.JSONObject;

/**
 * Bridges the game's PlatformMessage commands to the UC game SDK; role and server fields are
 * filled by decode and read only by submitRoleData.
 */
public class Platform {
	/**
	 * Set only by init; login, onExit, logout, ucVip and the float-button helpers cast it to
	 * Activity, so it must hold an Activity before any of them run.
	 */
	private Context m_context;
	/**
	 * These role and server fields stay null until decode receives command -8 or -12 (roleLevel
	 * also by -13).
	 */
	private String roleId;
	private String roleName;
	private String roleLevel;
	private String serverId;
	private String serverName;
	
	/**
	 * 初始化
	 * @param context
	 */
	public void init(Context context) {
		m_context = context;
		// sdk初始化--开始
		final ProgressDialog dialog = ProgressDialog.show(m_context, "",
				"正在初始化", true);
		// The non-cancelable dialog blocks input until the init callback dismisses it, which
		// happens whatever status code arrives.
		dialog.setCancelable(false);
		try {
			GameParamInfo gameParamInfo = new GameParamInfo();
			gameParamInfo.setCpId(25135);
			gameParamInfo.setGameId(545133);
			gameParamInfo.setServerId(0);
			UCGameSDK.defaultSDK().setGameUserLogin(new UserLoginProcessor());
			UCGameSDK.defaultSDK().initSDK((Activity)m_context, UCLogLevel.ERROR, false, gameParamInfo, new UCCallbackListener<String>() {
				@Override
				public void callback(int statuscode, final String data) {
					dialog.dismiss();
					switch (statuscode) {
					default:
						break;
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These settings and the float-button creation run after initSDK even when it threw, since
		// the catches above only print and do not return.
		UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
		UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_STANDARD);
		ucSdkCreateFloatButton();
		// sdk初始化--结束
		try {
			UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
				@Override
				public void callback(int statuscode, final String data) {
					Log.e("UCGameSDK", "游戏接收到用户退出通知。" + data + statuscode);
					// Only status 0 counts as a logout: the float button is removed and command 3
					// is sent with no arguments.
					if (statuscode == 0) {
						// 执行游戏角色注销操作
						ucSdkDestroyFloatButton();
						PlatformMessage message = new PlatformMessage();
						message.setCmdId(3);
						message.send();					
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
		}
	}
	
	public void update() {
	}
	
	public void login() {
		try {
			((Activity) m_context).runOnUiThread(new Runnable() {
				public void run() {
					try {
						UCCallbackListener<String> listener = new UCCallbackListener<String>() {

							@Override
							public void callback(int statuscode, final String data) {
								Log.e("UCGameSDK", "UCGameSdk登录接口返回数据:code=" + statuscode + ",msg=" + data);
								if (statuscode == 0) {
									String sid=UCGameSDK.defaultSDK().getSid();
									System.out.println("===============");
									// A sid of length 0 or 1 is ignored and no command is sent;
									// otherwise the message carries a true flag followed by the
									// same sid written as two strings.
									if(sid.length()>1) {
										PlatformMessage message = new PlatformMessage();
										message.setCmdId(250);
										message.setBoolean(true);
										message.setString(sid);
										message.setString(sid);
										message.send();
										
										// The button is created here again even though init
										// already created it, and it is then shown.
										ucSdkCreateFloatButton();
										ucSdkShowFloatButton();
									}									
								}
							}
						};

						UCGameSDK.defaultSDK().login((Activity) m_context, listener);
					} catch (UCCallbackListenerNullException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onExit() {
		ucSdkDestroyFloatButton();
		// The button is destroyed before the exit dialog and again on -702; on -703 nothing
		// happens and the game keeps running.
		UCGameSDK.defaultSDK().exitSDK((Activity) m_context, new UCCallbackListener<String>() {
			@Override
			public void callback(int statuscode, String data) {
				if (-703 == statuscode) {
					// 继续游戏
				} else if (-702 == statuscode) {
					// 退出游戏，在此进行退出游戏操作
					Log.e("UCGameSDK", "退出SDK");
					ucSdkDestroyFloatButton();
					MainView.exitGame();					
				}
			}
		});		
	}
	
	public void logout() {
		// Same exit dialog as onExit, but on -702 the game is sent command 3 instead of being
		// closed.
		UCGameSDK.defaultSDK().exitSDK((Activity) m_context, new UCCallbackListener<String>() {

			@Override
			public void callback(int statuscode, String data) {
				if (-703 == statuscode) {
					// 继续游戏
				} else if (-702 == statuscode) {
					// 退出游戏，在此进行注销游戏操作
					Log.e("UCGameSDK", "退出SDK");
					ucSdkDestroyFloatButton();
					PlatformMessage message = new PlatformMessage();
					message.setCmdId(3);
					message.send();					
				}
			}
		});		
	}
	
	
	/**
	 * Like the show and destroy helpers, this posts its SDK call to the UI thread through
	 * runOnUiThread, and failures are only printed.
	 */
	private void ucSdkCreateFloatButton() {
		((Activity) m_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					UCGameSDK.defaultSDK().createFloatButton((Activity) m_context, new UCCallbackListener<String>() {
						@Override
						public void callback(int statuscode, String data) {
							Log.d("SelectServerActivity`floatButton Callback", "statusCode == " + statuscode + "  data == " + data);
						}
					});
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (UCFloatButtonCreateException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void ucSdkShowFloatButton() {
		((Activity) m_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					UCGameSDK.defaultSDK().showFloatButton((Activity) m_context, 0, 50, true);					
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				}				
			}
		});
	}
	 
	private void ucSdkDestroyFloatButton() {
		((Activity) m_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UCGameSDK.defaultSDK().destoryFloatButton((Activity) m_context);			
			}
		});
	}
	
/**
 * 充值
 */
public void pay(final String orderId,final String subject,final int amount,final int cpParams,final String callbackUrl) {
		PaymentInfo paymentInfo = new PaymentInfo();
		// Role fields are sent empty and the server id as 0, rather than the role and server
		// fields this class holds.
		paymentInfo.setRoleId(""); 
		paymentInfo.setRoleName(""); 
		paymentInfo.setGrade("");
		// The custom info is the callback URL with the amount appended as text, for example "cb"
		// and 100 give "cb100".
		paymentInfo.setCustomInfo(callbackUrl+amount);
		paymentInfo.setServerId(0);
		paymentInfo.setAmount(amount);
		paymentInfo.setAllowContinuousPay(false);
		try {
			UCGameSDK.defaultSDK().pay(m_context, paymentInfo, new UCCallbackListener<OrderInfo>() {
				
				@Override
				public void callback(int statuscode, OrderInfo orderInfo) {
					switch (statuscode) {
						default:
							break;
					}
				}
			});
		} catch (Exception e) {
		}
		
	}
	

	public void center(Context context) {
		try {
			// Uses the context passed in rather than m_context; decode passes m_context.
			UCGameSDK.defaultSDK().enterUserCenter(context, new UCCallbackListener<String>() {
				@Override
				public void callback(int statuscode, String data) {
					switch (statuscode) {
					case 0: {
						String arg = "个人中心退出code=" + statuscode;
					}
						break;
					default:
						break;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	
	public void ucVip() {
		try {
			UCGameSDK.defaultSDK().enterUI((Activity) m_context, "vip", new UCCallbackListener<String>() {
				@Override
				public void callback(int statusCode, final String data) {
					switch (statusCode) {
					case 0:
						// Command 253 is sent only when the VIP screen reports status 0.
						PlatformMessage message = new PlatformMessage();
						message.setCmdId(253);
						message.send();	
						break;
					default:
						break;
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
		}		
	}
	
	
	public void submitRoleData() {
		try {
			// Keys take the values last stored by decode; zoneId and zoneName come from command
			// -8.
			JSONObject gameRoleData = new JSONObject();

			gameRoleData.put("roleId", roleId);

			gameRoleData.put("roleName", roleName);

			gameRoleData.put("roleLevel", roleLevel);

			gameRoleData.put("zoneId", serverId);

			gameRoleData.put("zoneName", serverName);
			// Any exception from building the JSON or submitting it is swallowed, so the caller
			// gets no sign of failure.
			UCGameSDK.defaultSDK().submitExtendData("loginGameRole", gameRoleData);
		} catch (Exception e) {
		}
	}
	
	
	public void decode(PlatformMessage message, short cmd) {
		// Each case reads its arguments in a fixed order of getString and getInt calls, so the
		// message must be written in exactly that order; unknown commands are ignored.
		switch (cmd) {
		case -2:
		   {
				final String order = message.getString();
				final String subject = message.getString();
				final int amount = message.getInt();
				final int cpParams = message.getInt();
				final String callbackUrl = message.getString();
				
				// The arguments are read now on the calling thread, while pay runs later on the
				// handler's thread.
				MainView.s_handler.post(new Runnable() {
					public void run() {
						pay(order, subject, amount, cpParams, callbackUrl);
					}
				});						
			}
			break;
		case -5:
			center(m_context);
			break;
		case -8:
			serverId = message.getString();
			serverName = message.getString();
			break;
		case -12:
			// Arguments arrive as name, level, id, which is not the order of the JSON keys in
			// submitRoleData.
			roleName = message.getString();
			roleLevel=message.getString();
			// submitRoleData sends whatever role and server fields are set, and fields not yet
			// received go out as null.
			roleId=message.getString();
			submitRoleData();
			break;			
		case -13:
			// Only the level changes here; the other fields keep their earlier values when the
			// data is resubmitted.
			roleLevel=message.getString();
			submitRoleData();
			break;	
		case -252:
			ucVip();
			break;
		case -705: {//分享
			// The share text and URL are stored in static Main fields before initConfig, and the
			// share screen opens later on the handler.
			Main.s_share = message.getString();
			Main.s_shareUrl = message.getString();
			Main.initConfig((Activity)m_context);
			MainView.s_handler.post(new Runnable() {
				public void run() {
					Main.openShare((Activity)m_context);
				}
			});					
		}
		default:
			break;
		}
	} 
}
