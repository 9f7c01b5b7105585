/*
 * Runs a tap game on a portrait screen. A symbol appears at a random spot after a random delay and
 * stays for a random time, and tapping or missing it decides what happens next, while nearby
 * players are kept in step through Google Nearby Messages. randomlyShowSymbol and
 * randomlyHideSymbol chain each other through hidingHandler. They are gated by isInGame, tooLate
 * and randomlyShowSymbolAlreadyCalled, and both scale their delays by levelFactor, which
 * makeFaster keeps multiplying. Tapping a power-up, missing a FLY, or receiving such news from a
 * group member adds an entry to the pussies list and halts play, and a PUSSY_CONTINUATION message
 * removes the sender's entry. Play restarts through startOrResumeGame only once that list is
 * empty, and the static Nearby client is built in onResume and torn down on stop or back.
 */
package com.velnevia.drunkenmasters;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.velnevia.drunkenmasters.adapters.PussiesListAdapter;
import com.velnevia.drunkenmasters.config.Constants;
import com.velnevia.drunkenmasters.messages.MessageObject;
import com.velnevia.drunkenmasters.objects.Player;
import com.velnevia.drunkenmasters.objects.Pussy;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to startResolutionForResult when a failed connection offers a
     * resolution.
     */
    private final static int REQUEST_RESOLVE_ERROR = 1002;

    /**
     * Static so the static publishMessage can reach the client. Null means no client is built,
     * which buildGoogleApiClient, destroyEverythingAndGoToHell, publishMessage and makeFaster all
     * test.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Replaced in onResume on each fresh connection and set to null by unsubscribe.
     */
    private static MessageListener mMessageListener;
    /**
     * Both values are read from shared preferences in onCreate and are null if the keys were never
     * stored; userHash is also handed to the list adapter.
     */
    private static String userName;
    private static String userHash;
    static public View mRootContainer;
    /**
     * Gates the posted show and hide runnables. It goes false whenever a round halts for a list
     * entry and on stop, and startOrResumeGame sets it true again.
     */
    private boolean isInGame = false;

    /**
     * Multiplied with 0.001 * levelFactor in both delay formulas, so with 1000 the two cancel and
     * a delay constant in milliseconds is scaled by levelFactor alone.
     */
    private double timeFactor = 1000.0;
    /**
     * Scales every show and hide delay; makeFaster multiplies it by LEVEL_FACTOR_CHANGE once per
     * interval.
     */
    private double levelFactor = Constants.DEFAULT_LEVEL_FACTOR;

    /**
     * Latest message handed to publishMessage, kept so it can be unpublished before the next one
     * and on teardown.
     */
    private static Message mPubMessage;
    /**
     * Pool for random symbol picks, where repeated entries raise a symbol's chance of being drawn.
     */
    private ArrayList<String> symbolsToPickFromWeighted;
    /**
     * Holds both the show and the hide runnables, so one removeCallbacksAndMessages(null) cancels
     * the whole pending cycle.
     */
    Handler hidingHandler = new Handler();

    /**
     * Shared with the list adapter, so edits must go through this same list object followed by
     * notifyDataSetChanged. While it is non-empty, startOrResumeGame does not resume play.
     */
    ArrayList<Pussy> pussies = new ArrayList<>();

    private ListView pussiesListView;
    private PussiesListAdapter pussiesListViewAdapter;

    /**
     * w and h hold the symbol's size when shown, and W and H hold the display size in pixels.
     */
    private Integer w, h, W, H;
    /**
     * Set true when the hide step starts and false when a symbol is shown; taps are ignored while
     * it is true.
     */
    private boolean tooLate = false;

    private boolean isInvasion;
    /**
     * Counted in milliseconds: decrementInvasion subtracts 1000 per second and ends the invasion
     * when it reaches zero.
     */
    private int invasionTimeLeft = 30;
    /**
     * Kept separate from hidingHandler so restarting an invasion cancels only the countdown.
     */
    Handler invasionHandler = new Handler();

    /**
     * Group members from the launching intent, used to filter received pause messages and passed
     * back to MainActivity.
     */
    private ArrayList<Player> players;

    /**
     * Null until the first symbol is shown; the tap and hide handlers compare it by name.
     */
    private String currentSymbol = null;
    /**
     * Guard that keeps at most one show scheduled through randomlyShowSymbol. It is cleared by a
     * tap, by the hide step, by a received pause message and on stop.
     */
    private boolean randomlyShowSymbolAlreadyCalled = false;
    private ImageView symbol;
    private Player me;

    @Override
    protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_game);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Index 0 is added FIGURE_TO_POWERUP_RATIO times and every other symbol once. For example,
        // a ratio of 5 with four symbols gives eight entries, so the first symbol is drawn 5 times
        // in 8.
        symbolsToPickFromWeighted = new ArrayList<>();
        for(int i = 0;i < Constants.ALL_SYMBOLS.length;i++) {

            if (i == 0) {
                for (int j = 0; j < Constants.FIGURE_TO_POWERUP_RATIO; j++) {
                    symbolsToPickFromWeighted.add(Constants.ALL_SYMBOLS[i]);
                }
            }
            else { symbolsToPickFromWeighted.add(Constants.ALL_SYMBOLS[i]); }
        }

        isInGame = true;
        symbol = (ImageView) findViewById(R.id.symbol);

        mRootContainer = findViewById(R.id.game_layout);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        userName = settings.getString("userName", null);
        userHash = settings.getString("userHash", null);

        // The local player, used as sender of every published message and as owner of local list
        // entries.
        me = new Player(userHash, userName);

        // Full display size, used as the bounds for symbol and bubble placement.
        W = metrics.widthPixels;
        H = metrics.heightPixels;
        symbol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets a later randomlyShowSymbol call schedule again, whichever branch below
                // runs.
                randomlyShowSymbolAlreadyCalled = false;
                if (!tooLate) {
                    // Cancels the pending hide, so a tapped FLY can no longer run the missed-FLY
                    // path.
                    hidingHandler.removeCallbacksAndMessages(null);
                    symbol.clearAnimation();

                    // FLY is the target symbol; hitting it keeps play going instead of halting it.
                    final boolean isMainSymbol = currentSymbol.equals("FLY");
                    Handler hndlr = new Handler();
                    // For a FLY, the fade waits DEAD_FLY_DURATION so the dead image set below
                    // stays visible; other symbols fade after 1 ms.
                    hndlr.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              Animation fda = new AlphaAnimation(1, 0);
                                              fda.setDuration(Constants.FADE_OUT_DURATION);
                                              fda.setAnimationListener(new Animation.AnimationListener() {

                                                  public void onAnimationStart(Animation a) {}

                                                  @Override
                                                  public void onAnimationEnd(Animation animation) {
                                                      symbol.clearAnimation();
                                                      symbol.setVisibility(View.INVISIBLE);

                                                      // Only FLY and EVIL_FLY schedule the next show; a
                                                      // tapped power-up leaves play halted until the list
                                                      // empties.
                                                      if (isMainSymbol || currentSymbol.equals("EVIL_FLY")) {
                                                          randomlyShowSymbol();
                                                      }
                                                  }

                                                  @Override
                                                  public void onAnimationRepeat(Animation animation) {}
                                              });

                                              symbol.startAnimation(fda);
                                          }
                                      }, isMainSymbol ? Constants.DEAD_FLY_DURATION:1
                    );

                    // EVIL_FLY starts an invasion. The pattern starts with no wait and then
                    // alternates 100 ms of vibration with 200 ms pauses, and -1 means it plays
                    // once.
                    if (currentSymbol.equals("EVIL_FLY")) {
                        makeInvasion();
                        // vibrate the phone
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = {0, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200};
                        v.vibrate(pattern, -1);
                    }
                    else if(!isMainSymbol) {
                        try {
                            JSONObject jsMsg = new JSONObject();

                            Pussy pussy = null;
                            // Picks a random task and sends its text along, so other players can
                            // show it next to this player's entry.
                            if (currentSymbol.equals("TITS")) {
                                int randomIndex = generateRandomNumber(0,Constants.TASKS.size()-1);
                                String randomTask = getResources().getString(Constants.TASKS.get(randomIndex));
                                jsMsg.put("content",Constants.SELF_TITS);
                                jsMsg.put("task",randomTask);

                                pussy = new Pussy(me,"TITS");
                                pussy.additionalInformation = randomTask;
                            }

                            if (currentSymbol.equals("ASS")) {
                                // One index selects the same task from both lists: the
                                // second-person wording goes into the local entry and the
                                // third-person wording is sent to others, which needs the two
                                // lists to be index-aligned.
                                int randomIndex = generateRandomNumber(0,Constants.TASKS_SELF.size()-1);
                                String randomTaskIn2ndPerson = getResources().getString(Constants.TASKS_SELF.get(randomIndex));
                                String randomTaskIn3rdPerson = getResources().getString(Constants.TASKS.get(randomIndex));
                                jsMsg.put("content",Constants.SELF_ASS);
                                jsMsg.put("task",randomTaskIn3rdPerson);

                                pussy = new Pussy(me,"ASS");
                                pussy.additionalInformation = randomTaskIn2ndPerson;
                            }

                            // RED_BOOZE carries no task text.
                            if (currentSymbol.equals("RED_BOOZE")) {
                                jsMsg.put("content",Constants.SELF_RED_BOOZE);
                                pussy = new Pussy(me,"RED_BOOZE");
                            }

                            String msg = jsMsg.toString();
                            MessageObject msgObject = new MessageObject(
                                    me.getHash(),
                                    me.getName(),
                                    msg, false);
                            GameActivity.publishMessage(msgObject);

                            // The new entry is shown and deduplicated at once. Play halts through
                            // isInGame, so pending runnables do nothing until startOrResumeGame
                            // runs.
                            pussies.add(pussy);
                            pussiesListViewAdapter.notifyDataSetChanged();
                            showPussyMessageFromList();

                            symbol.clearAnimation();
                            symbol.setVisibility(View.INVISIBLE);

                            isInGame = false;
                        }
                        catch (JSONException e) {
                        }
                        vib(120);
                    }
                    else {
                        // A hit FLY shows the dead image with a short buzz; the fade posted above
                        // then hides it and schedules the next show.
                        symbol.setImageDrawable(ContextCompat.getDrawable(GameActivity.this,R.drawable.symbol_dead));
                        vib(60);
                    }
                }
            }
        });

        Button btnContinue = (Button)findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueAfterBeingPussy();
            }
        });

        Intent intent = getIntent();
        // Group members supplied by the launching activity under the "PLAYERS" key.
        players = intent.getParcelableArrayListExtra("PLAYERS");

        pussiesListView = (ListView) findViewById(R.id.pussies);
        // The adapter keeps the pussies list and userHash, so it reflects later edits made through
        // notifyDataSetChanged.
        pussiesListViewAdapter = new PussiesListAdapter(GameActivity.this, pussies, userHash);
        pussiesListView.setAdapter(pussiesListViewAdapter);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fifteen decorative bubbles are added at child index 0 so they are drawn behind the other
        // views.
        int nBubbles = 15;

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.game_layout);
        for(int i = 0;i< nBubbles;i++) {

            ImageView bubble = new ImageView(this);
            bubble.setImageResource(R.drawable.bubble);
            layout.addView(bubble,0);

            // Each bubble gets a random x in the left half of the screen and a random size from 20
            // to 100 px.
            float x = generateRandomNumber(0,W/2);
            bubble.setX(x);

            int d = generateRandomNumber(20, 100);
            bubble.getLayoutParams().width=d;
            bubble.getLayoutParams().height=d;

            // Moves the bubble up from below the screen to above it. For example, with d = 50 and
            // H = 1920 the vertical offset runs from 2020 to -100.
            Animation anBubble = new TranslateAnimation(x, x, H+(d*2), -1*d*2);
            // The duration of 0.7 to 7 s and the start offset of up to 1.2 s are random per
            // bubble, so the bubbles do not move in step; they repeat forever.
            anBubble.setDuration(generateRandomNumber(700,7000));
            anBubble.setStartOffset(generateRandomNumber(0,1200));
            anBubble.setRepeatCount(Animation.INFINITE);
            bubble.startAnimation(anBubble);
        }

        // Starts the speed-up loop once per activity creation.
        makeFaster();

        Button btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tears down Nearby first, then opens MainActivity 300 ms later with the same
                // group members.
                destroyEverythingAndGoToHell();
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Start next (main) activity.
                        Intent intent = new Intent(GameActivity.this, MainActivity.class);
                        intent.putExtra("PLAYERS", players);
                        startActivity(intent);
                    }
                }, 300);
            }
        });
    }

    /**
     * Each LEVEL_FACTOR_CHANGE_INTERVAL it multiplies levelFactor and posts itself again, but only
     * while a client exists. After teardown sets the client to null, the chain ends at its next
     * tick.
     */
    private void makeFaster() {
        Handler hMakeFaster = new Handler();
        hMakeFaster.postDelayed(new Runnable() {
            @Override
            public void run() {

                levelFactor *= Constants.LEVEL_FACTOR_CHANGE;
                if (mGoogleApiClient != null) {
                    makeFaster();
                }
            }
        }, Constants.LEVEL_FACTOR_CHANGE_INTERVAL);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Does nothing if a client already exists, so repeated resumes keep a single client.
        this.buildGoogleApiClient();

        if (!mGoogleApiClient.isConnected()) {
            // connect is asynchronous, so the listener built next is in place before onConnected
            // calls subscribe.
            mGoogleApiClient.connect();
            // A new listener comes with each new connection because unsubscribe sets the field to
            // null.
            buildMessageListener();
        }

        // Resumes play only if the list is empty, so an unresolved entry still blocks play after
        // returning to the screen.
        startOrResumeGame();
    }

    /**
     * Unpublishing and unsubscribing need a connected client, so they are skipped when it is not
     * connected; auto-management is stopped and the field is cleared either way so the next
     * resume builds a new one.
     */
    private void destroyEverythingAndGoToHell() {

        // Unpublishing and unsubscribing happen first, while the client is still connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            if (mPubMessage != null) { unpublish(); }
            unsubscribe();
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
        else if (mGoogleApiClient != null) { mGoogleApiClient.stopAutoManage(this); }

        // Clearing the field makes the next onResume build a fresh client and ends the makeFaster
        // chain.
        mGoogleApiClient = null;
    }

    public void onStop() {

        destroyEverythingAndGoToHell();
        // Play waits off screen: pending shows and hides are dropped, and onResume starts again.
        isInGame = false;
        randomlyShowSymbolAlreadyCalled = false;
        hidingHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // A resolvable failure launches the library's resolution screen with
        // REQUEST_RESOLVE_ERROR.
        if (connectionResult.hasResolution()) {
            try {

                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                showSnackbar("GoogleApiClient connection failed (1).");

            } catch (IntentSender.SendIntentException e) {

                e.printStackTrace();
            }
        }
        else {
            showSnackbar("GoogleApiClient connection failed (2).");
        }
    }

    /**
     * Called when {@link GoogleApiClient} is temporarily in a disconnected state.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Called when {@link GoogleApiClient} is connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Subscribing needs a connected client, so it starts here using the listener built in
        // onResume.
        subscribe();

        showSnackbar("GoogleApiClient connected successfully!");
    }

    /**
     * Builds a GoogleApiClient. Uses {@code #enableAutoManage} to automatically manage the
     * API Client in conjunction with an AppCompatActivity's lifecycle.
     */
    private void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            return;
        }
        // enableAutoManage ties connect and disconnect to the activity lifecycle. stopAutoManage
        // in teardown releases that tie so the same activity can auto-manage a new client.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Nearby.MESSAGES_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    private void buildMessageListener() {

        mMessageListener = new MessageListener() {

            @Override
            public void onFound(Message message) {

                // Only messages of type "Message" are handled; any other type is ignored.
                if (message.getType().equals("Message")) {

                    MessageObject receivedMessage = MessageObject.fromNearbyMessage(message);
                    Log.v("DRUNKENMASTERS","Received: " + receivedMessage.getMessage());

                    String msgJsonString = receivedMessage.getMessage();
                    JSONObject msgJson = null;
                    try {
                        msgJson = new JSONObject(msgJsonString);

                        boolean gamePausedMessage = false;
                        // Any of these four contents means the sender has halted, so the receiver
                        // halts too.
                        if (msgJson.getString("content").equals(Constants.SELF_PUSSY)
                            || msgJson.getString("content").equals(Constants.SELF_TITS)
                            || msgJson.getString("content").equals(Constants.SELF_ASS)
                            || msgJson.getString("content").equals(Constants.SELF_RED_BOOZE)) gamePausedMessage = true;

                        if (gamePausedMessage) {
                            // Lets the next randomlyShowSymbol call schedule again once play
                            // resumes.
                            randomlyShowSymbolAlreadyCalled = false;
                            String userHashMsg = receivedMessage.getUserId();

                            boolean playerBelongsToGroup = false;
                            // Senders not in the group are ignored, but the return below still
                            // applies to them.
                            for(int p = 0;p < players.size();p++) {
                                if (players.get(p).getHash().equals(userHashMsg)){
                                    playerBelongsToGroup = true;
                                    break;
                                }
                            }

                            // SELF_PUSSY, which a missed FLY sends, maps to the default type SHOT.
                            String type = "SHOT";
                            if (msgJson.getString("content").equals(Constants.SELF_TITS)) type = "TITS";
                            if (msgJson.getString("content").equals(Constants.SELF_ASS)) type = "ASS";
                            if (msgJson.getString("content").equals(Constants.SELF_RED_BOOZE)) type = "RED_BOOZE";

                            if (playerBelongsToGroup) {
                                Pussy pussy = new Pussy(
                                        new Player(userHashMsg,receivedMessage.getUserName()),
                                        type);
                                // Only TITS and ASS messages carry a "task" field; reading it for
                                // other types would throw JSONException.
                                if (type.equals("TITS") || type.equals("ASS")) {
                                    pussy.additionalInformation = msgJson.getString("task") ;
                                }

                                pussies.add(pussy);
                                pussiesListViewAdapter.notifyDataSetChanged();
                                showPussyMessageFromList();
                                vib();

                                // Halts local play and hides the symbol until every entry is
                                // cleared.
                                isInGame = false;

                                symbol.clearAnimation();
                                symbol.setVisibility(View.GONE);
                            }
                            // Pause messages never fall through to the continuation check below.
                            return;
                        }

                        // Continuation messages remove every entry of the sender and are not
                        // filtered by group. Play resumes only when no entry remains.
                        if (msgJson.get("content").equals(Constants.PUSSY_CONTINUATION)) {
                            removePussyWithHash(receivedMessage.getUserId());

                            if (pussies.size() == 0) {
                                findViewById(R.id.pussies_list).setVisibility(View.GONE);
                                vib(150);
                                startOrResumeGame();
                            }
                        }
                    }
                    catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onLost(Message message) {

                if (message.getType().equals("Message")) {
                }
            }
        };
    }

    /*
        Subscribe to receive messages.
       */
    private void subscribe() {
        PendingResult<Status> result = Nearby.Messages.subscribe(mGoogleApiClient, mMessageListener);
        // The result is reported only through showSnackbar.
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (!status.isSuccess()) {

                    showSnackbar("Connection failed.");

                }
                else {
                    showSnackbar("Connection worked.");
                }
            }
        });
    }

    /*
    Unsubscribe from messages.
    */
    private void unsubscribe() {
        Nearby.Messages.unsubscribe(mGoogleApiClient, mMessageListener);
        // onResume builds a new listener, since each connection subscribes with a fresh one.
        mMessageListener = null;
    }

    /**
     * Publish a {@link MessageObject}.
     * @param messageObject A message to publish.
     */
    public static void publishMessage(final MessageObject messageObject) {

        // Only the latest message stays published: the one before is unpublished first, and the
        // latest is kept so it can be unpublished on stop; when the client is not connected it is
        // stored but not sent.
        if (mPubMessage != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Nearby.Messages.unpublish(mGoogleApiClient, mPubMessage);
        }
        // Stored even when the client is not connected; in that case nothing is sent.
        mPubMessage = MessageObject.newNearbyMessage(messageObject);

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            PendingResult<Status> resPublish = Nearby.Messages.publish(mGoogleApiClient, mPubMessage);

            resPublish.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {

                        Log.v("DRUNKENMASTERS","Sent: " + messageObject.getMessage());

                    }
                    else {
                        showSnackbar("Publish message failed");
                    }
                }
            });

        }
    }

    /**
     * Callers reach this only with a connected client; the stored message is left in place
     * afterward.
     */
    private void unpublish() {

        Nearby.Messages.unpublish(mGoogleApiClient, mPubMessage);
    }

    /**
     * Empty body, so every status string passed here is dropped.
     */
    public static void showSnackbar(final String text) {
        // do nothing
    }

    /**
     * Both bounds are inclusive: for min 20 and max 100, nextInt(81) gives 0 to 80, and adding 20
     * gives 20 to 100. It needs max >= min, otherwise nextInt gets a non-positive bound and throws
     * IllegalArgumentException.
     */
    private int generateRandomNumber(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    private void randomlyShowSymbol() {

        // Only one show is scheduled at a time; later calls are ignored until the flag is cleared.
        if (!randomlyShowSymbolAlreadyCalled) {

            randomlyShowSymbolAlreadyCalled = true;

            double d = 0.001 * levelFactor;
            // delay = (1/INVASION_EVILNESS_FACTOR during an invasion, else 1) * levelFactor * a
            // random value from MIN to MAX, because 0.001 * timeFactor is 1. For example,
            // levelFactor 1 with a draw of 1500 gives 1500 ms, or 500 ms during an invasion with a
            // factor of 3.
            int delayMillis = (int) ((isInvasion ? 1.0/Constants.INVASION_EVILNESS_FACTOR : 1) * d * timeFactor * generateRandomNumber(Constants.MIN_DELAY_BETWEEN_SYMBOLS_APPEAR,
                    Constants.MAX_DELAY_BETWEEN_SYMBOLS_APPEAR));

            Log.v("randomlyShowSymbol()",""+delayMillis);
            hidingHandler.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {

                                      // Play may have halted or stopped during the delay, so
                                      // nothing is shown then.
                                      if (isInGame) {
                                          // show symbol in random area of screen
                                          tooLate = false;

                                          int randomIndex = generateRandomNumber(0, symbolsToPickFromWeighted.size() - 1);
                                          currentSymbol = symbolsToPickFromWeighted.get(randomIndex);
                                          int drawable = Constants.SYMBOL_NAME_TO_DRAWABLE.get(currentSymbol);
                                          symbol.setImageDrawable(ContextCompat.getDrawable(GameActivity.this, drawable));

                                          w = symbol.getWidth();
                                          h = symbol.getHeight();
                                          // Keeps the symbol on screen with a 5 px margin. For
                                          // example, W = 1080 and w = 200 give an x from 0 to 875.
                                          int x = generateRandomNumber(0, W - w - 5);
                                          int y = generateRandomNumber(0, H - h - 5);
                                          symbol.setX(x);
                                          symbol.setY(y);

                                          symbol.clearAnimation();
                                          symbol.setVisibility(View.VISIBLE);

                                          // The pivot is given in multiples of the symbol's own
                                          // size using integer division. For example, x = 875 and
                                          // w = 200 give 875 / 200 = 4, so the pivot is 5.
                                          Animation an = new ScaleAnimation(0f, 1f, 0f, 1f,
                                                  Animation.RELATIVE_TO_SELF, (x / w) + 1, Animation.RELATIVE_TO_SELF, (y / h) + 1);
                                          // Holds the final scale after the animation ends, until
                                          // clearAnimation.
                                          an.setFillAfter(true);
                                          an.setDuration(Constants.SYMBOL_ANIMATION_DURATION);
                                          symbol.startAnimation(an);

                                          // Schedules the hide right after the show, which
                                          // continues the show-hide chain.
                                          randomlyHideSymbol();
                                      }
                                  }
                              },delayMillis);
        }
    }

    private void randomlyHideSymbol() {

        // Display time is levelFactor times a random value from MIN_DURATION_OF_SYMBOL to
        // MAX_DURATION_OF_SYMBOL ms, with no invasion factor.
        int delayMillis = (int) (0.001 * levelFactor * timeFactor * generateRandomNumber(Constants.MIN_DURATION_OF_SYMBOL,
                Constants.MAX_DURATION_OF_SYMBOL));

        hidingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Cleared first, so the randomlyShowSymbol call in the else branch can schedule.
                randomlyShowSymbolAlreadyCalled = false;

                if (isInGame) {
                    // From here on, taps on this symbol are ignored.
                    tooLate = true;

                    // shrink the symbol away from its current position
                    int w = symbol.getWidth();
                    int h = symbol.getHeight();
                    int x = Math.round(symbol.getX());
                    int y = Math.round(symbol.getY());

                    Animation an = new ScaleAnimation(1f, 0f, 1f, 0f,
                            Animation.RELATIVE_TO_SELF, (x / w) + 1, Animation.RELATIVE_TO_SELF, (y / h) + 1);
                    an.setFillAfter(true);
                    an.setDuration(Constants.SYMBOL_ANIMATION_DURATION);
                    symbol.startAnimation(an);

                    // A missed FLY halts this player. It tells the others at once and adds its own
                    // SHOT entry after the shrink animation plus 250 ms has played.
                    if (currentSymbol.equals("FLY")) {

                        JSONObject jsMsg = new JSONObject();
                        try {
                            jsMsg.put("content",Constants.SELF_PUSSY);
                        } catch (JSONException e) {
                        }

                        String msg = jsMsg.toString();
                        MessageObject msgObject = new MessageObject(me.getHash(), me.getName(), msg, false);
                        GameActivity.publishMessage(msgObject);

                        Handler hndlr = new Handler();
                        hndlr.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pussies.add(new Pussy(me, "SHOT"));
                                pussiesListViewAdapter.notifyDataSetChanged();
                                showPussyMessageFromList();

                                symbol.clearAnimation();
                                symbol.setVisibility(View.INVISIBLE);
                            }
                        },Constants.SYMBOL_ANIMATION_DURATION+250);

                        isInGame = false;

                        vib();
                    }
                    else randomlyShowSymbol();
                }
            }
        }, delayMillis);
    }

    /**
     * Play resumes only when no entry is left.
     */
    private void startOrResumeGame() {

        if (pussies.size() <= 0) {
            isInGame = true;
            randomlyShowSymbol();

            // showPussyMessageFromList hides the invasion banner, so it is shown again if the
            // invasion is still running.
            if (isInvasion) {
                findViewById(R.id.ly_invasion).setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPussyMessageFromList() {

        // Runs before the list is shown, so each player appears once even after repeated messages.
        removePussiesDuplicates();
        findViewById(R.id.pussies_list).setVisibility(View.VISIBLE);
        findViewById(R.id.ly_invasion).setVisibility(View.GONE);
    }

    private void removePussiesDuplicates() {

        // Keeps the first entry per player hash by collecting seen hashes in one string with "--"
        // after each. For example, hashes a, b, a build "a--b--" and the third entry is skipped.
        String hashesContainer = "";
        ArrayList<Pussy> pussiesCleaned = new ArrayList<>();

        for(int p = 0;p < pussies.size();p++) {

            if (hashesContainer.indexOf(pussies.get(p).player.getHash()+"--") == -1) {
                pussiesCleaned.add(pussies.get(p));
                hashesContainer+=pussies.get(p).player.getHash()+"--";
            }
        }
        // Refills the same list object the adapter holds instead of assigning a new one.
        pussies.clear();
        pussies.addAll(pussiesCleaned);
        pussiesListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Removes every entry whose player hash equals the argument and keeps the rest in order.
     */
    private void removePussyWithHash(String pussyHash) {

        ArrayList<Pussy> pussiesCleaned = new ArrayList<>();

        for(int p = 0;p < pussies.size();p++) {

            if (pussies.get(p).player.getHash().equals(pussyHash) == false) pussiesCleaned.add(pussies.get(p));
        }

        // Refills the same list object, as the adapter keeps a reference to it.
        pussies.clear();
        pussies.addAll(pussiesCleaned);
        pussiesListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Tells the others to remove this player's entry, then removes it locally. Entries of other
     * players still keep play halted.
     */
    public void continueAfterBeingPussy() {

        JSONObject jsMsg = new JSONObject();
        try {
            jsMsg.put("content",Constants.PUSSY_CONTINUATION);
        } catch (JSONException e) {
        }

        String msg = jsMsg.toString();
        MessageObject msgObject = new MessageObject(me.getHash(), me.getName(), msg, false);
        GameActivity.publishMessage(msgObject);

        removePussyWithHash(me.getHash());
        if (pussies.size() == 0) {

            findViewById(R.id.pussies_list).setVisibility(View.GONE);
            startOrResumeGame();
        }
    }

    /**
     * Invasion symbols appear faster for the countdown's length. The icon flashes with a 300 ms
     * fade-in, holds for 300 ms, then fades out over 300 ms.
     */
    private void makeInvasion() {

        isInvasion = true;
        invasionTimeLeft = Constants.INVASION_DURATION;
        findViewById(R.id.ly_invasion).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tv_invasion)).setText(getResources().getString(R.string.invasion) + ": 30s");

        findViewById(R.id.iv_invasion).setVisibility(View.VISIBLE);
        AlphaAnimation aaIvInv = new AlphaAnimation(0,1);
        aaIvInv.setDuration(300);
        aaIvInv.setFillAfter(true);
        aaIvInv.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {}

            @Override
            public void onAnimationEnd(Animation animation) {

                Handler anHandler = new Handler();
                anHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        AlphaAnimation aaIvInv = new AlphaAnimation(1,0);
                        aaIvInv.setDuration(300);
                        aaIvInv.setFillAfter(true);

                        findViewById(R.id.iv_invasion).clearAnimation();
                        findViewById(R.id.iv_invasion).startAnimation(aaIvInv);
                    }
                },300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        findViewById(R.id.iv_invasion).clearAnimation();
        findViewById(R.id.iv_invasion).startAnimation(aaIvInv);

        // Drops any running countdown, so a second EVIL_FLY restarts the timer instead of running
        // two at once.
        invasionHandler.removeCallbacksAndMessages(null);
        decrementInvasion();
    }

    /**
     * Ticks once per second and posts itself again until the time reaches zero. For example, 3000
     * shows "2s", then "1s", and the invasion ends at 0.
     */
    private void decrementInvasion() {

        invasionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                invasionTimeLeft -= 1000;
                if (invasionTimeLeft == 0) {
                    isInvasion = false;
                    findViewById(R.id.ly_invasion).setVisibility(View.GONE);
                }
                else {
                    ((TextView)findViewById(R.id.tv_invasion)).setText(getResources().getString(R.string.invasion) + ": "+invasionTimeLeft/1000+"s");
                    decrementInvasion();
                }
            }
        },1000);
    }

    /**
     * Buzzes once for the given number of milliseconds.
     */
    private void vib(int millis) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(millis);
    }

    /**
     * Default 400 ms buzz, used when this player or another group member halts.
     */
    private void vib() {
        vib(400);
    }
}
