package app.auth;

import java.util.LinkedHashMap;
import java.util.Map;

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
        return ApiClient.encodeForm(fields(email, password)).toByteArray();
    }

    public static byte[] buildSignUpForm(String email, String password, String nickname) {
        Map<String, String> fields = fields(email, password);
        fields.put("Nickname", nickname == null ? "" : nickname);
        return ApiClient.encodeForm(fields).toByteArray();
    }

    /** A missing value is sent empty. */
    private static Map<String, String> fields(String email, String password) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Email", email == null ? "" : email);
        fields.put("Password", password == null ? "" : password);
        return fields;
    }
}
