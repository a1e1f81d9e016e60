/*
 * Robolectric tests that drive the account screens end to end against a StubServer started once
 * for the class and reset before each test. Each test sets up users and server flags through
 * server.state(), taps through the real screens and follows the intents each screen starts with
 * next(). It then checks the app's stored login and the server's records, such as password hashes,
 * sessions, uploads and bound numbers. The helpers cover the recurring steps: logging in, waiting
 * for a finished login, entering the SMS code the server recorded, and waiting for dialogs or for
 * screens started for a result.
 */
package account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import app.core.SettingsStore;
import app.util.PrefsUtils;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.LaunchActivity;
import me.obvenia.peiwo.setting.activity.AccountInfoActivity;
import me.zennerel.user.account.activity.CompleteUserProfileActivity;
import me.zennerel.user.account.activity.GetCaptchaActivity;
import me.zennerel.user.account.activity.LoginActivity;
import me.zennerel.user.account.activity.LoginProblemActivity;
import me.zennerel.user.account.activity.ModifyPasswordActivity;
import me.zennerel.user.account.activity.SetPasswordActivity;
import me.zennerel.user.account.activity.SwitchAccountActivity;
import me.zennerel.user.account.activity.VerifyCaptchaActivity;
import stubserver.BackendState;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.next;
import static testing.Screens.type;

/** ACC-16 … ACC-22: forgotten password, profile completion, required phone, customer service, switch account, account security, password change. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityJobsTest {
    /**
     * The number in the form the server keeps it, with the country code and a colon first; screens
     * are typed only the part after the colon.
     */
    private static final String PHONE = "86:13800138000";
    private static StubServer server;

    @BeforeClass
    public static void backend() {
        // Shared by all tests in the class; setUp empties it with reset before each one.
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        // Granted before each test so the screens' permission checks pass without a prompt; acc19
        // expects a direct CALL intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    /** Logs in on the login screen with a phone number (or user id) and password. */
    private static LoginActivity logIn(String account, String password) {
        // setup() takes the screen through create, start and resume, so its views exist before
        // typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.findViewById(R.id.et_phone), account);
        type(login.findViewById(R.id.det_password), password);
        login.findViewById(R.id.iv_user_agreement).performClick();
        login.findViewById(R.id.btn_login).performClick();
        // Returns without waiting; callers either follow next() to the screen it opens or wait
        // with assertLoggedIn.
        return login;
    }

    /** A registered user with a completed profile, logged in on the login screen. */
    private static BackendState.User loggedIn(String phone, String password) {
        BackendState.User user = server.state().createUser(phone, password).user;
        assertLoggedIn(logIn(user.phone, password), user);
        return user;
    }

    /** The screen finished the login as this user. */
    private static void assertLoggedIn(Activity screen, BackendState.User user) {
        // Both conditions must hold at the same time within 8 s: the screen is closing and
        // SettingsStore holds this user's id.
        assertTrue(Backend.await(() -> screen.isFinishing() && SettingsStore.INSTANCE.getUserId() == user.userId, 8000));
        // The stored access token must name a session the server still counts as active, so a
        // login that saved an old or unknown token fails here.
        assertNotNull(server.state().activeSession(SettingsStore.INSTANCE.getAccessToken()));
    }

    private static String screen(Intent intent) {
        // Explicit intents are compared by the class name of their target screen.
        return intent.getComponent().getClassName();
    }

    /** Types the code the stand-in "sent" into the code screen the intent opens; returns the code screen. */
    private static VerifyCaptchaActivity enterSmsCode(Intent verify, String phone) {
        assertEquals(VerifyCaptchaActivity.class.getName(), screen(verify));
        // The code screen is started with the intent the previous screen built, so it keeps that
        // flow's extras such as what_intent.
        VerifyCaptchaActivity code = Robolectric.buildActivity(VerifyCaptchaActivity.class, verify).setup().get();
        // The code typed is the one the server last recorded for this number, so a send must
        // already have happened.
        type(code.findViewById(R.id.icv), server.state().lastSmsCode(phone));
        return code;
    }

    private static AlertDialog latestAlert() {
        // Only the newest dialog is checked, so a different dialog shown after the alert makes
        // this wait fail after 5 s.
        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Forgotten password: the problem screen opens the number screen with what_intent 2, the
     * number and SMS code lead to SetPasswordActivity, and saving a new password logs the user in
     * and changes the hash on the server.
     */
    @Test
    public void acc16_resetForgottenPasswordBySmsLogsIn() {
        BackendState.User user = server.state().createUser(PHONE, "oldpass1").user;
        LoginProblemActivity problem = Robolectric.buildActivity(LoginProblemActivity.class).setup().get();
        problem.findViewById(R.id.rl_forget_pwd).performClick();
        Intent captcha = next(problem);
        assertEquals(2, captcha.getIntExtra("what_intent", 0));

        GetCaptchaActivity get = Robolectric.buildActivity(GetCaptchaActivity.class, captcha).setup().get();
        type(get.findViewById(R.id.det_phone_number), "13800138000");
        get.findViewById(R.id.tv_next).performClick();
        // Read inside out: the number screen's next intent opens the code screen, and the code
        // screen's next intent is the set-password screen.
        Intent setPassword = next(enterSmsCode(next(get), PHONE));
        assertEquals(SetPasswordActivity.class.getName(), screen(setPassword));

        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, setPassword).setup().get();
        type(password.findViewById(R.id.dv_et_pwd), "newpass2");
        password.findViewById(R.id.btn_set_pwd_next).performClick();
        assertLoggedIn(password, user);
        // The server keeps an MD5 hash, so the check compares it with BackendState.md5 of the new
        // password.
        assertEquals(BackendState.md5("newpass2"), user.passwordMd5);
    }

    /**
     * state 0, no name and gender 0 make the login route to CompleteUserProfileActivity instead of
     * finishing.
     */
    @Test
    public void acc17_completeProfileWithNameGenderAndAvatar() throws IOException {
        BackendState.User user = server.state().createUser(PHONE, "abc12345").user;
        user.state = 0;
        user.name = null;
        user.gender = 0;
        Intent complete = next(logIn(user.phone, "abc12345"));
        assertEquals(CompleteUserProfileActivity.class.getName(), screen(complete));
        CompleteUserProfileActivity profile = Robolectric.buildActivity(CompleteUserProfileActivity.class, complete).setup().get();

        profile.findViewById(R.id.fl_portrait).performClick();
        // Waits for the picker started with request code 8000, passing over anything started with
        // other codes.
        ShadowActivity.IntentForResult album = startedForResult(profile, 8000);
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(profile).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Collections.singletonList(picked.getPath()))));
        ShadowActivity.IntentForResult crop = startedForResult(profile, UCrop.REQUEST_CROP);
        // The crop request names where the output should go; the test writes the cropped bytes
        // there itself after creating the folders.
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        byte[] avatar = "cropped avatar".getBytes(StandardCharsets.UTF_8);
        new File(cropped.getPath()).getParentFile().mkdirs();
        Files.write(new File(cropped.getPath()).toPath(), avatar);
        // Returning the same uri completes the crop; the screen then uploads the file and shows
        // the toast awaited below.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        assertTrue(Backend.await(() -> "上传照片成功".equals(ShadowToast.getTextOfLatestToast()), 8000));

        type(profile.findViewById(R.id.et_user_nickname), "小明");
        profile.findViewById(R.id.rl_select_user_gender).performClick();
        // The first entry of the gender list is picked, and the server afterwards holds gender 1
        // for it.
        latestAlert().getListView().performItemClick(null, 0, 0);
        profile.findViewById(R.id.btn_complete).performClick();
        // Completing asks for confirmation, and only the positive button sends the profile.
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();

        assertLoggedIn(profile, user);
        assertEquals("小明", user.name);
        assertEquals(1, user.gender);
        assertEquals(1, user.state);
        // The server must hold exactly the cropped bytes, not the picked file's.
        assertArrayEquals(avatar, server.state().upload(user.avatar));
    }

    /** The screen the activity started for this request code (screens started before it are passed over). */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) {
        // Entries started with other codes are taken out so that the next peek sees the following
        // one; waiting for UCrop.REQUEST_CROP thus skips anything started before the crop with a
        // different code.
        assertTrue(Backend.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
            if (started != null && started.requestCode != requestCode) {
                shadowOf(activity).getNextStartedActivityForResult();
                return false;
            }
            return started != null;
        }, 5000));
        // Takes the matching entry out, so a later call for the same code waits for a new start.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * With the server requiring a mobile number, a social user without one who logs in by user id
     * is sent to GetCaptchaActivity with what_intent 8; after the SMS code the number is bound
     * and, with state 0, profile completion follows.
     */
    @Test
    public void acc18_bindPhoneWhenTheServerRequiresOne() {
        server.state().setRequireMobile(true);
        BackendState.User user = server.state().createSocialUser(5, "hw-open-1").user;
        user.setPassword("abc12345");
        user.state = 0;
        // The account typed on the login screen is the user id as text.
        Intent captcha = next(logIn(String.valueOf(user.userId), "abc12345"));
        assertEquals(GetCaptchaActivity.class.getName(), screen(captcha));
        assertEquals(8, captcha.getIntExtra("what_intent", 0));

        GetCaptchaActivity get = Robolectric.buildActivity(GetCaptchaActivity.class, captcha).setup().get();
        type(get.findViewById(R.id.det_phone_number), "13800138000");
        get.findViewById(R.id.tv_next).performClick();
        Intent after = next(enterSmsCode(next(get), PHONE));

        assertEquals(CompleteUserProfileActivity.class.getName(), screen(after));
        assertEquals(PHONE, user.mobile());
    }

    /**
     * After reset no user exists, so the reset flow must stop at the number screen with a toast,
     * no SMS sent and no further screen.
     */
    @Test
    public void resettingThePasswordOfAnUnregisteredPhoneIsRefused() {
        GetCaptchaActivity get = Robolectric.buildActivity(GetCaptchaActivity.class,
                new Intent().putExtra("what_intent", 2)).setup().get();
        type(get.findViewById(R.id.det_phone_number), "13800138000");
        get.findViewById(R.id.tv_next).performClick();
        assertTrue(Backend.await(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(server.state().smsSent().isEmpty());
        assertNull(shadowOf(get).getNextStartedActivity());
    }

    /**
     * holder already owns the number the social user is asked to bind; the conflict alert comes
     * before any SMS, and only after confirming does the number move, leaving holder with an empty
     * one.
     */
    @Test
    public void aRequiredPhoneHeldByAnotherAccountIsTakenOverOnlyAfterConfirming() {
        server.state().setRequireMobile(true);
        BackendState.User holder = server.state().createUser(PHONE, "holder1").user;
        BackendState.User user = server.state().createSocialUser(5, "hw-open-1").user;
        user.setPassword("abc12345");
        GetCaptchaActivity get = Robolectric.buildActivity(GetCaptchaActivity.class,
                next(logIn(String.valueOf(user.userId), "abc12345"))).setup().get();
        type(get.findViewById(R.id.det_phone_number), "13800138000");
        get.findViewById(R.id.tv_next).performClick();

        AlertDialog conflict = latestAlert();
        assertTrue(server.state().smsSent().isEmpty());
        conflict.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The returned code screen is not needed; entering the code is what completes the
        // takeover.
        enterSmsCode(next(get), PHONE);

        assertTrue(Backend.await(() -> PHONE.equals(user.mobile()), 8000));
        assertEquals("", holder.mobile());
    }

    @Test
    public void acc19_customerServiceDialsCopiesFromTheServersContacts() {
        // Two contact entries are added; the first row is expected to dial and the second to copy,
        // in the order added.
        server.state().addContactWay(1, "客服电话", "4001234567");
        server.state().addContactWay(3, "客服微信", "peiwo_kefu");
        // Launching the start screen fetches the contacts into the serviceContact preference; the
        // wait makes sure that is done before the problem screen reads them.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(Backend.await(() -> !PrefsUtils.INSTANCE.getString2(RuntimeEnvironment.getApplication(), "serviceContact", "").isEmpty(), 8000));

        LoginProblemActivity problem = Robolectric.buildActivity(LoginProblemActivity.class).setup().get();
        problem.findViewById(R.id.rl_other_help).performClick();
        RecyclerView rows = contactRows(problem);
        assertEquals("客服电话", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        rows.getChildAt(0).performClick();
        // The first row starts a CALL intent whose tel: uri holds its number.
        Intent call = shadowOf(problem).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:4001234567", call.getDataString());

        problem.findViewById(R.id.rl_other_help).performClick();
        contactRows(problem).getChildAt(1).performClick();
        ClipboardManager clipboard = (ClipboardManager) problem.getSystemService(Context.CLIPBOARD_SERVICE);
        // The second row's value lands on the clipboard as the text of the first clip item.
        assertEquals("peiwo_kefu", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static RecyclerView contactRows(LoginProblemActivity problem) {
        // Waits until a visible DialogFragment shows at least one contact row, then looks it up
        // again to return its list.
        assertTrue(Backend.await(() -> {
            DialogFragment f = (DialogFragment) problem.getSupportFragmentManager().getFragments().stream()
                    .filter(x -> x instanceof DialogFragment && x.isVisible()).findFirst().orElse(null);
            return f != null && ((RecyclerView) f.getView().findViewById(R.id.recycler_service_contact)).getChildCount() > 0;
        }, 5000));
        DialogFragment dialog = (DialogFragment) problem.getSupportFragmentManager().getFragments().stream()
                .filter(x -> x instanceof DialogFragment && x.isVisible()).findFirst().get();
        return dialog.getView().findViewById(R.id.recycler_service_contact);
    }

    @Test
    public void acc20_switchToAnotherSavedAccount() {
        // Two logins in a row leave both accounts saved on the device, with the second one logged
        // in.
        BackendState.User first = loggedIn("86:13700137000", "first11");
        loggedIn("86:13600136000", "second22");

        SwitchAccountActivity switcher = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        RecyclerView rows = switcher.findViewById(R.id.rc_switch_account);
        // One row per saved account is expected.
        assertTrue(Backend.await(() -> rows.getChildCount() == 2, 5000));
        View firstRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            String number = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_switch_account_number)).getText().toString();
            // Rows are matched by the user id in their number text, not by position, as their
            // order is not asserted.
            if (number.contains(String.valueOf(first.userId))) {
                firstRow = rows.getChildAt(i);
            }
        }
        assertNotNull(firstRow);
        firstRow.performClick();

        assertLoggedIn(switcher, first);
        // Switching has to reuse the first user's session: at least one of the server's sessions
        // for that user is marked as touched.
        assertTrue(server.state().sessions(first.userId).stream().anyMatch(session -> session.touchedAt != 0));
    }

    @Test
    public void acc21_accountInfoShowsPhoneCertificationAndOpensPasswordChange() {
        BackendState.User user = loggedIn(PHONE, "abc12345");
        // Certification is set on the server after login, and the screen opened next must show it.
        server.state().setCertified(user, true);

        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        TextView phone = info.findViewById(R.id.tv_bind_phone_status);
        TextView certification = info.findViewById(R.id.tv_bind_certification);
        // Only the ending 8000 of the number is checked, so the rest of the line may be formatted
        // any way.
        assertTrue(Backend.await(() -> phone.getText().toString().endsWith("8000")
                && "已认证".equals(certification.getText().toString()), 5000));

        info.findViewById(R.id.tv_pwd_reset).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), screen(next(info)));
    }

    /**
     * A correct old password: the screen closes, a success toast shows and the server's hash
     * becomes that of the new password.
     */
    @Test
    public void acc22_changePassword() {
        BackendState.User user = loggedIn(PHONE, "abc12345");
        ModifyPasswordActivity modify = changePassword("abc12345", "xyz67890");
        assertTrue(Backend.await(() -> modify.isFinishing(), 5000));
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals(BackendState.md5("xyz67890"), user.passwordMd5);
    }

    /**
     * A wrong old password: the server refuses, the hash stays that of the original and the screen
     * stays open.
     */
    @Test
    public void changingThePasswordWithAWrongOldOneIsRefused() {
        BackendState.User user = loggedIn(PHONE, "abc12345");
        ModifyPasswordActivity modify = changePassword("wrong999", "xyz67890");
        assertTrue(Backend.await(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(BackendState.md5("abc12345"), user.passwordMd5);
        assertFalse(modify.isFinishing());
    }

    private static ModifyPasswordActivity changePassword(String old, String password) {
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(modify.findViewById(R.id.dv_et_old_pwd), old);
        type(modify.findViewById(R.id.dv_et_new_pwd), password);
        type(modify.findViewById(R.id.dv_et_repeat_pwd), password);
        // Returns right after the tap; each test waits for the outcome it expects.
        modify.findViewById(R.id.tv_complete).performClick();
        return modify;
    }
}
