/*
 * Keeps eight fixed feeder colours, each pairing a six-hex-digit code string with the Android
 * color resource used to draw it. Each getter builds a new FeederColor holding one constant and
 * its resource. getFeederColorFromServer maps a code string back to its pair through those same
 * getters. Any code it does not know falls back to light blue.
 */
package com.zaltavex.home.util;

import com.zaltavex.home.R;

public class ColorUtil {

    public static final String RED = "FF0F00";
    public static final String ORANGE = "FF1900";
    public static final String YELLOW = "FF3C00";
    public static final String GREEN = "32FF00";
    public static final String LIGHT_BLUE = "00FFFF";
    public static final String DARK_BLUE = "0000FF";
    public static final String PURPLE = "5A00FF";
    public static final String PINK = "FF1414";

    /**
     * colorToDisplay holds a color resource id, not an ARGB value, so a view must resolve it
     * through the resources before drawing.
     */
    public static class FeederColor {
        public String colorToSend;
        public int colorToDisplay;
    }

    /**
     * Each getter returns a new instance, so a caller that changes its fields does not affect
     * later results.
     */
    public static FeederColor getRed() {
        FeederColor color = new FeederColor();
        color.colorToSend = RED;
        color.colorToDisplay = R.color.feeder_red;
        return color;
    }

    public static FeederColor getOrange() {
        FeederColor color = new FeederColor();
        color.colorToSend = ORANGE;
        color.colorToDisplay = R.color.feeder_orange;
        return color;
    }

    public static FeederColor getYellow() {
        FeederColor color = new FeederColor();
        color.colorToSend = YELLOW;
        color.colorToDisplay = R.color.feeder_yellow;
        return color;
    }

    public static FeederColor getGreen() {
        FeederColor color = new FeederColor();
        color.colorToSend = GREEN;
        color.colorToDisplay = R.color.feeder_green;
        return color;
    }

    public static FeederColor getLightBlue() {
        FeederColor color = new FeederColor();
        color.colorToSend = LIGHT_BLUE;
        color.colorToDisplay = R.color.feeder_light_blue;
        return color;
    }

    public static FeederColor getDarkBlue() {
        FeederColor color = new FeederColor();
        color.colorToSend = DARK_BLUE;
        color.colorToDisplay = R.color.feeder_dark_blue;
        return color;
    }

    public static FeederColor getPurple() {
        FeederColor color = new FeederColor();
        color.colorToSend = PURPLE;
        color.colorToDisplay = R.color.feeder_purple;
        return color;
    }

    public static FeederColor getPink() {
        FeederColor color = new FeederColor();
        color.colorToSend = PINK;
        color.colorToDisplay = R.color.feeder_pink;
        return color;
    }

    /**
     * Matching is exact and case-sensitive, so lowercase "ff0f00" falls back to light blue. A null
     * argument throws NullPointerException, as any switch on a null String does.
     */
    public static FeederColor getFeederColorFromServer(String colorToSend) {
        switch (colorToSend) {
            case RED :
                return getRed();
            case ORANGE :
                return getOrange();
            case YELLOW :
                return getYellow();
            case GREEN :
                return getGreen();
            case LIGHT_BLUE :
                return getLightBlue();
            case DARK_BLUE :
                return getDarkBlue();
            case PURPLE :
                return getPurple();
            case PINK :
                return getPink();
        }
        return getLightBlue();
    }
}
