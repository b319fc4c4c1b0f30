package in.bririria.gold.util.customviews.customCountdownView;

/**
 * Settings that CountdownView.dynamicShow applies at run time. Anything not set on the Builder is
 * null and leaves the view's current value as it is, so a config with only colours keeps the
 * units and suffixes already shown.
 */
public class DynamicConfig {

    private Boolean isShowDay;
    private Boolean isShowHour;
    private Boolean isShowMinute;
    private Boolean isShowSecond;
    private String suffixDay;
    private String suffixHour;
    private String suffixMinute;
    private String suffixSecond;
    private Integer timeTextColor;
    private Integer suffixTextColor;

    private DynamicConfig(Builder builder) {
        this.isShowDay = builder.isShowDay;
        this.isShowHour = builder.isShowHour;
        this.isShowMinute = builder.isShowMinute;
        this.isShowSecond = builder.isShowSecond;
        this.suffixDay = builder.suffixDay;
        this.suffixHour = builder.suffixHour;
        this.suffixMinute = builder.suffixMinute;
        this.suffixSecond = builder.suffixSecond;
        this.timeTextColor = builder.timeTextColor;
        this.suffixTextColor = builder.suffixTextColor;
    }

    public Boolean isShowDay() {
        return isShowDay;
    }

    public Boolean isShowHour() {
        return isShowHour;
    }

    public Boolean isShowMinute() {
        return isShowMinute;
    }

    public Boolean isShowSecond() {
        return isShowSecond;
    }

    public String getSuffixDay() {
        return suffixDay;
    }

    public String getSuffixHour() {
        return suffixHour;
    }

    public String getSuffixMinute() {
        return suffixMinute;
    }

    public String getSuffixSecond() {
        return suffixSecond;
    }

    public Integer getTimeTextColor() {
        return timeTextColor;
    }

    public Integer getSuffixTextColor() {
        return suffixTextColor;
    }

    public static class Builder {
        private Boolean isShowDay;
        private Boolean isShowHour;
        private Boolean isShowMinute;
        private Boolean isShowSecond;
        private String suffixDay;
        private String suffixHour;
        private String suffixMinute;
        private String suffixSecond;
        private Integer timeTextColor;
        private Integer suffixTextColor;

        public Builder setShowDay(boolean isShowDay) {
            this.isShowDay = isShowDay;
            return this;
        }

        public Builder setShowHour(boolean isShowHour) {
            this.isShowHour = isShowHour;
            return this;
        }

        public Builder setShowMinute(boolean isShowMinute) {
            this.isShowMinute = isShowMinute;
            return this;
        }

        public Builder setShowSecond(boolean isShowSecond) {
            this.isShowSecond = isShowSecond;
            return this;
        }

        public Builder setSuffixDay(String suffixDay) {
            this.suffixDay = suffixDay;
            return this;
        }

        public Builder setSuffixHour(String suffixHour) {
            this.suffixHour = suffixHour;
            return this;
        }

        public Builder setSuffixMinute(String suffixMinute) {
            this.suffixMinute = suffixMinute;
            return this;
        }

        public Builder setSuffixSecond(String suffixSecond) {
            this.suffixSecond = suffixSecond;
            return this;
        }

        public Builder setTimeTextColor(int timeTextColor) {
            this.timeTextColor = timeTextColor;
            return this;
        }

        public Builder setSuffixTextColor(int suffixTextColor) {
            this.suffixTextColor = suffixTextColor;
            return this;
        }

        public DynamicConfig build() {
            return new DynamicConfig(this);
        }
    }
}
