/*
 * Stand-in for the LoginRadius sign-in SDK, a sign-in service that is not rebuilt here: it only
 * keeps the key and site name the app sets.
 */
package com.loginradius.androidsdk.helper;

public class LoginRadiusSDK {

    private static String apiKey;
    private static String siteName;

    public static class Initialize {

        public void setApiKey(String apiKey) {
            LoginRadiusSDK.apiKey = apiKey;
        }

        public void setSiteName(String siteName) {
            LoginRadiusSDK.siteName = siteName;
        }
    }
}
