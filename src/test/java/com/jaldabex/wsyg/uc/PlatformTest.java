/*
 * Runs the platform flows through the Platform object that Main initialises, against a test SDK
 * whose fields record what it was given. The tests cover login and logout answers to the engine
 * (commands 250 and 3) and the exit path. Engine commands arrive as messages through rcvData.
 * Those messages cover payment, the user-centre and VIP pages, role reports and sharing. Several
 * flows post to the UI thread, so tests idle the main looper before reading the SDK's fields.
 */
package com.jaldabex.wsyg.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.PaymentInfo;

import common.MainView;
import common.PlatformMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The UC platform through Platform as Main inits it; engine commands come through rcvData. */
public class PlatformTest extends GameHarness {
	/**
	 * The message holds the command id, then each string in order.
	 */
	private static PlatformMessage command(int cmdId, String... strings) {
		PlatformMessage message = command(cmdId);
		for (String string : strings) {
			message.setString(string);
		}
		return message;
	}

	@Test
	public void updateThenLoginSendsCommand250WithTheSessionIdAndShowsTheFloatButton() throws Exception {
		launchAndStart();
		UCGameSDK sdk = UCGameSDK.defaultSDK();
		// A login after the update sends command 250 with a byte of 1 and the session id twice.
		MainView.updatePlatform();
		MainView.loginPlatform();
		idle();
		PlatformMessage login = receivedOnce(250);
		assertEquals(1, login.getByte());
		assertEquals(sdk.getSid(), login.getString());
		assertEquals(sdk.getSid(), login.getString());
		assertTrue(sdk.floatButtonShown);

		// A session id of one character is not passed on, so the count stays at 1.
		sdk.sid = "1";
		sdk.loginListener.callback(0, "");
		idle();
		assertEquals("a one-character id is not passed on", 1, received(250).size());

		// Account login answers with -201 and an empty session id.
		GameUserLoginResult account = sdk.gameUserLogin.process("player", "secret");
		assertEquals(-201, account.loginResult);
		assertEquals("", account.sid);
	}

	@Test
	public void logoutOnlyWhenThePlayerLeavesAndOnTheSdkNotice() {
		launchAndStart();
		UCGameSDK sdk = UCGameSDK.defaultSDK();
		// -703 means the player stays, so nothing is sent and the float button is kept.
		sdk.exitAnswer = -703;
		MainView.logouPlatform();
		idle();
		assertTrue("staying sends nothing", received(3).isEmpty());
		assertTrue(sdk.floatButtonCreated);

		// -702 means the player leaves, so command 3 is sent and the float button is removed.
		sdk.exitAnswer = -702;
		MainView.logouPlatform();
		idle();
		assertEquals(1, received(3).size());
		assertFalse(sdk.floatButtonCreated);

		// The logout notice sends command 3 only for code 0, not for -1.
		sdk.logoutNotifyListener.callback(-1, "");
		sdk.logoutNotifyListener.callback(0, "");
		assertEquals(2, received(3).size());
	}

	@Test
	public void exitEndsTheGame() {
		launchAndStart();
		// onExit finishes the activity and kills the process.
		MainView.s_platform.onExit();
		idle();
		waitGl();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(UCGameSDK.defaultSDK().floatButtonCreated);
	}

	@Test
	public void payHandsThePaymentToTheSdkOnTheUiThreadAndStaysUnpaid() throws Exception {
		launchAndStart();
		// Payment fields in order: order id, description, amount 30, a second int 7 and a callback
		// prefix.
		PlatformMessage pay = command(-2, "order-1", "100 gold");
		pay.setInt(30);
		pay.setInt(7);
		pay.setString("http://pay.example/cb?");
		engineSends(pay);
		// The payment is posted to the UI thread, so it is only seen after idle.
		assertNull("posted to the UI thread", UCGameSDK.defaultSDK().paymentInfo);
		idle();
		PaymentInfo payment = UCGameSDK.defaultSDK().paymentInfo;
		// customInfo is the callback prefix with the amount appended: the prefix ending "cb?" plus
		// 30 gives "cb?30".
		assertEquals("http://pay.example/cb?30", payment.customInfo);
		assertEquals(30, payment.amount);
		// The server id is 0 even though the message sent 7.
		assertEquals(0, payment.serverId);
		assertFalse(payment.allowContinuousPay);
	}

	@Test
	public void userCenterAndVipOpenTheirPagesAndVipAnswersCommand253() throws Exception {
		launchAndStart();
		// -5 opens the user centre; -252 opens the VIP page and answers with command 253.
		engineSends(command(-5));
		assertEquals("userCenter", UCGameSDK.defaultSDK().page);
		engineSends(command(-252));
		assertEquals("vip", UCGameSDK.defaultSDK().page);
		assertEquals(1, received(253).size());
	}

	@Test
	public void roleReportsSubmitTheRoleWithTheServerKept() throws Exception {
		launchAndStart();
		// -8 only stores the zone; nothing is submitted yet.
		engineSends(command(-8, "s7", "七区"));
		assertNull(UCGameSDK.defaultSDK().extendData);
		// -12 gives name, level and id; -13 gives a new level, and the submit uses level 11 with
		// the stored zone.
		engineSends(command(-12, "hero", "10", "r42"));
		engineSends(command(-13, "11"));
		UCGameSDK sdk = UCGameSDK.defaultSDK();
		assertEquals("loginGameRole", sdk.extendDataType);
		JSONObject role = sdk.extendData;
		assertEquals("r42", role.getString("roleId"));
		assertEquals("hero", role.getString("roleName"));
		assertEquals("11", role.getString("roleLevel"));
		assertEquals("s7", role.getString("zoneId"));
		assertEquals("七区", role.getString("zoneName"));
	}

	@Test
	public void shareOpensAChooserWithTheTextAndUrl() throws Exception {
		launchAndStart();
		// -705 sets the share text and link, then shows the chooser on the UI thread.
		engineSends(command(-705, "来玩吧", "http://game.example"));
		assertEquals("来玩吧", Main.s_share);
		assertEquals("http://game.example", Main.s_shareUrl);
		idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("来玩吧 http://game.example", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
