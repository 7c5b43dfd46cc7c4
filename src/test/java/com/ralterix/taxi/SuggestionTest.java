/*
 * Works SuggestionActivity through its views: two type buttons whose colours swap when tapped, an
 * edit field, a post button, and the loading, post and success boxes. What was sent is checked on
 * the server's list of kept suggestions, filtered by the rider's mobile so that other tests'
 * entries do not count. A blank post and a post with an expired token must both leave that count
 * at zero.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralterix.taxi.tommao.TomMao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** SuggestionActivity against the server stand-in: the type switch, posting, blank content, an expired token. */
@RunWith(TaxiTestRunner.class)
public class SuggestionTest {

    private static long kept(String mobile) {
        // Counts this rider's kept suggestions; each test logs in with a mobile of its own.
        return Host.server().suggestions().stream().filter(s -> s.getString("mobile").equals(mobile)).count();
    }

    /** Background and text colour of a type button, as colour resource ids of the app. */
    private static void assertColours(SuggestionActivity screen, int id, int background, int text) {
        TextView type = screen.findViewById(id);
        // The background is cast to ColorDrawable, so a button without a plain colour background
        // would fail here with a ClassCastException.
        assertEquals(screen.getResources().getColor(background), ((ColorDrawable) type.getBackground()).getColor());
        assertEquals(screen.getResources().getColor(text), type.getCurrentTextColor());
    }

    private static void post(SuggestionActivity screen, String content) {
        ((EditText) screen.findViewById(R.id.edit_content)).setText(content);
        screen.findViewById(R.id.postcontent).performClick();
    }

    @Test
    public void typeSwitchesAndAComplaintIsPostedAndKept() throws Exception {
        Host.server();
        String mobile = "13600000531";
        Host.login(mobile);
        SuggestionActivity screen = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        screen.findViewById(R.id.chooseType1).performClick();
        // The selected button is orange with white text; the other falls back to white with light
        // grey text.
        assertColours(screen, R.id.chooseType1, R.color.colorOrange, R.color.colorWhite);
        assertColours(screen, R.id.chooseType0, R.color.colorWhite, R.color.colorGrayLight);
        screen.findViewById(R.id.chooseType0).performClick();
        assertColours(screen, R.id.chooseType0, R.color.colorOrange, R.color.colorWhite);
        assertColours(screen, R.id.chooseType1, R.color.colorWhite, R.color.colorGrayLight);
        // Type 1 is chosen last, so the suggestion kept below has type 1.
        screen.findViewById(R.id.chooseType1).performClick();

        post(screen, "司机绕路了");
        assertTrue(Host.waitFor(() -> screen.findViewById(R.id.box_success).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, screen.findViewById(R.id.box_post).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loadingBox).getVisibility());
        JSONObject kept = Host.server().suggestions().stream().filter(s -> s.getString("mobile").equals(mobile)).findFirst().get();
        assertEquals("司机绕路了", kept.getString("content"));
        assertEquals(1, kept.getIntValue("type"));
    }

    @Test
    public void blankContentSendsNothingAndAnExpiredTokenOpensLogin() throws Exception {
        Host.server();
        String mobile = "13600000532";
        Host.login(mobile);
        SuggestionActivity screen = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        // Spaces alone count as blank: a toast asks for content, no loading box shows, and after
        // 1000 ms nothing has been kept.
        post(screen, "   ");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loadingBox).getVisibility());
        Host.pass(1000);
        assertEquals(0, kept(mobile));

        // The token is replaced in storage while the screen is open. The next post is refused, the
        // screen finishes and LoginActivity starts.
        TomMao.setStorage(screen, "token", "expired");
        post(screen, "建议增加车辆");
        assertTrue(Host.waitFor(screen::isFinishing));
        Intent next = Host.started();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, kept(mobile));
    }
}
