/*
 * Drives GameActivity under Robolectric, with an OtherPhone as the second Nearby player. Time
 * advances in 16 ms main-looper frames rather than in real time. openTheGame stores this device as
 * Me/meHash, opens a two-player game and subscribes the other phone first. Tests then tap or
 * ignore the symbols that appear and check the JSON content strings the other phone receives. They
 * also read the loser list through its adapter. The helpers share the symbol view and the other
 * phone, and leave() destroys the activity and disconnects that phone.
 */
package com.velnevia.drunkenmasters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnevia.drunkenmasters.config.Constants;
import com.velnevia.drunkenmasters.objects.Player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Target for playUntil meaning "stop at the first symbol of any kind". A drawable resource id
     * never has this value.
     */
    private static final int ANY = -1;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private ImageView symbol;
    private OtherPhone other;
    /**
     * Uptime when the game was built. The level-factor check counts interval boundaries from here.
     */
    private long opened;

    @Before
    public void openTheGame() {
        // Set before the activity is built, so its first animations already wait on passTime.
        OtherPhone.pauseFrames();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so GameActivity reads this name and hash during setup.
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("userName", "Me").putString("userHash", "meHash").commit();
        ArrayList<Player> players = new ArrayList<>();
        // The other player comes first in the PLAYERS extra. This is the same key and type
        // GroupActivityTest expects the lobby to pass on.
        players.add(new Player("otherHash", "Other"));
        players.add(new Player("meHash", "Me"));
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("PLAYERS", players);
        // Subscribed before the game is built, so it receives every message the game publishes. A
        // phone that subscribes later sees only the latest one, as the first test checks.
        other = new OtherPhone("otherHash", "Other");
        opened = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        symbol = (ImageView) activity.findViewById(R.id.symbol);
        // Runs 100 ms of frames, so work posted during setup has gone through before a test acts.
        OtherPhone.passTime(100);
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
        other.leave();
    }

    private static int drawableOf(ImageView view) {
        // The resource id the drawable was created from is how the tests tell a fly, a dead fly
        // and each power-up apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Plays for up to the given time, tapping each fly that shows so that none escapes. Stops when
     * the symbol shows the given drawable (a fly is then left alone), or after the first symbol
     * for ANY; returns the drawable shown, or 0 when none showed.
     */
    private int playUntil(int drawable, long millis) {
        Drawable seen = symbol.getDrawable();
        // Polls once per frame, so the time played is rounded up to whole frames. For example,
        // 1700 ms runs 107 frames, which is 1712 ms.
        for (int passed = 0; passed < millis; passed += 16) {
            OtherPhone.passTime(16);
            // A new symbol is noticed when the drawable object changes while the view is visible.
            // Waiting therefore depends on the game setting a drawable for each new symbol.
            if (symbol.getDrawable() != seen && symbol.getVisibility() == View.VISIBLE) {
                seen = symbol.getDrawable();
                int shown = drawableOf(symbol);
                // Checked before any tap, so the wanted symbol, even a plain fly, is left
                // untouched for the caller.
                if (shown == drawable) {
                    return shown;
                }
                // Only plain flies are tapped, so none escapes while waiting. Other symbols are
                // left alone.
                if (shown == R.drawable.symbol_main) {
                    symbol.performClick();
                }
                // With ANY, the first symbol is returned after this tap, so a plain fly is already
                // dead when the caller sees it.
                if (drawable == ANY) {
                    return shown;
                }
            }
        }
        return 0;
    }

    private void waitForSymbol(int drawable) {
        // The bound of 600000 ms (10 minutes of frames) keeps a symbol that never appears from
        // hanging the test. playUntil returns 0 and the assertion fails.
        assertEquals(drawable, playUntil(drawable, 600000));
    }

    /** The views of the loser list's rows, as the list shows them. */
    private ArrayList<View> rows() {
        ListView list = (ListView) activity.findViewById(R.id.pussies);
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no view to reuse, so it reflects the
            // adapter's current data.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shows(View row, int id) {
        View view = row.findViewById(id);
        // Walks up from the inner view to the row. The view counts as shown only when it and every
        // parent inside the row are VISIBLE. The id must exist in the row, or findViewById returns
        // null and this throws.
        while (view != row) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
            view = (View) view.getParent();
        }
        return true;
    }

    /** Asserts that no symbol shows while a long time passes. */
    private void assertPlayStopped() {
        // 15 s of frames. A game that is still playing is expected to show a symbol within that
        // span.
        OtherPhone.passTime(15000);
        assertTrue(symbol.getVisibility() != View.VISIBLE);
    }

    private String lastContentReceived() throws Exception {
        ArrayList<String> contents = other.contents();
        // Throws IndexOutOfBoundsException when the other phone has received nothing.
        return contents.get(contents.size() - 1);
    }

    private void otherPublishes(String content) {
        // The content is spliced into the JSON text unescaped, so it must contain no quote or
        // backslash.
        other.publish("{\"content\":\"" + content + "\"}");
        // 100 ms lets the message arrive and the game react before the caller checks.
        OtherPhone.passTime(100);
    }

    @Test
    public void fliesAreKilledUntilOneEscapesAndThePlayerContinues() throws Exception {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.game_layout);
        // Checked right after setup, before any frame has passed.
        assertTrue(layout.getChildAt(0).getAnimation() instanceof android.view.animation.TranslateAnimation);

        waitForSymbol(R.drawable.symbol_main);
        // The fly must lie wholly inside the game layout on both axes.
        assertTrue(symbol.getX() >= 0 && symbol.getX() + symbol.getWidth() <= layout.getWidth());
        assertTrue(symbol.getY() >= 0 && symbol.getY() + symbol.getHeight() <= layout.getHeight());
        symbol.performClick();
        // A tapped fly shows the dead drawable at once and is hidden 1100 ms later.
        assertEquals(R.drawable.symbol_dead, drawableOf(symbol));
        OtherPhone.passTime(1100);
        assertEquals(View.INVISIBLE, symbol.getVisibility());

        waitForSymbol(R.drawable.symbol_main);
        // Waiting past the longest symbol duration without a tap lets this fly escape. The test
        // expects SELF_PUSSY to be published and this player's row to show with a continue button.
        OtherPhone.passTime(Constants.MAX_DURATION_OF_SYMBOL + 500);
        assertEquals(Constants.SELF_PUSSY, lastContentReceived());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pussies_list).getVisibility());
        View row = rows().get(0);
        assertTrue(shows(row, R.id.pussy_self));
        assertTrue(shows(row, R.id.pussy_continue));
        assertPlayStopped();

        // Only this player's own row offers continue. Tapping it publishes PUSSY_CONTINUATION and
        // empties the list.
        row.findViewById(R.id.pussy_continue).performClick();
        OtherPhone.passTime(100);
        assertEquals(Constants.PUSSY_CONTINUATION, lastContentReceived());
        assertTrue(rows().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.pussies_list).getVisibility());
        // a phone that comes later finds only the player's latest message
        OtherPhone late = new OtherPhone("lateHash", "Late");
        OtherPhone.passTime(100);
        assertEquals(Arrays.asList(Constants.PUSSY_CONTINUATION), late.contents());
        late.leave();
        waitForSymbol(R.drawable.symbol_main);

        // the level factor shrinks each LEVEL_FACTOR_CHANGE_INTERVAL since the game opened
        long played = SystemClock.uptimeMillis() - opened;
        // Jumps to 500 ms past the next interval boundary, so the factor has just changed. For
        // example, with an interval of 10000 and 23400 ms played, this passes 10000 - 3400 + 500 =
        // 7100 ms and reaches 30500.
        OtherPhone.passTime(Constants.LEVEL_FACTOR_CHANGE_INTERVAL - played % Constants.LEVEL_FACTOR_CHANGE_INTERVAL + 500);
        // Integer division counts the boundaries crossed: 30500 / 10000 = 3. The factor must then
        // equal LEVEL_FACTOR_CHANGE raised to 3.
        long changes = (SystemClock.uptimeMillis() - opened) / Constants.LEVEL_FACTOR_CHANGE_INTERVAL;
        // levelFactor is private and is read by reflection. The 1e-9 tolerance absorbs rounding
        // between the game's value and Math.pow.
        assertEquals(Math.pow(Constants.LEVEL_FACTOR_CHANGE, changes),
                (double) ReflectionHelpers.getField(activity, "levelFactor"), 1e-9);
    }

    @Test
    public void powerUpsPublishTheLossWithItsTask() throws Exception {
        waitForSymbol(R.drawable.symbol_tits);
        symbol.performClick();
        OtherPhone.passTime(100);
        // The task is read from the full message JSON, because contents() keeps only the content
        // field.
        JSONObject tits = new JSONObject(other.received.get(other.received.size() - 1).getMessage());
        assertEquals(Constants.SELF_TITS, tits.getString("content"));
        // The published task must be one of the TASKS strings. Its index links it to the matching
        // TASKS_SELF entry used below.
        int index = tasks(Constants.TASKS).indexOf(tits.getString("task"));
        assertTrue(index >= 0);
        assertTrue(shows(rows().get(0), R.id.tits_self));
        assertEquals(tits.getString("task"), text(rows().get(0), R.id.tits_self_task));
        assertPlayStopped();
        // Clears this player's own row, so play can go on to the next power-up.
        activity.findViewById(R.id.btn_continue).performClick();

        waitForSymbol(R.drawable.symbol_ass);
        symbol.performClick();
        OtherPhone.passTime(100);
        JSONObject ass = new JSONObject(other.received.get(other.received.size() - 1).getMessage());
        assertEquals(Constants.SELF_ASS, ass.getString("content"));
        index = tasks(Constants.TASKS).indexOf(ass.getString("task"));
        assertTrue(index >= 0);
        // For this power-up, the own row shows the TASKS_SELF text at the same index as the
        // published TASKS text, not the published text itself.
        assertEquals(tasks(Constants.TASKS_SELF).get(index), text(rows().get(0), R.id.ass_self_task));
        activity.findViewById(R.id.btn_continue).performClick();

        waitForSymbol(R.drawable.red_booze);
        symbol.performClick();
        OtherPhone.passTime(100);
        assertEquals(Constants.SELF_RED_BOOZE, lastContentReceived());
        assertTrue(shows(rows().get(0), R.id.red_booze_self));
        assertPlayStopped();
    }

    private ArrayList<String> tasks(ArrayList<Integer> ids) {
        ArrayList<String> tasks = new ArrayList<>();
        for (int id : ids) {
            tasks.add(activity.getString(id));
        }
        return tasks;
    }

    @Test
    public void theEvilFlyStartsAThirtySecondInvasion() {
        waitForSymbol(R.drawable.evil_fly);
        Drawable evilFly = symbol.getDrawable();
        symbol.performClick();
        TextView countdown = (TextView) activity.findViewById(R.id.tv_invasion);
        // The 30 s countdown shows as soon as the evil fly is tapped.
        assertEquals("Invasion: 30s", countdown.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_invasion).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_invasion).getVisibility());
        assertNotNull(activity.findViewById(R.id.iv_invasion).getAnimation());
        // The Vibrator shadow records the last pattern passed to the system vibrator.
        assertArrayEquals(new long[]{0, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200},
                shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // the evil fly fades in 500 ms; the next symbol waits a third of the usual 700 to 5000 ms
        long tapped = SystemClock.uptimeMillis();
        // At 650 ms the evil fly is still the drawable, since the earliest next symbol comes 500 +
        // 700/3 ≈ 733 ms after the tap. The following 1700 ms reach about 2362 ms, past the latest
        // 500 + 5000/3 ≈ 2167 ms.
        OtherPhone.passTime(650);
        assertTrue(symbol.getDrawable() == evilFly);
        assertTrue(playUntil(ANY, 1700) != 0);

        // Targets are measured from the tap. At 10.5 s the countdown reads 20s, at 29.5 s the
        // invasion still shows, and one second later it is gone. With 0 as the target, playUntil
        // plays through and taps flies for the remaining time.
        playUntil(0, tapped + 10500 - SystemClock.uptimeMillis());
        assertEquals("Invasion: 20s", countdown.getText().toString());
        playUntil(0, tapped + 29500 - SystemClock.uptimeMillis());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_invasion).getVisibility());
        playUntil(0, 1000);
        assertEquals(View.GONE, activity.findViewById(R.id.ly_invasion).getVisibility());
    }

    @Test
    public void aGroupPlayersLossPausesTheGameUntilTheyContinue() throws Exception {
        // A phone whose hash is not among the game's players reports a loss, and no row may appear
        // for it.
        OtherPhone stranger = new OtherPhone("strangerHash", "Stranger");
        stranger.publish("{\"content\":\"" + Constants.SELF_PUSSY + "\"}");
        OtherPhone.passTime(100);
        stranger.leave();
        assertTrue(rows().isEmpty());

        // The other player's message carries its own task text, which its row shows under the name
        // Other.
        other.publish(new JSONObject().put("content", Constants.SELF_TITS).put("task", "drinks a shot").toString());
        OtherPhone.passTime(100);
        View row = rows().get(0);
        assertEquals("Other", text(row, R.id.tits_different_pussy_name));
        assertEquals("drinks a shot", text(row, R.id.tits_different_task));
        // Another player's row offers no continue button. Only that player's PUSSY_CONTINUATION
        // clears it.
        assertFalse(shows(row, R.id.pussy_continue));
        assertPlayStopped();

        otherPublishes(Constants.PUSSY_CONTINUATION);
        assertTrue(rows().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.pussies_list).getVisibility());
        // Once the list is empty, a symbol must appear within the longest delay between symbols
        // plus 100 ms.
        assertTrue(playUntil(ANY, Constants.MAX_DELAY_BETWEEN_SYMBOLS_APPEAR + 100) != 0);
    }

    @Test
    public void playStaysStoppedWhileAnyoneIsListed() {
        waitForSymbol(R.drawable.red_booze);
        symbol.performClick();
        otherPublishes(Constants.SELF_PUSSY);
        otherPublishes(Constants.SELF_PUSSY);
        // After this player's red booze and two losses from the other phone, two rows are
        // expected.
        assertEquals(2, rows().size());

        // btn_continue removes one row. With a row still listed, play stays stopped.
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals(1, rows().size());
        assertPlayStopped();

        // Only when the last row is cleared do symbols come back.
        otherPublishes(Constants.PUSSY_CONTINUATION);
        assertTrue(playUntil(ANY, Constants.MAX_DELAY_BETWEEN_SYMBOLS_APPEAR + 100) != 0);
    }

    @Test
    public void aStoppedGameStandsStillAndPlaysOnWhenResumed() {
        // stopped once more before Nearby has connected again
        controller.pause().stop().restart().start().resume().pause().stop();
        // Two minutes of frames while stopped. No fly may escape, so the loser list stays empty.
        OtherPhone.passTime(120000);
        assertTrue(activity.pussies.isEmpty());

        // After this resume, play restarts and a loss from the other phone is listed again.
        controller.restart().start().resume();
        OtherPhone.passTime(100);
        assertTrue(playUntil(ANY, Constants.MAX_DELAY_BETWEEN_SYMBOLS_APPEAR + 100) != 0);
        otherPublishes(Constants.SELF_PUSSY);
        assertEquals(1, rows().size());
    }

    @Test
    public void backLeavesNearbyAndOpensTheMainMenu() throws Exception {
        // Back is expected to leave Nearby and open the main menu. The 400 ms of frames let that
        // work run.
        activity.findViewById(R.id.btn_back).performClick();
        OtherPhone.passTime(400);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Cleared, so only what is published after leaving counts.
        other.received.clear();
        otherPublishes(Constants.SELF_PUSSY);
        // flies escape meanwhile, yet nothing reaches the other phone any more
        OtherPhone.passTime(15000);
        assertTrue(other.received.isEmpty());
        // Every listed loss belongs to this player, because the other phone's SELF_PUSSY never
        // arrived after leaving.
        for (com.velnevia.drunkenmasters.objects.Pussy pussy : activity.pussies) {
            assertEquals("meHash", pussy.player.getHash());
        }
    }
}
