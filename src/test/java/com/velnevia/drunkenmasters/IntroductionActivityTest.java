/*
 * Checks the continue button of IntroductionActivity. A valid name is stored with a random
 * 15-character letter-and-digit hash and the main menu opens. A one-character name is refused with
 * a toast, and nothing is stored or opened.
 */
package com.velnevia.drunkenmasters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.velnevia.drunkenmasters.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    /**
     * The same preferences file the activity writes to. Robolectric resets application state
     * between tests, so the nulls asserted later start from empty preferences.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

    @Test
    public void storesTheNameWithANewHashAndOpensTheMainMenu() {
        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.playersName)).setText("Anna");
        activity.findViewById(R.id.btn_cntn).performClick();

        assertEquals("Anna", prefs.getString("userName", null));
        // Checks the hash is 15 letters or digits, the alphabet RandomString draws from. The
        // default empty string would fail this match.
        assertTrue(prefs.getString("userHash", "").matches("[A-Za-z0-9]{15}"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aOneCharacterNameIsRefused() {
        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.playersName)).setText("A");
        activity.findViewById(R.id.btn_cntn).performClick();

        assertEquals("Please enter a name!", ShadowToast.getTextOfLatestToast());
        // Neither key is written when the name is refused.
        assertNull(prefs.getString("userName", null));
        assertNull(prefs.getString("userHash", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
