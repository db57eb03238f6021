/*
 * Drives the account flows through the main screen's menu entries and through dialog fragments
 * found by tag, then reads the outcome from toasts, menu titles and visibility, the user icon's
 * pixel and App's current user. Server answers arrive later, so those checks go through
 * StandIn.until with the condition that must come to hold, while main-thread work is run by idling
 * Robolectric's main looper. restart() acts as a process kill: it lets queued writes finish,
 * re-runs App.onCreate and launches a new MainActivity, so later assertions see only what was
 * stored.
 */
package com.pelvania.cctv5winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.pelvania.cctv5winter.helper.ErrorMessage;
import com.pelvania.cctv5winter.model.User;

import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, photo and log out, from the main screen's user entry against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/** The stand-in's preset photos 1 and 3 (stubs/server/img/red.png, blue.png). */
	private static final int RED = 0xffc81e28, BLUE = 0xff1e50b4;
	private MainActivity main;

	@BeforeClass
	public static void server() {
		StandIn.server();
	}

	@Before
	public void start() {
		// Each test starts from a newly launched MainActivity; restart() and Start.recreate
		// replace this field, so the helpers read the current activity.
		main = Start.launch();
	}

	@Test
	public void loginRefusesBadInputShowsServerMessageAndKeepsUserAfterRestart() {
		tap(R.id.action_login);
		// The ten-digit number is refused locally with e_mobile, and the empty password with
		// e_pwd_empty; only the wrong password needs the server, whose refusal leaves the login
		// dialog open.
		login("1380000000", "123456");
		assertEquals(text(R.string.e_mobile), ShadowToast.getTextOfLatestToast());
		login("13800000000", "");
		assertEquals(text(R.string.e_pwd_empty), ShadowToast.getTextOfLatestToast());
		login("13800000000", "654321");
		StandIn.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog("login").getDialog().isShowing());
		login("13800000000", "123456");
		StandIn.until(() -> dialog("login") == null);
		assertEquals("冰雪迷", item(R.id.action_user).getTitle().toString());
		assertFalse(item(R.id.action_login).isVisible());
		// The title must outlive a re-run of App.onCreate and a new activity, so the login has to
		// be stored, not just held in memory.
		restart();
		assertEquals("冰雪迷", item(R.id.action_user).getTitle().toString());
	}

	@Test
	public void registerSendsCodeOncePerMinuteShowsAgreementAndSignsUpWithIssuedCode() {
		String mobile = mobile();
		Dialog reg = openRegister(mobile);
		reg.findViewById(R.id.text_sendcode).performClick();
		StandIn.until(() -> text(R.string.sms_code_sended).equals(ShadowToast.getTextOfLatestToast()));
		// One simulated second later the button shows 59 seconds left; a tap during the countdown
		// is refused with e_too_fast, and 60 more seconds bring back the send_code label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59", ((TextView) reg.findViewById(R.id.text_sendcode)).getText().toString());
		reg.findViewById(R.id.text_sendcode).performClick();
		assertEquals(text(R.string.e_too_fast), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(text(R.string.send_code), ((TextView) reg.findViewById(R.id.text_sendcode)).getText().toString());

		reg.findViewById(R.id.text_agreement).performClick();
		assertEquals(text(R.string.main_agreement), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		String code = StandIn.smsCode(mobile);
		// The wrong code is chosen so it can never equal the issued one: 000000, or 111111 when
		// 000000 was issued. The server's refusal keeps the register dialog open.
		signUp(reg, code.equals("000000") ? "111111" : "000000");
		StandIn.until(() -> "你申请的手机验证码已失效，请重新申请!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reg.isShowing());
		signUp(reg, code);
		StandIn.until(() -> dialog("register") == null && dialog("login") == null);
		// mobile has 11 digits, so substring(7) gives its last four; for example, 13981234567
		// gives the name 冰雪迷4567.
		assertEquals("冰雪迷" + mobile.substring(7), item(R.id.action_user).getTitle().toString());
		assertEquals(mobile, App.instance().getCurrentUser().getUserName());
	}

	@Test
	public void refusedCodeShowsTheReplysTextAndMissingUserHasItsOwnText() {
		// 13800000000 is the account the login test signs in to, so asking for a code for it is
		// refused with the server's own text.
		openRegister("13800000000").findViewById(R.id.text_sendcode).performClick();
		StandIn.until(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("用户名不存在", ErrorMessage.getErrorMessage(ErrorMessage.E_MOBILE_NOT));
	}

	@Test
	public void presetPhotoShowsInMainScreenAndStaysAfterRestart() {
		String mobile = mobile();
		Dialog reg = openRegister(mobile);
		reg.findViewById(R.id.text_sendcode).performClick();
		StandIn.until(() -> StandIn.smsCode(mobile) != null);
		signUp(reg, StandIn.smsCode(mobile));
		StandIn.until(() -> photo() == RED);
		tap(R.id.action_photo);
		dialog("photo").getDialog().findViewById(R.id.imageView3).performClick();
		StandIn.until(() -> dialog("photo") == null && photo() == BLUE);
		// a pick still unanswered when the screen is recreated is dropped with its dialog
		tap(R.id.action_photo);
		// Requests made after holdRequests are kept back, so the imageView2 pick has no answer yet
		// when the activity is recreated; Start.send releases them, and the icon must still be
		// BLUE.
		List<Runnable> held = Start.holdRequests();
		dialog("photo").getDialog().findViewById(R.id.imageView2).performClick();
		main = Start.recreate(main);
		Start.send(held);
		StandIn.until(() -> photo() == BLUE);
		restart();
		StandIn.until(() -> photo() == BLUE);
		assertTrue(App.instance().getCurrentUser().getImage().endsWith("/blue.png"));
	}

	@Test
	public void logoutAndExpiredUserClearTheUserAndTheUserEntryOpensLogin() {
		tap(R.id.action_login);
		login("13800000000", "123456");
		StandIn.until(() -> dialog("login") == null);
		tap(R.id.action_logout);
		assertNull(App.instance().getCurrentUser());
		restart();
		assertNull(App.instance().getCurrentUser());
		tap(R.id.action_login);
		assertTrue(dialog("login").getDialog().isShowing());
		// Dismissing this dialog ensures that the later check for a login dialog can only find one
		// opened by the 420 handling.
		dialog("login").dismiss();

		// A user the server does not know, as after the server lost it: its commands get 420.
		User gone = new User();
		gone.setId("u8-unknown");
		gone.setName("过期用户");
		App.instance().setUser(gone);
		// Rebuilding the menu for the injected user shows action_finished, which tap() asserts is
		// visible.
		main.invalidateOptionsMenu();
		tap(R.id.action_finished);
		StandIn.until(() -> App.instance().getCurrentUser() == null && dialog("login") != null);
		assertTrue(item(R.id.action_login).isVisible());
		assertFalse(item(R.id.action_user).isVisible());
		restart();
		assertNull(App.instance().getCurrentUser());
	}

	private static String mobile() {
		// nextInt(9000000) gives 0 to 8999999, so the suffix runs from 1000000 to 9999999: always
		// seven digits, for an 11-digit number starting with 1398.
		return "1398" + (1000000 + new Random().nextInt(9000000));
	}

	private String text(int id) {
		return main.getString(id);
	}

	private MenuItem item(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getOptionsMenu().findItem(id);
	}

	/** Taps a shown entry of the action bar or of the user's menu. */
	private void tap(int id) {
		MenuItem item = item(id);
		assertTrue("menu item shown", item.isVisible());
		// The item is dispatched as if chosen from the options panel, then the looper is idled so
		// that the dialogs and fragment transactions it starts are in place before the next
		// lookup.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void login(String mobile, String pwd) {
		Dialog d = dialog("login").getDialog();
		((TextView) d.findViewById(R.id.editTextName)).setText(mobile);
		((TextView) d.findViewById(R.id.editTextPwd)).setText(pwd);
		d.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog openRegister(String mobile) {
		tap(R.id.action_login);
		dialog("login").getDialog().findViewById(R.id.btn_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = dialog("register").getDialog();
		((TextView) d.findViewById(R.id.editTextName)).setText(mobile);
		((TextView) d.findViewById(R.id.editTextPwd)).setText("pwd888");
		return d;
	}

	private void signUp(Dialog reg, String code) {
		((TextView) reg.findViewById(R.id.editTextCode)).setText(code);
		reg.findViewById(R.id.btn_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour of the user entry's photo, or 0 while none is shown. */
	private int photo() {
		MenuItem user = item(R.id.action_user);
		// A hidden entry or a non-bitmap icon reads as 0, which matches neither RED nor BLUE;
		// otherwise only the top-left ARGB pixel is compared.
		if (!user.isVisible() || !(user.getIcon() instanceof BitmapDrawable)) {
			return 0;
		}
		return ((BitmapDrawable) user.getIcon()).getBitmap().getPixel(0, 0);
	}

	/** Waits for the user table's writes, then starts the app again as after a kill. */
	private void restart() {
		CountDownLatch written = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after
		// every task queued before it; the 10-second limit fails the test instead of hanging.
		AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
		try {
			assertTrue(written.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		main.finish();
		App.instance().onCreate();
		main = Start.launch();
	}
}
