package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Login through the server stand-in: error 44, the SMS code, a wrong code, a bad number. */
@RunWith(TaxiTestRunner.class)
public class LoginTest {

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * Fills in both fields; an empty captcha stands for a field the rider has not touched.
     */
    private static void type(LoginActivity login, String mobile, String captcha) {
        ((EditText) login.findViewById(R.id.editTextMobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.editTextCaptcha)).setText(captcha);
    }

    @Test
    public void riderWithoutTokenIsSentToLoginThenLogsInWithTheSmsCode() throws Exception {
        Host.server();
        // MainActivity is put on top of the task list before it opens without a token.
        Host.top(MainActivity.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = null;
        // waitFor with a condition that never holds just runs the main looper for its full 15 s.
        // After that, started intents are drained, skipping those with no component or another
        // class, until one for LoginActivity is found.
        for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; ) {
            Host.waitFor(() -> false);
            next = Host.started();
            while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(LoginActivity.class.getName()))) {
                next = Host.started();
            }
        }
        LoginActivity login = Host.open(next);

        String mobile = "13912345678";
        type(login, mobile, "");
        login.findViewById(R.id.textViewGetCaptcha).performClick();
        // The code has arrived and the loading overlay is gone, so the request has finished.
        assertTrue(Host.waitFor(() -> Host.server().lastSmsCode(mobile) != null && login.findViewById(R.id.loadingBox).getVisibility() == View.GONE));
        // Three seconds on the looper's clock start the countdown text.
        Host.pass(3000);
        assertTrue(text(login, R.id.textViewGetCaptcha), text(login, R.id.textViewGetCaptcha).endsWith("秒后可重新获取"));
        // Tapping again while the countdown runs asks for no second code.
        int asked = Host.server().requests("getcaptcha");
        // A tap during the countdown must neither reach the server nor show a tip.
        login.findViewById(R.id.textViewGetCaptcha).performClick();
        InServiceTest.settle();
        assertEquals(asked, Host.server().requests("getcaptcha"));
        assertEquals("", text(login, R.id.textViewTipsLogin));

        type(login, mobile, Host.server().lastSmsCode(mobile));
        login.findViewById(R.id.textViewLogin).performClick();
        // The right code ends LoginActivity, opens MainActivity and stores a 32-character token.
        assertTrue(Host.waitFor(login::isFinishing));
        assertEquals(MainActivity.class.getName(), Host.started().getComponent().getClassName());
        assertEquals(32, TomMao.getStorage(login, "token").length());
    }

    @Test
    public void wrongCodeShowsTheServersMessage() throws Exception {
        Host.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String mobile = "13700001111";
        type(login, mobile, "");
        login.findViewById(R.id.textViewGetCaptcha).performClick();
        assertTrue(Host.waitFor(() -> Host.server().lastSmsCode(mobile) != null));
        // Picks whichever of the two codes differs from the one sent, so the typed code is always
        // wrong.
        String wrong = Host.server().lastSmsCode(mobile).equals("000000") ? "111111" : "000000";
        type(login, mobile, wrong);
        login.findViewById(R.id.textViewLogin).performClick();
        assertTrue(Host.waitFor(() -> text(login, R.id.textViewTipsLogin).equals("验证码错误")));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void invalidNumberShowsTheMobileTipAndSendsNothing() throws Exception {
        Host.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Seven digits fail the local check before any request is made.
        type(login, "1234567", "");
        login.findViewById(R.id.textViewGetCaptcha).performClick();
        assertEquals("请输入正确手机号码", text(login, R.id.textViewTipsMobile));
        assertEquals(View.GONE, login.findViewById(R.id.loadingBox).getVisibility());
        // No code was recorded for the number, so nothing was sent.
        assertNull(Host.server().lastSmsCode("1234567"));
    }
}
