/*
 * Binds each Pussy entry to a row of pussy_list_item. The row shows the layout section that
 * matches the entry's type string and, inside it, either the self variant or the variant that
 * names the other player. Self or other is decided by comparing the entry's player hash with the
 * userHash given at construction. The continue button appears only on the local user's own rows
 * and hands control back to GameActivity through continueAfterBeingPussy.
 */
package com.velnevia.drunkenmasters.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velnevia.drunkenmasters.GameActivity;
import com.velnevia.drunkenmasters.R;
import com.velnevia.drunkenmasters.objects.Player;
import com.velnevia.drunkenmasters.objects.Pussy;

import java.util.ArrayList;

public class PussiesListAdapter extends ArrayAdapter<Pussy> {

    private ArrayList<Pussy> pussies = null;
    GameActivity activity;
    /**
     * Hash of the local user; rows whose player hash equals it get the self variants and the
     * continue button.
     */
    String userHash;

    public PussiesListAdapter(Context context, ArrayList<Pussy> pussies, String userHash) {
        super(context, 0, pussies);
        this.pussies = pussies;
        this.userHash = userHash;
        // The context must be a GameActivity, since the button handler calls back into it; the
        // cast throws for any other context.
        this.activity = (GameActivity)context;
    }

    @Override
    public int getCount() {
        return this.pussies.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Pussy pussy = getItem(position);

        Player player = pussy.player;
        // Rows are recycled, so a reused view still carries the visibility and texts of the entry
        // it showed last; that is why every section below is explicitly shown or hidden on each
        // bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.pussy_list_item, parent, false);
        }
        String pussyType = pussy.type;
        Button btnPussyContinue = (Button) convertView.findViewById(R.id.pussy_continue);

        // Types are compared as exact, case-sensitive literals; a type matching none of SHOT,
        // TITS, ASS or RED_BOOZE leaves all four sections hidden, while the continue button still
        // follows the hash check.
        if(pussyType.equals("SHOT")) {
            convertView.findViewById(R.id.shot_ly).setVisibility(View.VISIBLE);
            // equals is called on the player's hash, so it must be non-null, as must the type
            // string above.
            if(player.getHash().equals(this.userHash)){
                convertView.findViewById(R.id.pussy_self).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.pussy_different).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.pussy_self).setVisibility(View.GONE);
                convertView.findViewById(R.id.pussy_different).setVisibility(View.VISIBLE);
                TextView pussyDifferentName = (TextView) convertView.findViewById(R.id.pussy_name);
                pussyDifferentName.setText(player.getName());
            }
        }
        else{
            convertView.findViewById(R.id.shot_ly).setVisibility(View.GONE);
        }

        if(pussyType.equals("TITS")){
            convertView.findViewById(R.id.tits_ly).setVisibility(View.VISIBLE);
            if(player.getHash().equals(this.userHash)){
                convertView.findViewById(R.id.tits_self).setVisibility(View.VISIBLE);
                // TITS and ASS rows show additionalInformation as the task text in both variants,
                // while SHOT and RED_BOOZE rows ignore it.
                TextView tv = (TextView) convertView.findViewById(R.id.tits_self_task);
                tv.setText(pussy.additionalInformation);
                convertView.findViewById(R.id.tits_different).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.tits_different).setVisibility(View.VISIBLE);
                TextView pussyDifferentName = (TextView) convertView.findViewById(R.id.tits_different_pussy_name);
                pussyDifferentName.setText(player.getName());
                TextView task = (TextView) convertView.findViewById(R.id.tits_different_task);
                task.setText(pussy.additionalInformation);
                convertView.findViewById(R.id.tits_self).setVisibility(View.GONE);
            }
        }
        else{
            convertView.findViewById(R.id.tits_ly).setVisibility(View.GONE);
        }

        if(pussyType.equals("ASS")){
            convertView.findViewById(R.id.ass_ly).setVisibility(View.VISIBLE);
            if(player.getHash().equals(this.userHash)){
                convertView.findViewById(R.id.ass_self).setVisibility(View.VISIBLE);
                TextView tv = (TextView) convertView.findViewById(R.id.ass_self_task);
                tv.setText(pussy.additionalInformation);
                convertView.findViewById(R.id.ass_different).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.ass_different).setVisibility(View.VISIBLE);
                TextView pussyDifferentName = (TextView) convertView.findViewById(R.id.ass_different_pussy_name);
                pussyDifferentName.setText(player.getName());
                TextView task = (TextView) convertView.findViewById(R.id.ass_different_task);
                task.setText(pussy.additionalInformation);
                convertView.findViewById(R.id.ass_self).setVisibility(View.GONE);
            }
        }
        else{
            convertView.findViewById(R.id.ass_ly).setVisibility(View.GONE);
        }

        // RED_BOOZE only switches between its self and other variants and sets no name or task
        // text.
        if(pussyType.equals("RED_BOOZE")){
            convertView.findViewById(R.id.red_booze_ly).setVisibility(View.VISIBLE);
            if(player.getHash().equals(this.userHash)){
                convertView.findViewById(R.id.red_booze_self).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.red_booze_different).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.red_booze_different).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.red_booze_self).setVisibility(View.GONE);
            }
        }
        else{
            convertView.findViewById(R.id.red_booze_ly).setVisibility(View.GONE);
        }

        // The button is hidden, not just disabled, on other players' rows, so only rows belonging
        // to the local user can trigger the continuation.
        if(player.getHash().equals(this.userHash)) {
            btnPussyContinue.setVisibility(View.VISIBLE);
        } else {
            btnPussyContinue.setVisibility(View.GONE);
        }

        // A new listener replaces any left on a recycled button; it ignores position and makes the
        // same call for every row.
        btnPussyContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               activity.continueAfterBeingPussy();
            }
        });

        return convertView;
    }
}
