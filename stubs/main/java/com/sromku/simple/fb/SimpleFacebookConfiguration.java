/*
 * Stand-in for SimpleFacebook's configuration (see SimpleFacebook): only the app id is used, to
 * name the posts; the namespace and permissions have nothing to grant here.
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    private final String mAppId;

    private SimpleFacebookConfiguration(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public static class Builder {
        private String mAppId;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permissions[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(mAppId);
        }
    }
}
