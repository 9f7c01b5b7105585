/*
 * Shows a responsible-drinking warning, then takes the player's name. A name of at least two
 * characters is saved to shared preferences with a new RandomString value backed by SecureRandom,
 * and the main screen then opens with firstStart set. GroupActivity later reads the same userName
 * and userHash keys.
 */
package com.velnevia.drunkenmasters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velnevia.drunkenmasters.config.Constants;
import com.velnevia.drunkenmasters.tools.RandomString;

import java.security.SecureRandom;

public class IntroductionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_introduction);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);
        // Built and shown on every creation of this activity, so the warning appears each time the
        // screen opens.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("IMPORTANT WARNING");
        alertDialog.setMessage("Please drink responsibly. By continuing, you agree that you are responsible for any consequences that may result from the use of Drunken Masters.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

        final ImageView btnGo = (ImageView) findViewById(R.id.btn_cntn);

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredPlayersName = ((EditText) (findViewById(R.id.playersName))).getText().toString();
                // A one-character or empty name gets the toast and nothing is stored.
                if (enteredPlayersName.length() > 1) {
                    SharedPreferences authPrefs = IntroductionActivity.this
                            .getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor authEditor = authPrefs.edit();

                    // Each accepted tap makes a new hash, so entering a name again replaces the
                    // earlier identity.
                    String hashForAuthorization = new RandomString(15, new SecureRandom()).nextString();
                    authEditor.putString("userHash", hashForAuthorization);
                    authEditor.putString("userName", enteredPlayersName);
                    // commit writes synchronously, so both values are stored before the main
                    // screen starts.
                    authEditor.commit();

                    Intent mainIntent = new Intent(IntroductionActivity.this, MainActivity.class);
                    mainIntent.putExtra("firstStart", true);
                    IntroductionActivity.this.startActivity(mainIntent);
                } else {
                    Toast toast = Toast.makeText(IntroductionActivity.this, "Please enter a name!", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }
}
