package com.velnevia.drunkenmasters.tools;

import java.util.Random;

/**
 * Makes random strings of letters and digits of one length, drawn with the given Random.
 */
public class RandomString {

    private static final String SYMBOLS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final int length;
    private final Random random;

    public RandomString(int length, Random random) {
        this.length = length;
        this.random = random;
    }

    /**
     * Each character is drawn uniformly from the 62 symbols. Length 0 gives "", and a negative
     * length makes the StringBuilder throw.
     */
    public String nextString() {
        StringBuilder string = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            string.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        }
        return string.toString();
    }
}
