/*
 * Shows the host and join menu only to a player whose name is stored in the app's private
 * preferences. Without one, it opens the introduction and finishes itself. Both menu buttons open
 * the group screen and differ only in the "start" or "join" value of the INTENT_TYPE extra.
 */
package com.velnevia.drunkenmasters;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.velnevia.drunkenmasters.config.Constants;

/**
 * Launcher and main menu: a player without a stored name is sent to the introduction first;
 * otherwise they host a game or join one.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // Only the name decides the branch, and only null counts as missing. A stored hash without
        // a name still leads to the introduction, and an empty name counts as known.
        if (settings.getString("userName", null) == null) {
            startActivity(new Intent(this, IntroductionActivity.class));
            // finish() keeps this screen off the back stack. The return below skips
            // setContentView, so no menu is built for an activity that is finishing.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        ((Button) findViewById(R.id.btn_host)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGroup("start");
            }
        });
        ((Button) findViewById(R.id.btn_join)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGroup("join");
            }
        });
    }

    /**
     * Each tap starts a new GroupActivity. The type string is the only thing that tells the group
     * screen whether to host or to join.
     */
    private void openGroup(String type) {
        Intent intent = new Intent(this, GroupActivity.class);
        intent.putExtra("INTENT_TYPE", type);
        startActivity(intent);
    }
}
