/*
 * Plain holder for one entry: the player involved, its type string and optional task text.
 */
package com.velnevia.drunkenmasters.objects;

public class Pussy {

    public Player player;
    public String type;
    public String additionalInformation = null;

    public Pussy(Player player, String type){
        this.player = player;
        this.type = type;
    }
}
