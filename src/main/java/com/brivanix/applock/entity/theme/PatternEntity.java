/*
 * Data classes for the pattern theme JSON: background, cell images, line colour and line width.
 * Its NumberInfoBean is its own class holding only the two cell images, so it is not the same type
 * as NumberEntity's bean of the same name. Only getters exist.
 */
package com.brivanix.applock.entity.theme;

import com.google.gson.annotations.SerializedName;

/**
 * pattern_conf.json of an app-lock theme (stored as the pattern theme JSON). Every path is a file
 * name inside the theme's extracted folder, zip_<themeId>/.
 */
public class PatternEntity {
    private String themeId;
    private String bgImagePath;
    /**
     * Images of a pattern cell, untouched and selected.
     */
    private NumberInfoBean numberInfo;
    private DrawlineColorBean drawlineColor;
    private int drawLineSize;

    public String getThemeId() {
        return themeId;
    }

    public String getBgImagePath() {
        return bgImagePath;
    }

    public NumberInfoBean getNumberInfo() {
        return numberInfo;
    }

    public DrawlineColorBean getDrawlineColor() {
        return drawlineColor;
    }

    public int getDrawLineSize() {
        return drawLineSize;
    }

    public static class NumberInfoBean {
        private String defaultbgfilePath;
        private String selectedbgfilePath;

        public String getDefaultbgfilePath() {
            return defaultbgfilePath;
        }

        public String getSelectedbgfilePath() {
            return selectedbgfilePath;
        }
    }

    /**
     * Colour of the drawn path, each part 0-255.
     */
    public static class DrawlineColorBean {
        /**
         * Accepts the key r or R; the same holds for g and b.
         */
        @SerializedName(value = "r", alternate = {"R"})
        private int r;
        @SerializedName(value = "g", alternate = {"G"})
        private int g;
        @SerializedName(value = "b", alternate = {"B"})
        private int b;
        /**
         * alpha has no alternate name, so the JSON key must be spelled alpha exactly, or it stays
         * 0.
         */
        private int alpha;

        public int getR() {
            return r;
        }

        public int getG() {
            return g;
        }

        public int getB() {
            return b;
        }

        public int getAlpha() {
            return alpha;
        }
    }
}
