/*
 * Checks two things against the app's real classes under Robolectric. First, a failed HTTP call or
 * a bare HttpException reaches a ToastErrorObserver as a PwError, and its message is shown as a
 * toast. Second, TimeFormatter turns times, durations, birthdays and login stamps into display
 * text. The network test logs in with a wrong password against the shared stub backend and waits
 * for the error to be recorded. The time tests build their expected text from the current clock,
 * and they skip an assertion where the clock would make it ambiguous.
 */
package core;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.event.JsonRxTransformers;
import app.net.observer.impl.ToastErrorObserver;
import app.net.params.RequestParams;
import app.util.TimeFormatter;
import me.zennerel.core.model.PwError;
import me.zennerel.core.model.user.PWTokenModel;
import stubserver.StubServer;
import testing.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the core jobs rest on: server error bodies become PwError; TimeFormatter's texts. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * One stub backend for the whole class, started once in backend(); each network test must
     * reset it before use.
     */
    private static StubServer server;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Test
    public void errorBodyBecomesPwErrorWithTheServersCodeAndMessageAndIsToasted() {
        // The server is static and shared, so state left by earlier tests is wiped before the user
        // is created.
        server.reset();
        server.state().createUser("13800000001", "right");
        AtomicReference<PwError> error = new AtomicReference<>();
        // Sends a password grant with the wrong password for an existing user. ioToMain switches
        // threads, so the result arrives asynchronously and is only seen through the recorder.
        ApiClient.INSTANCE.getApiService().tokenOauth(RequestParams.Factory.create()
                        .put("grant_type", "password").put("mobile", "13800000001").put("password", "wrong")
                        .toRequestBody(false))
                .compose(JsonRxTransformers.Transformers.<PWTokenModel>ioToMain())
                .subscribe(recordingErrorsIn(error));
        // Polls for up to 5 s, because onPwError fires after the request completes on another
        // thread.
        assertTrue(Backend.await(() -> error.get() != null, 5000));
        assertEquals(40006, error.get().getCode());
        assertEquals("账号或密码错误", error.get().getMsg());
        // The PwError keeps the original HTTP failure as its cause, so the server's code and
        // message are read from the error body rather than replacing the exception.
        assertTrue(error.get().getCause() instanceof retrofit2.HttpException);
        // ToastErrorObserver toasts the same message it hands to onPwError; Robolectric's
        // ShadowToast records the latest one.
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    /** A ToastErrorObserver that keeps the PwError handed to its onPwError. */
    private static ToastErrorObserver<PWTokenModel> recordingErrorsIn(AtomicReference<PwError> error) {
        // onSubscribe and onNext are empty, so the only thing observed is the PwError that the
        // base class builds in onError.
        return new ToastErrorObserver<PWTokenModel>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(PWTokenModel model) {
            }

            @Override
            public void onPwError(PwError e) {
                error.set(e);
            }
        };
    }

    @Test
    public void emptyErrorBodyBecomesPwErrorWithTheDefaultMessage() {
        AtomicReference<PwError> error = new AtomicReference<>();
        // Calls onError directly with a 502 and an empty body, so no server round trip is needed.
        // With nothing to parse, the default message is expected in both the error and the toast.
        recordingErrorsIn(error).onError(new retrofit2.HttpException(retrofit2.Response.error(502, okhttp3.ResponseBody.create(null, ""))));
        assertEquals("网络请求失败", error.get().getMsg());
        assertEquals("网络请求失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Formats with the device locale so the expected text matches what TimeFormatter produces on
     * the same JVM.
     */
    private static String pattern(String p, long ms) {
        return new SimpleDateFormat(p, Locale.getDefault()).format(new Date(ms));
    }

    /**
     * Returns today's date at the given clock time with seconds and millis zeroed; todayAt(0, 0)
     * is the start of today.
     */
    private static long todayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void chatTimeIsJustNowTodaysClockYesterdayOrTheDate() {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", TimeFormatter.format(now - 30_000L));
        long midnight = todayAt(0, 0);
        // Skipped during the first minute after midnight, when midnight is under 60 s old and
        // could fall under the just-now case checked above.
        if (now - midnight > 60_000L) {
            assertEquals(pattern("HH:mm", midnight), TimeFormatter.format(midnight));
        }
        assertEquals("昨天", TimeFormatter.format(midnight - 60_000L));
        // Midnight minus 72 h plus 1 h is 01:00 three days back. For example, midnight of 06-10
        // gives 06-07 01:00, expected as "06-07".
        long threeDaysAgo = midnight - 3 * 24 * 3600_000L + 3600_000L;
        assertEquals(pattern("MM-dd", threeDaysAgo), TimeFormatter.format(threeDaysAgo));
    }

    @Test
    public void momentsTimeCountsMinutesAndHoursThenShowsTheDate() {
        long now = System.currentTimeMillis();
        // The extra second keeps the gap at 5 min 1 s, so the time spent between reading now and
        // the call cannot drop it below five minutes.
        assertEquals("5分钟前", TimeFormatter.formatTime(now - 5 * 60_000L - 1000L));
        // Only checked when more than 2 h 1 min have passed today, so the instant two hours ago is
        // still today and not shown as a date.
        if (now - todayAt(0, 0) > 2 * 3600_000L + 60_000L) {
            assertEquals("2小时前", TimeFormatter.formatTime(now - 2 * 3600_000L - 1000L));
        }
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        assertEquals(pattern("yyyy-MM-dd", lastYear.getTimeInMillis()), TimeFormatter.formatTime(lastYear.getTimeInMillis()));
        // The int overload reads seconds: 65 gives 1 min 5 s, "01:05"; 3601 gives 1 h 0 min 1 s,
        // "01:00:01".
        assertEquals("01:05", TimeFormatter.format(65));
        assertEquals("01:00:01", TimeFormatter.format(3601));
    }

    @Test
    public void loginTimeReadsEpochSecondsMillisOrADateText() {
        long now = System.currentTimeMillis();
        // now / 1000 - 301 is an epoch-seconds value 5 min 1 s in the past. The next line passes
        // epoch millis and the one after a date text, so all three input forms are covered;
        // unparsable text gives "".
        assertEquals("5分钟前在线", TimeFormatter.formatLoginTime(String.valueOf(now / 1000 - 301)));
        assertEquals("3小时前在线", TimeFormatter.formatLoginTime(String.valueOf(now - 3 * 3600_000L - 1000L)));
        assertEquals("2天前在线", TimeFormatter.formatLoginTime(pattern("yyyy-MM-dd HH:mm:ss", now - 2 * 24 * 3600_000L - 1000L)));
        assertEquals("", TimeFormatter.formatLoginTime("yesterday"));
    }

    @Test
    public void ageCountsWholeYearsAlsoForBirthdaysInLeapYears() {
        Calendar today = Calendar.getInstance();
        // Steps down from twenty years ago to a year divisible by 4. For example, in 2025 this
        // gives 2005, then 2004, so age is 21.
        int leapYear = today.get(Calendar.YEAR) - 20;
        while (leapYear % 4 != 0) {
            leapYear--;
        }
        int age = today.get(Calendar.YEAR) - leapYear;
        String monthDay = pattern("MM-dd", today.getTimeInMillis());
        // Skipped on 02-29, the one day whose month-day is not in every year.
        if (!"02-29".equals(monthDay)) {
            assertEquals(age, TimeFormatter.calculateAge(leapYear + "-" + monthDay));
        }
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String nextDay = pattern("MM-dd", tomorrow.getTimeInMillis());
        // A birthday tomorrow has not yet come, so one year less is expected. Skipped when
        // tomorrow is 02-29, or is in the next year: on 12-31 tomorrow is 01-01, a birthday
        // already past this year.
        if (!"02-29".equals(nextDay) && tomorrow.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            assertEquals(age - 1, TimeFormatter.calculateAge(leapYear + "-" + nextDay));
        }
        assertEquals(0, TimeFormatter.calculateAge("not a date"));
    }

    @Test
    public void starSignChangesOnItsFirstDay() {
        // Pairs each boundary: 01-19 and 01-20 fall in different signs, as do 12-21 and 12-22. An
        // empty string gives "".
        assertEquals("摩羯座", TimeFormatter.getConstellation("1990-01-19"));
        assertEquals("水瓶座", TimeFormatter.getConstellation("1990-01-20"));
        assertEquals("射手座", TimeFormatter.getConstellation("1990-12-21"));
        assertEquals("摩羯座", TimeFormatter.getConstellation("1990-12-22"));
        assertEquals("", TimeFormatter.getConstellation(""));
    }
}
