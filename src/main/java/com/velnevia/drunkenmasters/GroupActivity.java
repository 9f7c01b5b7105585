/*
 * Gathers a group of players over Nearby Messages before a game, as host or joiner depending on
 * the INTENT_TYPE extra. Each resume builds a Google API client and a fresh message listener. Once
 * connected, subscribe starts listening and, for a host, starts a timed loop that publishes the
 * session with its guest list. A joiner that sees an advertisement adds the host and guests to the
 * players list and answers with a join request, which the host uses to add it. When the host taps
 * start, a start message reaches the joiners, and both sides tear down Nearby and open the game
 * activity with the players list.
 */
package com.velnevia.drunkenmasters;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.velnevia.drunkenmasters.adapters.GroupListAdapter;
import com.velnevia.drunkenmasters.config.Constants;
import com.velnevia.drunkenmasters.messages.MessageObject;
import com.velnevia.drunkenmasters.objects.Player;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GroupActivity.class.getSimpleName();
    /**
     * "start" makes this device the host and "join" a joiner; subscribe compares against these
     * two, and any other value only subscribes.
     */
    private String callType;

    /**
     * Static so the static publishMessage can reach it; teardown sets it to null so the next
     * onResume builds a new client.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static MessageListener mMessageListener;
    /**
     * Last message handed to publishMessage; teardown unpublishes it when it is set.
     */
    private static Message mPubMessage;
    /**
     * Identifies this device's player; read from the same preferences keys the introduction screen
     * writes, or null if they were never written.
     */
    private static String userHash;
    private static String userName;

    public static View mRootContainer;
    private static final int REQUEST_RESOLVE_ERROR = 1002;

    /**
     * Shown in the list and passed to the game activity; every add path checks the hash first, so
     * entries stay unique by hash.
     */
    private ArrayList<Player> players;

    private ListView listView;
    private GroupListAdapter listViewAdapter;

    /**
     * Set only on the join path; advertisements are ignored while it is false.
     */
    private boolean expecting = false;
    /**
     * Guards the periodic publish loop; teardown sets it to false to end the loop.
     */
    private boolean advertising = true;
    private final Handler advertisingHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRootContainer = findViewById(R.id.group_constraint_layout);
        final Intent intent = getIntent();
        callType = intent.getStringExtra("INTENT_TYPE");
        final SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        userName = settings.getString("userName", null);
        userHash = settings.getString("userHash", null);
        players = new ArrayList<>();

        listView = (ListView) findViewById(R.id.group);
        listViewAdapter = new GroupListAdapter(this, players);
        listView.setAdapter(listViewAdapter);

        final Button btnBack = (Button) findViewById(R.id.back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        final Button btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGame();
            }
        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int W = dm.widthPixels;
        final int H = dm.heightPixels;
        final int nBubbles = 3;

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout_group);

        // Background bubbles rising endlessly from below the screen
        for (int i = 0; i < nBubbles; i++) {
            final ImageView bubble = new ImageView(this);
            bubble.setImageResource(R.drawable.bubble);

            // Index 0 puts each bubble behind the layout's existing children.
            layout.addView(bubble, 0);

            // Ranges are inclusive, so with W = 1080 x falls in 0..540, the left half of the
            // screen.
            final float x = generateRandomNumber(0, W / 2);

            bubble.setX(x);

            final int d = generateRandomNumber(20, 100);
            bubble.getLayoutParams().width = d;
            bubble.getLayoutParams().height = d;

            // Y values are offsets from the view's position, so with d = 50 and H = 1920 the
            // bubble moves from 2020 px below to 100 px above it, fully off screen at both ends.
            Animation anBubble = new TranslateAnimation(x, x, d * 2 + H, d * -2);
            // Each bubble gets its own speed between 0.7 and 7 seconds, and the start offset
            // staggers the first rise.
            anBubble.setDuration(generateRandomNumber(700, 7000));
            anBubble.setStartOffset(generateRandomNumber(0, 1200));
            anBubble.setRepeatCount(Animation.INFINITE);
            bubble.startAnimation(anBubble);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a client only when none exists, so after a teardown a new one is made here.
        buildGoogleApiClient();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            // A new listener comes with each new connection because unsubscribe clears
            // mMessageListener. onConnected later subscribes whichever listener is current.
            buildMessageListener();
        }
    }

    /**
     * The order matters: unpublish and unsubscribe need a connected client, so they run before
     * stopAutoManage and disconnect. Setting advertising to false and dropping the pending tick
     * ends the periodic publish loop.
     */
    private void destroyEverythingAndGoToHell() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (mPubMessage != null) {
                unpublish();
            }
            unsubscribe();
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        } else if (mGoogleApiClient != null) {
            // A client that is still connecting is auto-managed as well.
            mGoogleApiClient.stopAutoManage(this);
        }
        // Dropping the client makes the next onResume build a new one instead of reusing a
        // disconnected, unmanaged client.
        mGoogleApiClient = null;
        advertising = false;
        advertisingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        // Leaving the screen ends advertising and all Nearby activity; onResume starts them again.
        destroyEverythingAndGoToHell();
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A resolvable failure is handed to the system's resolution flow under
        // REQUEST_RESOLVE_ERROR; otherwise the error code is logged.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                showSnackbar("GoogleApiClient connection failed (1).");
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            showSnackbar("GoogleApiClient connection failed (2).");
            Log.e(TAG, "GoogleApiClient connection failed: "
                    + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Nearby calls need a connected client, so subscribing and the host or join setup that
        // follows wait until here.
        subscribe();
        showSnackbar("GoogleApiClient connected successfully!");
    }

    private void buildGoogleApiClient() {
        if (mGoogleApiClient == null) {
            // enableAutoManage ties connect and disconnect to the activity's lifecycle and sends
            // unresolved failures to onConnectionFailed; that tie is why teardown calls
            // stopAutoManage before dropping the client.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Nearby.MESSAGES_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    private void buildMessageListener() {
        mMessageListener = new MessageListener() {
            @Override
            public void onFound(Message message) {
                // Only Nearby messages of type "Message" are handled; others are ignored.
                if (message.getType().equals("Message")) {
                    MessageObject receivedMessage = MessageObject.fromNearbyMessage(message);
                    Log.v("DRUNKENMASTERS", "DM Msg Received: " + receivedMessage.getMessage());
                    String msgJsonString = receivedMessage.getMessage();

                    try {
                        // A body that is not JSON, or lacks a key read below, throws
                        // JSONException, and the empty catch drops that message.
                        JSONObject msgJson = new JSONObject(msgJsonString);

                        // Advertisements are acted on only by joiners; a host's own advertisements
                        // fail this check because expecting stays false on the host.
                        if (expecting && msgJson.get("content").equals(Constants.ADVERTISING_MESSAGE)) {
                            final String hostHash = receivedMessage.getUserId();
                            boolean hostIsAlreadyInTheList = false;
                            int i;

                            // Linear scan by hash without an early exit; the flag only records
                            // whether any entry matched.
                            for (i = 0; i < players.size(); i++) {
                                if (players.get(i).getHash().equals(hostHash))
                                    hostIsAlreadyInTheList = true;
                            }
                            if (!hostIsAlreadyInTheList)  {
                                Player host = new Player(hostHash, receivedMessage.getUserName());
                                players.add(host);
                                listViewAdapter.notifyDataSetChanged();
                            }

                            // Entries carry userName and userHash as the host's publish loop
                            // builds them; this device shows up here once the host has accepted
                            // it, and the hash check keeps it from being added twice.
                            JSONArray guests = (JSONArray) msgJson.get("guests");

                            for (int gi = 0; gi < guests.length(); gi++) {
                                String guestHash = (String) ((JSONObject) guests.get(gi)).get("userHash");

                                boolean alreadyInTheList = false;
                                for (i = 0; i < players.size(); i++)
                                    if (players.get(i).getHash().equals(guestHash))
                                        alreadyInTheList = true;
                                if (!alreadyInTheList) {
                                    Player guest = new Player(guestHash,
                                        (String) ((JSONObject) guests.get(gi)).get("userName"));
                                    players.add(guest);
                                    listViewAdapter.notifyDataSetChanged();
                                }
                            }

                            // Every advertisement seen triggers a join request, so a joiner keeps
                            // re-sending while the host advertises; the host's hash check makes
                            // the repeats harmless.
                            sendReactionToSessionAdvertising();
                        }

                        else if (msgJson.get("content").equals(Constants.GAME_SESSION_JOIN_REQUESTS)) {
                            // This branch runs on any device, so joiners also record other
                            // joiners' requests; only requests carrying this device's own hash are
                            // skipped.
                            if (!receivedMessage.getUserId().equals(userHash))  {
                                // Shadows the field: from here on userHash is the sender's hash.
                                String userHash = receivedMessage.getUserId();
                                boolean isAlreadyInTheList = false;

                                for (int i = 0; i < players.size(); i++)
                                    if (players.get(i).getHash().equals(userHash))
                                        isAlreadyInTheList = true;

                                if (!isAlreadyInTheList) {
                                    Player thisPlayer = new Player(userHash, receivedMessage.getUserName());
                                    players.add(thisPlayer);
                                    listViewAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        else if (msgJson.get("content").equals(Constants.HOST_STARTED_GAME)) {
                            // Accepted from any sender, so on a joiner this leads to teardown and
                            // the game screen.
                            doStartGame();
                        }

                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onLost(Message message) {
                // Nothing is removed on loss, so players stay listed after their messages
                // disappear.
                if (message.getType().equals("Message")) {
                }
            }
        };
    }

    private void subscribe() {
        // The result only feeds showSnackbar; a failed subscribe does not stop the role setup
        // below.
        Nearby.Messages.subscribe(mGoogleApiClient, mMessageListener)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            showSnackbar("Connection worked.");
                        } else {
                            showSnackbar("Connection failed.");
                        }
                    }
                });

        // Role setup runs after each successful connection, so a resumed host restarts its publish
        // loop.
        if (callType.equals("start")) {
            startAdvertisingGameSession();
            final Button btnStart = (Button) findViewById(R.id.btn_start);
            btnStart.setVisibility(View.VISIBLE);

            // Two scale animations that restart each other, making the start button pulse
            final Animation an1 = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            an1.setDuration(2000);

            final Animation an1b = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            an1b.setDuration(2000);

            an1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing first lets the next animation start fresh; each one's end starts
                    // the other, so the pulse runs until the button's animation is cleared in
                    // startGame.
                    btnStart.clearAnimation();
                    btnStart.startAnimation(an1b);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            an1b.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    btnStart.clearAnimation();
                    btnStart.startAnimation(an1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            btnStart.startAnimation(an1);
        } else if (callType.equals("join")) {
            startListeningToGameSessionAdvertising();
        }
    }

    private void unsubscribe() {
        // Unsubscribes with the same listener that subscribed, then drops it so onResume can build
        // a new one.
        Nearby.Messages.unsubscribe(mGoogleApiClient, mMessageListener);
        mMessageListener = null;
    }

    public static void publishMessage(final MessageObject messageObject) {
        Log.v("DRUNKENMASTERS", "Will be sent: " + messageObject.getMessage());
        // Stored before the connection check, so teardown still unpublishes the latest message
        // even when this call could not publish it.
        mPubMessage = MessageObject.newNearbyMessage(messageObject);
        if (mGoogleApiClient.isConnected()) {
            Nearby.Messages.publish(mGoogleApiClient, mPubMessage).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                                Log.v("DRUNKENMASTERS", "Sent: " + messageObject.getMessage());
                            } else {
                                showSnackbar("Publish message failed");
                            }
                        }
                    });
        }
    }

    private void unpublish() {
        Nearby.Messages.unpublish(mGoogleApiClient, mPubMessage);
    }

    // Status messages are currently not shown to the user
    public static void showSnackbar(String message) {
    }

    private void startAdvertisingGameSession() {
        advertising = true;
        final Player me = new Player(userHash, userName);
        // Adds the host only to an empty list, so it is the first entry and a later restart does
        // not add it again.
        if (players.size() == 0)
            players.add(me);
        listViewAdapter.notifyDataSetChanged();

        // Periodically publish the session with the current guest list until advertising stops
        advertisingHandler.postDelayed(new Runnable() {
            // Only feeds the log: after three ticks it equals three times the interval.
            private long time = 0;

            @Override
            public void run() {
                // The loop reschedules itself only while advertising is true.
                // destroyEverythingAndGoToHell clears the flag and drops the pending tick, so the
                // chain stops at once.
                if (advertising) {
                    time += Constants.SESSION_ADVERTISING_INTERVAL;
                    Log.d("TimerExample", "Going for... " + time + "ms");

                    JSONObject jsMsg = new JSONObject();

                    try {
                        jsMsg.put("content", Constants.ADVERTISING_MESSAGE);
                        jsMsg.put("userName", me.getName());

                        JSONArray guests = new JSONArray();
                        // Guests exclude the host's own hash; the host's name and hash travel as
                        // the message's own user fields instead.
                        for (int i = 0; i < players.size(); i++)
                            if (!players.get(i).getHash().equals(userHash)) {
                                JSONObject playerJsonObj = new JSONObject();
                                playerJsonObj.put("userName", players.get(i).getName());
                                playerJsonObj.put("userHash", players.get(i).getHash());
                                guests.put(playerJsonObj);
                            }

                        jsMsg.put("guests", guests);

                    } catch (final JSONException ignored) {
                    }
                    final String msg = jsMsg.toString();
                    publishMessage(new MessageObject(me.getHash(), me.getName(), msg, false));

                    // Reschedules the same runnable, keeping one tick pending at a time until
                    // advertising is cleared.
                    advertisingHandler.postDelayed(this, Constants.SESSION_ADVERTISING_INTERVAL);
                }
            }
        }, Constants.SESSION_ADVERTISING_INTERVAL);
    }

    private void startListeningToGameSessionAdvertising() {
        expecting = true;
    }

    private void sendReactionToSessionAdvertising() {
        JSONObject jsMsg = new JSONObject();
        try {
            jsMsg.put("content", Constants.GAME_SESSION_JOIN_REQUESTS);
        } catch (final JSONException ignored) {
        }
        final String msg = jsMsg.toString();
        // The request carries only its content tag; the host takes the joiner's name and hash from
        // the message's user fields.
        publishMessage(new MessageObject(userHash, userName, msg, false));
    }

    private void startGame() {
        JSONObject jsMsg = new JSONObject();
        try {
            jsMsg.put("content", Constants.HOST_STARTED_GAME);
        } catch (final JSONException ignored) {
        }
        final String msg = jsMsg.toString();
        // The host broadcasts the start first and runs its own start one second later, giving the
        // message time to go out before teardown unpublishes it.
        publishMessage(new MessageObject(userHash, userName, msg, false));

        Handler hh = new Handler();
        hh.postDelayed(new Runnable() {
            public void run() {
                doStartGame();
            }
        }, 1000);

        // Swaps the list and start button for the waiting view while the delayed start is pending.
        findViewById(R.id.imageView).setVisibility(View.GONE);
        findViewById(R.id.group).setVisibility(View.GONE);
        findViewById(R.id.btn_start).clearAnimation();
        findViewById(R.id.btn_start).setVisibility(View.GONE);
        findViewById(R.id.waiting).setVisibility(View.VISIBLE);
    }

    private void doStartGame() {
        // Teardown runs first so advertising and Nearby stop before the game opens.
        destroyEverythingAndGoToHell();

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(GroupActivity.this, GameActivity.class);
                intent.putExtra("PLAYERS", players);
                startActivity(intent);
            }
        }, (players.size() == 1) ? 100 : 2000);
    }

    private int generateRandomNumber(int min, int max) {
        final Random rand = new Random();
        // Both ends are inclusive: min 20 and max 100 give nextInt(81) + 20, so 20..100.
        return rand.nextInt((max - min) + 1) + min;
    }
}
