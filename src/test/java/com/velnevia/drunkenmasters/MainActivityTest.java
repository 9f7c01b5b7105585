/*
 * Checks the routing of MainActivity. With no stored name, it finishes and opens the introduction.
 * With a stored name, both menu buttons open GroupActivity, told apart by the INTENT_TYPE extra.
 */
package com.velnevia.drunkenmasters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velnevia.drunkenmasters.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void newUserIsSentToTheIntroduction() {
        // No name is stored in this test's preferences, so onCreate takes the introduction branch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(IntroductionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void knownUserHostsOrJoinsFromTheMainMenu() {
        // commit puts the name in place before onCreate reads it. The hash plays no part in that
        // branch.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("userName", "Anna").putString("userHash", "abc").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btn_host).performClick();
        // getNextStartedActivity removes the intent it returns, so reading after each click pairs
        // each intent with its own button.
        Intent host = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.btn_join).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();

        assertEquals(GroupActivity.class.getName(), host.getComponent().getClassName());
        assertEquals("start", host.getStringExtra("INTENT_TYPE"));
        assertEquals(GroupActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("join", join.getStringExtra("INTENT_TYPE"));
    }
}
