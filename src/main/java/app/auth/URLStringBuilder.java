package app.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.net.ApiClient;

/**
 * Builds the e-mail sign-in and sign-up addresses on the same auth host as the Google and Facebook
 * exchanges, and the forms that ApiClient.fetchProfile posts to them before it reads the UserInfo
 * reply. The fields travel in the form, so the password is in no address that a log records.
 */
public final class URLStringBuilder {
    private static final String AUTH_URL = "/oauth/2.0/email?M=";

    public static String buildSignInStringWithEmail() {
        return ApiClient.serverUrl("https://auth.example") + AUTH_URL + "SignIn";
    }

    public static String buildSignUpStringWithEmail() {
        return ApiClient.serverUrl("https://auth.example") + AUTH_URL + "SignUp";
    }

    public static byte[] buildSignInForm(String email, String password) {
        return ("Email=" + encode(email) + "&Password=" + encode(password)).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] buildSignUpForm(String email, String password, String nickname) {
        return ("Email=" + encode(email) + "&Password=" + encode(password) + "&Nickname=" + encode(nickname))
                .getBytes(StandardCharsets.UTF_8);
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
