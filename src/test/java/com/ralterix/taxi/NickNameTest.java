/*
 * Drives NickNameActivity through Robolectric against the test server. Each test logs a rider in
 * by mobile number and waits for the server's nickname to fill the box. It then types into the box
 * and taps save. A good save is judged by the activity finishing, a blank one by a toast with the
 * spinner still hidden, and an ended session by the activity finishing with LoginActivity as the
 * next started intent.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** NickNameActivity against the server stand-in: load, save, blank input, an expired token. */
@RunWith(TaxiTestRunner.class)
public class NickNameTest {

    /**
     * Reads the nickname box as plain text; used both to wait for a load and to check what a
     * reload shows.
     */
    private static String shown(NickNameActivity screen) {
        return ((EditText) screen.findViewById(R.id.nicknamebox)).getText().toString();
    }

    private static NickNameActivity loaded(String nickname) throws Exception {
        NickNameActivity screen = Robolectric.buildActivity(NickNameActivity.class).setup().get();
        // Ready only once the box holds the expected nickname and the tomloading spinner is GONE,
        // so callers act on the server's answer and not on the empty form; if the wait gives up,
        // the assertion fails.
        assertTrue(Host.waitFor(() -> shown(screen).equals(nickname) && screen.findViewById(R.id.tomloading).getVisibility() == View.GONE));
        return screen;
    }

    private static void save(NickNameActivity screen, String nickname) {
        ((EditText) screen.findViewById(R.id.nicknamebox)).setText(nickname);
        // The click goes through the activity's own save handler, the same path a rider's tap
        // takes.
        screen.findViewById(R.id.buttonsave).performClick();
    }

    private static boolean login(NickNameActivity screen) {
        Intent next = Host.started();
        // True only when the screen is finishing and the next intent from Host names
        // LoginActivity; a null intent counts as not yet.
        return screen.isFinishing() && next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
    }

    @Test
    public void showsTheNicknameAndSavesANewOne() throws Exception {
        Host.server();
        Host.login("13600000521");
        // A new account's nickname comes back as its mobile with four middle digits masked:
        // 13600000521 shows as 136****0521.
        NickNameActivity screen = loaded("136****0521");
        save(screen, "小明");
        // Finishing is the sign that the save succeeded.
        assertTrue(Host.waitFor(screen::isFinishing));
        // What is typed reaches the server as typed, & = + % included.
        NickNameActivity again = loaded("小明");
        save(again, "A&B=1+1 100%");
        assertTrue(Host.waitFor(again::isFinishing));
        loaded("A&B=1+1 100%");
    }

    @Test
    public void blankOrSpacesOnlyShowsTheTipAndSendsNothing() throws Exception {
        Host.server();
        Host.login("13600000522");
        NickNameActivity screen = loaded("136****0522");
        // The empty string and three spaces must both be refused the same way.
        for (String blank : new String[] {"", "   "}) {
            // Clears earlier toasts so each pass checks only its own tip.
            ShadowToast.reset();
            save(screen, blank);
            assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, screen.findViewById(R.id.tomloading).getVisibility());
        }
        // A second with no finish shows that nothing was sent that could have closed the screen.
        Host.pass(1000);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void expiredTokenOpensLoginOnOpenAndOnSave() throws Exception {
        Host.server();
        Host.login("13600000523");
        NickNameActivity screen = loaded("136****0523");
        // The token is overwritten after the load, so only the save request carries the expired
        // session.
        TomMao.setStorage(screen, "token", "expired");
        save(screen, "小红");
        assertTrue(Host.waitFor(() -> login(screen)));

        // A new screen opened while the expired token is still stored checks that opening leads to
        // login too, not only saving.
        NickNameActivity reopened = Robolectric.buildActivity(NickNameActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> login(reopened)));
    }
}
