package account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.obvenia.peiwo.R;
import me.zennerel.user.account.activity.CompleteUserProfileActivity;
import me.zennerel.user.account.activity.RegisterActivity;
import me.zennerel.user.account.activity.SetPasswordActivity;
import me.zennerel.user.account.activity.VerifyCaptchaActivity;
import stubserver.BackendState;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ACC-13 (Geetest before an SMS), ACC-14 (register), ACC-15 (the code screen). */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
    private static StubServer server;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void acc14_registerWithPhoneSmsCodeAndPassword() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("what_intent", 1)).setup().get();
        type(register.findViewById(R.id.det_phone_number), "13800138000");
        register.findViewById(R.id.tv_next).performClick();
        Intent verify = next(register);
        assertEquals(VerifyCaptchaActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("86:13800138000", verify.getStringExtra("intentPhoneNumber"));

        VerifyCaptchaActivity code = Robolectric.buildActivity(VerifyCaptchaActivity.class, verify).setup().get();
        type(code.findViewById(R.id.icv), server.state().lastSmsCode("86:13800138000"));
        Intent setPassword = next(code);
        assertEquals(SetPasswordActivity.class.getName(), setPassword.getComponent().getClassName());

        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, setPassword).setup().get();
        type(password.findViewById(R.id.dv_et_pwd), "abc12345");
        password.findViewById(R.id.btn_set_pwd_next).performClick();
        Intent complete = next(password);
        assertEquals(CompleteUserProfileActivity.class.getName(), complete.getComponent().getClassName());

        BackendState.User user = server.state().userByMobile("86:13800138000");
        assertNotNull(user);
        assertEquals(BackendState.md5("abc12345"), user.passwordMd5);
        assertEquals(0, user.state);
    }

    static Intent next(Activity activity) {
        assertTrue("no screen opened from " + activity.getClass().getSimpleName(),
                Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types into the first text field inside the view (the view itself when it is one). */
    static void type(View view, String text) {
        EditText field = field(view);
        assertNotNull("no text field in " + view, field);
        field.requestFocus();
        field.setText(text);
        Backend.await(() -> true, 0);
    }

    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
