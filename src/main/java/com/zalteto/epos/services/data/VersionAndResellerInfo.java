/*
 * Holds the version number, about text, support email and logo name, filled through a chained
 * Builder and read through getters. Only versionNumber starts with a value, an empty string rather
 * than null. The other three stay null unless set.
 */
package com.zalteto.epos.services.data;

public class VersionAndResellerInfo {
    private String versionNumber;
    private String aboutText;
    private String supportEmail;
    private String logoName;

    private VersionAndResellerInfo(Builder builder) {
        versionNumber = builder.versionNumber;
        aboutText = builder.aboutText;
        supportEmail = builder.supportEmail;
        logoName = builder.logoName;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public String getAboutText() {
        return aboutText;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getLogoName() {
        return logoName;
    }

    public static class Builder {
        private String versionNumber = "";
        private String aboutText;
        private String supportEmail;
        private String logoName;

        /**
         * Accepts null, which replaces the empty default.
         */
        public Builder versionNumber(String versionNumber) {
            this.versionNumber = versionNumber;
            return this;
        }

        public Builder aboutText(String aboutText) {
            this.aboutText = aboutText;
            return this;
        }

        public Builder supportEmail(String supportEmail) {
            this.supportEmail = supportEmail;
            return this;
        }

        public Builder logoName(String logoName) {
            this.logoName = logoName;
            return this;
        }

        /**
         * Each call gives a new object holding the builder's current values, so one builder can
         * produce several.
         */
        public VersionAndResellerInfo build() {
            return new VersionAndResellerInfo(this);
        }
    }
}
