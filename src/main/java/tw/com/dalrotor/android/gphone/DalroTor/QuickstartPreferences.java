/*
 * Shares two fixed key strings so every caller spells the token-sent and registration-complete
 * keys the same way.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

/**
 * Constants for Shared Preferences.
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
