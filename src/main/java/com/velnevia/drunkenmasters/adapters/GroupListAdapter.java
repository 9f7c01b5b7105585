/*
 * Shows the group's players as numbered rows, one per Player in the list handed to the
 * constructor, and tags the first row with the host label string.
 */
package com.velnevia.drunkenmasters.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnevia.drunkenmasters.R;
import com.velnevia.drunkenmasters.objects.Player;

import java.util.ArrayList;

public class GroupListAdapter extends ArrayAdapter<Player> {

    private ArrayList<Player> players = null;
    private Activity activity;

    public GroupListAdapter(Context context, ArrayList<Player> users) {
        super(context, 0, users);
        this.players = users;
        // The context must be an Activity, or the cast throws; the activity is kept only to look
        // up the host label.
        this.activity = (Activity)context;
    }

    @Override
    public int getCount() {
        return this.players.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Player user = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.playersName);
        String userString = user.getName();
        if(position == 0){
            userString += " "+activity.getString(R.string.host_list_dtrm);
        }
        // Numbering is one-based and is added in front after the host tag is appended: position 0
        // gives "1. <name> <host label>", position 2 gives "3. <name>".
        userString = (position + 1) + ". "+userString;
        tvName.setText(userString);
        return convertView;
    }
}
