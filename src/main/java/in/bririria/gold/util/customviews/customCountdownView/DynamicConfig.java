/*
 * Carries optional settings for CountdownView.dynamicShow: the Builder fills one instance field by
 * field and build hands it over, and dynamicShow reads the package-private fields directly.
 */
package in.bririria.gold.util.customviews.customCountdownView;

/**
 * Settings that CountdownView.dynamicShow applies at run time. Anything not set on the Builder is
 * null and leaves the view's current value as it is, so a config with only colours keeps the
 * units and suffixes already shown.
 */
public class DynamicConfig {

    /**
     * Boxed types, so null marks a value as not set; setSuffixDay(null) therefore leaves the
     * view's suffix unchanged.
     */
    Boolean isShowDay;
    Boolean isShowHour;
    Boolean isShowMinute;
    Boolean isShowSecond;
    /**
     * An empty suffix still counts as set: addPiece then adds neither ":" nor a space, so "05" and
     * "30" run together as "0530".
     */
    String suffixDay;
    String suffixHour;
    String suffixMinute;
    String suffixSecond;
    Integer timeTextColor;
    Integer suffixTextColor;

    private DynamicConfig() {
    }

    public static class Builder {
        /**
         * One config per Builder; build returns this same object, so a setter called after build
         * still changes it.
         */
        private final DynamicConfig config = new DynamicConfig();

        public Builder setShowDay(boolean isShowDay) {
            config.isShowDay = isShowDay;
            return this;
        }

        public Builder setShowHour(boolean isShowHour) {
            config.isShowHour = isShowHour;
            return this;
        }

        public Builder setShowMinute(boolean isShowMinute) {
            config.isShowMinute = isShowMinute;
            return this;
        }

        /**
         * After false here, dynamicShow also turns milliseconds off, and shows seconds anyway if
         * every unit ends up off.
         */
        public Builder setShowSecond(boolean isShowSecond) {
            config.isShowSecond = isShowSecond;
            return this;
        }

        public Builder setSuffixDay(String suffixDay) {
            config.suffixDay = suffixDay;
            return this;
        }

        public Builder setSuffixHour(String suffixHour) {
            config.suffixHour = suffixHour;
            return this;
        }

        public Builder setSuffixMinute(String suffixMinute) {
            config.suffixMinute = suffixMinute;
            return this;
        }

        public Builder setSuffixSecond(String suffixSecond) {
            config.suffixSecond = suffixSecond;
            return this;
        }

        public Builder setTimeTextColor(int timeTextColor) {
            config.timeTextColor = timeTextColor;
            return this;
        }

        public Builder setSuffixTextColor(int suffixTextColor) {
            config.suffixTextColor = suffixTextColor;
            return this;
        }

        public DynamicConfig build() {
            return config;
        }
    }
}
