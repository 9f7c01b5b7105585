/*
 * Checks GroupActivity both as host and as guest, with an OtherPhone on the far side of Nearby.
 * Tests publish JSON messages with a content field and read the lobby list rows as text. open
 * stores the player's name and hash and builds the activity with the INTENT_TYPE the menu would
 * pass. passTime then advances frames, so advertisements, join requests and the start signal flow
 * on the main looper. Frames are paused before each test. Afterwards the activity is destroyed and
 * any second phone is disconnected.
 */
package com.velnevia.drunkenmasters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnevia.drunkenmasters.config.Constants;
import com.velnevia.drunkenmasters.messages.MessageObject;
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

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    /**
     * A join request holds only the content field. The sender's hash and name travel in the
     * MessageObject wrapper.
     */
    private static final String JOIN = "{\"content\":\"" + Constants.GAME_SESSION_JOIN_REQUESTS + "\"}";

    private ActivityController<GroupActivity> controller;
    private OtherPhone other;

    private GroupActivity open(String type, String hash, String name) {
        // commit writes synchronously, so the activity built next reads this name and hash.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("userName", name).putString("userHash", hash).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("INTENT_TYPE", type);
        controller = Robolectric.buildActivity(GroupActivity.class, intent).setup();
        OtherPhone.passTime(100);
        return controller.get();
    }

    @Before
    public void pauseFrames() {
        OtherPhone.pauseFrames();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
        // Null in tests that open no second phone.
        if (other != null) {
            other.leave();
        }
    }

    private static ArrayList<String> rows(GroupActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.group);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row must be a TextView, with text such as "1. Host (host)".
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /**
     * Builds a host advertisement with the host's name and a guests array holding one guest with
     * userHash and userName.
     */
    private static String advertisement(String guestHash, String guestName) throws Exception {
        JSONObject guest = new JSONObject().put("userHash", guestHash).put("userName", guestName);
        return new JSONObject().put("content", Constants.ADVERTISING_MESSAGE).put("userName", "Host")
                .put("guests", new org.json.JSONArray().put(guest)).toString();
    }

    @Test
    public void hostAdvertisesTakesAJoiningPlayerAndStartsTheGame() throws Exception {
        GroupActivity activity = open("start", "hostHash", "Host");
        other = new OtherPhone("guestHash", "Guest");
        View start = activity.findViewById(R.id.btn_start);
        assertEquals(Arrays.asList("1. Host (host)"), rows(activity));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertNotNull(start.getAnimation());

        // One advertising interval makes the host publish once. With no guests yet, its guests
        // array is empty.
        OtherPhone.passTime(Constants.SESSION_ADVERTISING_INTERVAL);
        MessageObject ad = other.received.get(0);
        JSONObject adJson = new JSONObject(ad.getMessage());
        assertEquals(Constants.ADVERTISING_MESSAGE, adJson.getString("content"));
        assertEquals("Host", adJson.getString("userName"));
        assertEquals("hostHash", ad.getUserId());
        assertEquals(0, adJson.getJSONArray("guests").length());

        // The same join request sent twice must still list the guest only once.
        other.publish(JOIN);
        other.publish(JOIN);
        // The next advertisement carries the accepted guest.
        OtherPhone.passTime(Constants.SESSION_ADVERTISING_INTERVAL);
        assertEquals(Arrays.asList("1. Host (host)", "2. Guest"), rows(activity));
        JSONObject guests = new JSONObject(other.received.get(other.received.size() - 1).getMessage())
                .getJSONArray("guests").getJSONObject(0);
        assertEquals("guestHash", guests.getString("userHash"));
        assertEquals("Guest", guests.getString("userName"));

        // Starting publishes HOST_STARTED_GAME, hides the lobby views and shows the waiting view.
        start.performClick();
        OtherPhone.passTime(100);
        assertEquals(Constants.HOST_STARTED_GAME, other.contents().get(other.contents().size() - 1));
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.group).getVisibility());
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waiting).getVisibility());

        // After the first second, nothing more may reach the other phone in the next 5 s. By then
        // GameActivity has started with the host first and the guest second.
        OtherPhone.passTime(1000);
        other.received.clear();
        OtherPhone.passTime(5000);
        assertTrue(other.received.isEmpty());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        ArrayList<Player> players = game.getParcelableArrayListExtra("PLAYERS");
        assertEquals("hostHash", players.get(0).getHash());
        assertEquals("guestHash", players.get(1).getHash());
        assertEquals(2, players.size());
        // the host does not hear its own start signal, so the game opens once
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void guestJoinsAnAdvertisedSessionAndFollowsTheHostIntoTheGame() throws Exception {
        GroupActivity activity = open("join", "guestHash", "Guest");
        other = new OtherPhone("hostHash", "Host");

        // Both copies of the advertisement are published before any frame, yet the host and its
        // guest must each be listed once.
        other.publish(advertisement("otherHash", "Other"));
        other.publish(advertisement("otherHash", "Other"));
        OtherPhone.passTime(100);
        // The host comes first, marked (host), then the advertised guests. This phone's join
        // request carries its own hash and name.
        assertEquals(Arrays.asList("1. Host (host)", "2. Other"), rows(activity));
        assertEquals(Constants.GAME_SESSION_JOIN_REQUESTS, other.contents().get(0));
        assertEquals("guestHash", other.received.get(0).getUserId());
        assertEquals("Guest", other.received.get(0).getUserName());

        // This advertisement lists this phone as a guest, and the start signal that follows sends
        // it into the game.
        other.publish(advertisement("guestHash", "Guest"));
        other.publish("{\"content\":\"" + Constants.HOST_STARTED_GAME + "\"}");
        OtherPhone.passTime(100);
        // After the start, a further advertisement must draw no reply within 3 s.
        other.received.clear();
        other.publish(advertisement("guestHash", "Guest"));
        OtherPhone.passTime(3000);
        assertTrue(other.received.isEmpty());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        ArrayList<Player> players = game.getParcelableArrayListExtra("PLAYERS");
        // The players go host first, then the advertised guests in order, which here include this
        // phone.
        assertEquals(Arrays.asList("hostHash", "otherHash", "guestHash"),
                Arrays.asList(players.get(0).getHash(), players.get(1).getHash(), players.get(2).getHash()));
    }

    @Test
    public void aLobbyStoppedBeforeNearbyConnectsAdvertisesWhenResumed() throws Exception {
        open("start", "hostHash", "Host");
        // Two stop and resume cycles in a row. After the last resume, the host must still
        // advertise to a phone that subscribes afterwards.
        controller.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
        OtherPhone.passTime(100);
        other = new OtherPhone("guestHash", "Guest");

        OtherPhone.passTime(Constants.SESSION_ADVERTISING_INTERVAL);
        assertEquals(Constants.ADVERTISING_MESSAGE, other.contents().get(0));
    }

    @Test
    public void backOpensTheMainMenu() {
        GroupActivity activity = open("join", "guestHash", "Guest");

        activity.findViewById(R.id.back_btn).performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhoneIgnoresAJoinRequestWithItsOwnHash() {
        GroupActivity activity = open("start", "hostHash", "Host");
        // The second phone uses the host's own hash, so its join request must be dropped.
        other = new OtherPhone("hostHash", "Host");

        other.publish(JOIN);
        OtherPhone.passTime(100);

        assertEquals(Arrays.asList("1. Host (host)"), rows(activity));
    }
}
