package app.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.net.ApiClient;

/**
 * Builds the e-mail sign-in and sign-up addresses on the same auth host as the Google and Facebook
 * exchanges. ApiClient.fetchProfile posts to them with no body and reads the UserInfo reply, so the
 * fields travel in the query string.
 */
public final class URLStringBuilder {
    private static final String AUTH_URL = "/oauth/2.0/email?M=";

    public static String buildSignInStringWithEmail(String email, String password) {
        return ApiClient.serverUrl("https://auth.example") + AUTH_URL + "SignIn&Email=" + encode(email)
                + "&Password=" + encode(password);
    }

    public static String buildSignUpStringWithEmail(String email, String password, String nickname) {
        return ApiClient.serverUrl("https://auth.example") + AUTH_URL + "SignUp&Email=" + encode(email)
                + "&Password=" + encode(password) + "&Nickname=" + encode(nickname);
    }

    /** A missing value is sent empty. */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
