/*
 * Holds app-wide settings: preference and message name strings, timing and balance numbers for the
 * symbol game, the symbol names with their drawables, and the task string resources. Everything is
 * static and filled when the class loads, and the static blocks run in source order after the
 * fields declared above them.
 */
package com.velnevia.drunkenmasters.config;

import com.velnevia.drunkenmasters.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Constants {
    public static String PREFS_NAME = "MyPrefsFile";
    public static String ADVERTISING_MESSAGE = "GAME_SESSION_STARTED_AWAITING_GUESTS";
    public static String GAME_SESSION_JOIN_REQUESTS = "GAME_SESSION_JOIN_REQUEST";
    public static String SELF_PUSSY = "SELF_PUSSY";
    public static String SELF_TITS = "SELF_TITS";
    public static String SELF_ASS = "SELF_ASS";
    public static String SELF_RED_BOOZE = "SELF_RED_BOOZE";
    public static String PUSSY_CONTINUATION = "PUSSY_CONTINUATION";

    public static String HOST_STARTED_GAME = "HOST_STARTED_GAME";

    public static Integer SESSION_ADVERTISING_INTERVAL = 1500;
    public static Integer MIN_DELAY_BETWEEN_SYMBOLS_APPEAR = 700;
    public static Integer MAX_DELAY_BETWEEN_SYMBOLS_APPEAR = 5000;
    public static Integer MIN_DURATION_OF_SYMBOL = 700;
    public static Integer MAX_DURATION_OF_SYMBOL = 2500;
    public static Integer SYMBOL_ANIMATION_DURATION = 100;
    public static Integer DEAD_FLY_DURATION = 500;
    public static Integer FADE_OUT_DURATION = 500;
    public static Integer FIGURE_TO_POWERUP_RATIO = 7;
    public static Integer INVASION_EVILNESS_FACTOR = 3;
    public static Integer INVASION_DURATION = 30000;
    public static Integer LEVEL_FACTOR_CHANGE_INTERVAL = 40000;

    public static double DEFAULT_LEVEL_FACTOR = 1.0;
    public static double LEVEL_FACTOR_CHANGE = 0.90;


    /**
     * Names of the symbols; TITS, ASS and RED_BOOZE are the same literals that PussiesListAdapter
     * compares entry types against.
     */
    public static String[] ALL_SYMBOLS = new String[]{
            "FLY",
            "EVIL_FLY",
            "TITS",
            "ASS",
            "RED_BOOZE"
    };

    /**
     * Drawables are paired with names by array index, so reordering ALL_SYMBOLS moves each
     * drawable to a different name; ALL_SYMBOLS must be declared above the filling block so it is
     * already set when that block runs.
     */
    public static HashMap<String, Integer> SYMBOL_NAME_TO_DRAWABLE = new HashMap<String, Integer>();

    static {
        SYMBOL_NAME_TO_DRAWABLE.put(ALL_SYMBOLS[0], R.drawable.symbol_main);
        SYMBOL_NAME_TO_DRAWABLE.put(ALL_SYMBOLS[1], R.drawable.evil_fly);
        SYMBOL_NAME_TO_DRAWABLE.put(ALL_SYMBOLS[2], R.drawable.symbol_tits);
        SYMBOL_NAME_TO_DRAWABLE.put(ALL_SYMBOLS[3], R.drawable.symbol_ass);
        SYMBOL_NAME_TO_DRAWABLE.put(ALL_SYMBOLS[4], R.drawable.red_booze);
    }

    /**
     * Both lists are filled in the same order, so index i in TASKS and in TASKS_SELF refers to the
     * matching taskN and taskN_self strings.
     */
    public static ArrayList<Integer> TASKS = new ArrayList<Integer>();
    public static ArrayList<Integer> TASKS_SELF = new ArrayList<Integer>();
    static {
        TASKS.add(R.string.task1);
        TASKS.add(R.string.task2);
        TASKS.add(R.string.task3);
        TASKS.add(R.string.task4);
        TASKS.add(R.string.task5);

        TASKS_SELF.add(R.string.task1_self);
        TASKS_SELF.add(R.string.task2_self);
        TASKS_SELF.add(R.string.task3_self);
        TASKS_SELF.add(R.string.task4_self);
        TASKS_SELF.add(R.string.task5_self);
    }

}
