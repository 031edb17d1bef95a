/*
 * Compile-time build constants: the environment type, fixed to STORE; the settings and styles file
 * names; SDK keys such as APG_CONNECT_KEY, which GlobalApplication reads; and HTTP auth
 * credentials, which are null here.
 */
package ch.garnefen.watson;

public class RemoteEnvironment {
    public static final Type TYPE = Type.STORE;
    public static final String SETTINGS_FILENAME = "settings_watson.json";
    public static final String STYLES_FILENAME = "styles_watson.json";

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
    public static final String APG_CONNECT_KEY = "YOUR_APG_CONNECT_KEY";

    public static final String HTTP_AUTH_USER = null;
    public static final String HTTP_AUTH_PASSWORD = null;

    public enum Type {
        DEVELOPMENT,
        STAGING,
        LIVE,
        STORE
    }
}
