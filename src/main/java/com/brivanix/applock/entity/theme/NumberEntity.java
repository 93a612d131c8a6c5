/*
 * Data classes filled from the PIN theme JSON, with getters only. No field carries
 * @SerializedName, so when Gson fills them, as it does PatternEntity, each JSON key must equal the
 * field name exactly, case included, or the field stays null. Each path is a bare file name that
 * must be joined with the theme folder before loading.
 */
package com.brivanix.applock.entity.theme;

import java.util.List;

/**
 * num_conf.json of an app-lock theme (stored as the pin theme JSON). Every path is a file name
 * inside the theme's extracted folder, zip_<themeId>/.
 */
public class NumberEntity {
    private String themeId;
    private String bgImagePath;
    private NumberInfoBean numberInfo;

    public String getThemeId() {
        return themeId;
    }

    public String getBgImagePath() {
        return bgImagePath;
    }

    public NumberInfoBean getNumberInfo() {
        return numberInfo;
    }

    public static class NumberInfoBean {
        /**
         * File names of the cancel key image, normal and pressed.
         */
        private String cancelNormalfilePath;
        private String cancelPressfilePath;
        /**
         * Images of the entered-digit indicator; the keypad uses the first.
         */
        private List<IndicatorInfosBean> indicatorInfos;
        /**
         * Images of the digit keys, indexed by digit 0-9.
         */
        private List<NumberInfosBean> numberInfos;

        public String getCancelNormalfilePath() {
            return cancelNormalfilePath;
        }

        public String getCancelPressfilePath() {
            return cancelPressfilePath;
        }

        public List<IndicatorInfosBean> getIndicatorInfos() {
            return indicatorInfos;
        }

        public List<NumberInfosBean> getNumberInfos() {
            return numberInfos;
        }

        /**
         * Two file names, one for the idle state and one for the filled or pressed state;
         * NumberInfosBean inherits both, so a digit key reads the same keys as an indicator.
         */
        public static class IndicatorInfosBean {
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
         * A digit key's images, in the same shape as an indicator's.
         */
        public static class NumberInfosBean extends IndicatorInfosBean {
        }
    }
}
