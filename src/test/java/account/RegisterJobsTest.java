/*
 * Drives the phone registration screens under Robolectric against a stub backend, which is started
 * once for the class and reset before each test. Each test opens a screen with an intent carrying
 * what_intent 1, types into its fields and clicks, then follows the activity it started through
 * Screens.next into the next screen. The checks read the backend's state afterwards: the users it
 * created, the order of the requests it received and the codes it sent. The sign-in test changes
 * static configuration and restores it in a finally block, because later tests in the same process
 * share those fields.
 */
package account;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.core.AppConfig;
import me.obvenia.peiwo.R;
import me.zennerel.core.device.DeviceHelper;
import me.zennerel.user.account.activity.CompleteUserProfileActivity;
import me.zennerel.user.account.activity.RegisterActivity;
import me.zennerel.user.account.activity.SetPasswordActivity;
import me.zennerel.user.account.activity.VerifyCaptchaActivity;
import stubserver.BackendState;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.next;
import static testing.Screens.type;

/** ACC-12 (Huawei ID), ACC-13 (Geetest before an SMS), ACC-14 (register), ACC-15 (the code screen). */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
    /**
     * The phone in the joined form the screens hand to each other: country code, a colon, then the
     * number. registerScreen types only the number part, while the code screen and the backend
     * lookups use this whole form.
     */
    private static final String PHONE = "86:13800138000";
    /**
     * Shared by every test in the class; nothing here stops it after the last test.
     */
    private static StubServer server;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        // Runs before each test, because the assertions below read the server's request log and
        // sent codes and must not see an earlier test's traffic.
        server.reset();
        // Granted up front so that the screens' permission checks for these succeed without a
        // runtime request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the register screen through create, start and resume, then types the bare number into
     * the phone field. Callers click Next themselves.
     */
    private static RegisterActivity registerScreen(String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("what_intent", 1)).setup().get();
        type(register.findViewById(R.id.det_phone_number), phone);
        return register;
    }

    /**
     * Opens the code-entry screen directly for PHONE, skipping the register step. The resend test
     * passes a countdown of 0 and the wrong-code test passes 60000.
     */
    private static VerifyCaptchaActivity codeScreen(long countdown) {
        return Robolectric.buildActivity(VerifyCaptchaActivity.class, new Intent()
                .putExtra("what_intent", 1).putExtra("intentPhoneNumber", PHONE)
                .putExtra("intentCountdownTime", countdown)).setup().get();
    }

    @Test
    public void acc12_huaweiSignInFromRegisterScreenOpensProfileCompletion() {
        // Saved so that the finally block can put the static flavor back for the tests that run
        // after this one.
        String flavor = AppConfig.FLAVOR;
        try {
            AppConfig.FLAVOR = "huawei";
            ShadowBuild.setManufacturer("HUAWEI");
            // Clears the static romType that DeviceHelper holds, so it carries no value set before
            // the manufacturer changed. The finally block clears it again.
            ReflectionHelpers.setStaticField(DeviceHelper.class, "romType", null);
            // Seeds the account that the sign-in returns. Its open id "hw-open-1" is the key the
            // backend lookup below uses.
            HMSAgent.Hwid.setSignInAccount(new SignInHuaweiId("hw-open-1", "hw-token", "华为用户", "http://img/hw.png", 0));

            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                    new Intent().putExtra("what_intent", 1)).setup().get();
            register.findViewById(R.id.iv_huawei_login).performClick();
            assertEquals(CompleteUserProfileActivity.class.getName(), next(register).getComponent().getClassName());

            // Looks the created user up by SNS type 5 and the seeded open id. The name must equal
            // the display name given in the seeded account.
            BackendState.User user = server.state().userBySns(5, "hw-open-1");
            assertNotNull(user);
            assertEquals("华为用户", user.name);
        } finally {
            AppConfig.FLAVOR = flavor;
            ReflectionHelpers.setStaticField(DeviceHelper.class, "romType", null);
            HMSAgent.Hwid.setSignInAccount(null);
        }
    }

    @Test
    public void acc13_smsIsSentOnlyWithThePassedGeetestCheck() {
        RegisterActivity register = registerScreen("13800138000");
        register.findViewById(R.id.tv_next).performClick();
        // Blocks until the register screen starts its next activity, so the whole request chain
        // has reached the server before its log is read.
        next(register);

        List<StubServer.StubRequest> requests = server.requests();
        // Each index is -1 when that path never appears.
        int check = indexOf(requests, "v1/accounts/captcha");
        int geetest = indexOf(requests, "v1/accounts/getcaptcha");
        int sms = indexOf(requests, "v1/accounts/sms");
        // check >= 0 together with the two strict comparisons means all three requests are present
        // and arrive in this order: the captcha check, the challenge fetch, then the SMS request.
        assertTrue(check >= 0 && check < geetest && geetest < sms);
        StubServer.StubRequest send = requests.get(sms);
        String challenge = send.param("geetest_challenge");
        assertFalse(challenge.isEmpty());
        // The stub accepts a check only when geetest_validate is the md5 of the challenge joined
        // with the state's geetest id. Matching it here shows the app sent the values of a passed
        // check.
        assertEquals(BackendState.md5(challenge + server.state().geetestId()), send.param("geetest_validate"));
        assertNotNull(server.state().lastSmsCode(PHONE));
    }

    @Test
    public void acc14_registerWithPhoneSmsCodeAndPassword() {
        RegisterActivity register = registerScreen("13800138000");
        register.findViewById(R.id.tv_next).performClick();
        Intent verify = next(register);
        assertEquals(VerifyCaptchaActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(PHONE, verify.getStringExtra("intentPhoneNumber"));

        VerifyCaptchaActivity code = Robolectric.buildActivity(VerifyCaptchaActivity.class, verify).setup().get();
        // Types the code the stub last issued for PHONE. Completing the input is what moves the
        // screen on, so next(code) can pick up the password screen.
        type(code.findViewById(R.id.icv), server.state().lastSmsCode(PHONE));
        Intent setPassword = next(code);
        assertEquals(SetPasswordActivity.class.getName(), setPassword.getComponent().getClassName());

        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, setPassword).setup().get();
        type(password.findViewById(R.id.dv_et_pwd), "abc12345");
        password.findViewById(R.id.btn_set_pwd_next).performClick();
        assertEquals(CompleteUserProfileActivity.class.getName(), next(password).getComponent().getClassName());

        BackendState.User user = server.state().userByMobile(PHONE);
        assertNotNull(user);
        // The server keeps the md5 of the password, not the plain text.
        assertEquals(BackendState.md5("abc12345"), user.passwordMd5);
    }

    @Test
    public void acc15_resendAndVoiceCodeReplaceTheCodeThatIsTyped() {
        // Issues a first code straight on the server, so one already exists for the resend to
        // replace. The awaits below count it, expecting 2 messages sent after the resend and 3
        // after the voice request.
        String first = server.state().sendSmsCode(PHONE, 1, false).code;
        VerifyCaptchaActivity code = codeScreen(0);

        TextView resend = code.findViewById(R.id.tv_reget_verify_code);
        resend.performClick();
        // Backend.await polls for up to 8000 ms. After the resend, the button must be disabled
        // while its countdown runs again.
        assertTrue(Backend.await(() -> server.state().smsSent().size() == 2 && !resend.isEnabled(), 8000));
        assertTrue(resend.getText().toString().endsWith("重新获取"));
        code.findViewById(R.id.tv_get_voice_captcha).performClick();
        assertTrue(Backend.await(() -> server.state().smsSent().size() == 3, 8000));
        BackendState.SmsCode voice = server.state().lastSms(PHONE);
        assertTrue(voice.voice);
        // Once the voice code is issued, the first code no longer validates for PHONE.
        assertFalse(server.state().smsCodeValid(PHONE, first));

        type(code.findViewById(R.id.icv), voice.code);
        assertEquals(SetPasswordActivity.class.getName(), next(code).getComponent().getClassName());
    }

    @Test
    public void acc15_wrongCodeIsRefusedWithTheServersMessage() {
        String sent = server.state().sendSmsCode(PHONE, 1, false).code;
        VerifyCaptchaActivity code = codeScreen(60000);
        // Chooses a six-digit code that can never equal the sent one: "111111" if the server
        // happened to send "000000", otherwise "000000".
        type(code.findViewById(R.id.icv), sent.equals("000000") ? "111111" : "000000");
        assertTrue(Backend.await(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()), 8000));
        // Refusing the code must leave the screen where it is, with no activity started.
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void registeringAnAlreadyRegisteredPhoneIsRefused() {
        // Registers PHONE beforehand, so the register flow meets an existing account.
        server.state().createUser(PHONE, "secret1");
        RegisterActivity register = registerScreen("13800138000");
        register.findViewById(R.id.tv_next).performClick();

        assertTrue(Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 8000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("该手机号已绑定其他账号。若继续操作，将解绑原账号。",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refusal happens before any SMS is sent and before the code screen opens.
        assertTrue(server.state().smsSent().isEmpty());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void registerScreenTakesACountryCodeWithoutANumber() {
        // An intent phone of "852:" has a country code and an empty number. The screen shows the
        // code with a plus sign and leaves the number input empty.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent()
                .putExtra("what_intent", 1).putExtra("intentPhoneNumber", "852:")).setup().get();
        assertEquals("+852", ((TextView) register.findViewById(R.id.tv_country_code)).getText().toString());
        assertEquals("", register.getInputPhoneNumber());
    }

    /**
     * Returns the index of the first logged request whose path equals the given path with a
     * leading slash, or -1 if none does. For example, "v1/accounts/sms" matches a request logged
     * as "/v1/accounts/sms".
     */
    private static int indexOf(List<StubServer.StubRequest> requests, String path) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).path.equals("/" + path)) {
                return i;
            }
        }
        return -1;
    }
}
