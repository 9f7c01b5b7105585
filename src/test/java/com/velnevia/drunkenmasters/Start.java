/*
 * Each pass builds the activity named by the current intent through its whole lifecycle, drains
 * the main looper, prints it, then asks the activity's shadow for the intent it started next. The
 * loop keeps the last activity that did not finish itself, with the dialog it left showing, and
 * only those two are drawn into the screenshot. printTexts walks each screen's view tree depth
 * first.
 */
package com.velnevia.drunkenmasters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as a new user does, on Robolectric as the Android host: the launcher activity
 * from the manifest, then each activity that the shown one starts, until none is started. Prints
 * every screen's texts and dialogs, and saves the last screen as target/start-screen.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = null;
        Dialog shownDialog = null;
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Idling runs work posted to the main looper during setup, so texts and dialogs it
            // creates are in place before printing.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished at once)" : ""));
            printTexts(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog still showing is printed and kept; a dismissed one is skipped.
            if (dialog != null && dialog.isShowing()) {
                ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) dialog);
                System.out.println("   dialog: " + alert.getTitle());
                System.out.println("   " + alert.getMessage());
            }
            // An activity that finished during setup, such as one that only forwards to another,
            // is never kept as the screen to capture.
            if (!activity.isFinishing()) {
                shown = activity;
                shownDialog = dialog != null && dialog.isShowing() ? dialog : null;
            }
            // Null when this activity started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the draw
        // render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (shownDialog != null) {
            View dialogView = shownDialog.getWindow().getDecorView();
            // Centres the dialog on the screen: for a 1080×1920 screen and a 900×600 dialog, the
            // canvas moves by 90 and 660 before drawing it.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
                    (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + shown.getClass().getSimpleName() + ": target/start-screen.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked first because it is also a TextView; printing the hint beside the
        // text lets an empty field show up by its hint.
        if (view instanceof EditText) {
            System.out.println("   [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("   (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
