/*
 * Sends the app's account, subscription, password-reset and car-record requests as HTTPS POSTs to
 * one user endpoint and turns each reply into a parser object. Most calls go through postForm or
 * postJson into executeRequest, which may first run a certificate handshake, then sign in with the
 * stored account when the call needs a session, and only then opens the route connection. The
 * session state (cookie manager, authenticated flag, last request time) is static and guarded by
 * the ApiClient class lock, so every instance shares one session. signUp and signIn clear that
 * session first and set the flag from the reply's code. Failures surface as ServerException with
 * negative codes.
 */
package app.net;

import android.content.Context;

import app.account.UserAccount;
import app.billing.Purchase;
import app.config.ConfigClient;
import app.config.DebugConfig;
import app.json.RequestWriter;
import app.parser.FuelLogListParser;
import app.parser.ServerResponse;
import app.parser.SubscriptionInfoParser;
import app.parser.UserInfoParser;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import com.lorrinor.server.ServerException;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    private static final String API_HOST = "service.example";
    private static final String USER_URL_FORMAT = "/app/user";
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Milliseconds; compared with the difference of two System.currentTimeMillis readings in
     * executeRequest.
     */
    private static final long AUTH_EXPIRE_INTERVAL = 30000;

    /**
     * Installed as the default CookieHandler, so HttpURLConnection keeps the server's session
     * cookies across requests; clearSession empties its store.
     */
    public static CookieManager cookieManager;
    /**
     * True only after a sign-in whose reply code is 0; set false by clearSession, by failed
     * sign-ins and by each new handshake.
     */
    public static boolean authenticated = false;
    /**
     * 0 makes the next executeRequest see a huge gap and run the handshake.
     */
    public static long lastAuthTime = 0;

    public final Context context;

    /**
     * Sent as Accept-Language on POSTs; null means the header is left out.
     */
    public String locale = null;

    /**
     * The server's scheme, host and port: the setting "lorrinor.server" (a system property) points
     * every host the app names at one server; unset, the code's own host stays.
     */
    public static String serverUrl(String defaultBase) {
        return System.getProperty("lorrinor.server", defaultBase);
    }

    /**
     * The cast requires that any default handler already installed is a CookieManager. The lock
     * makes sure concurrent constructors create and install at most one manager.
     * ACCEPT_ORIGINAL_SERVER keeps only cookies set by the host that sent them. At least one
     * instance must be built before clearSession runs, since it uses cookieManager.
     */
    public ApiClient(Context context) {
        this.context = context;
        locale = context.getString(R.string.app_locale);

        synchronized(ApiClient.class) {
            cookieManager = (CookieManager)CookieHandler.getDefault();
            if (cookieManager == null) {
                cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                CookieHandler.setDefault(cookieManager);
            }
        }
    }

    public UserInfoParser signUp(String nickname, String email, String password) throws ServerException {
        // Drops any earlier user's cookies and resets lastAuthTime, so executeRequest runs a fresh
        // handshake before the sign-up post.
        clearSession();

        HashMap map = new HashMap<String, String>();
        map.put("Nickname", nickname);
        map.put("Email", email);
        map.put("Password", password);

        HttpURLConnection connection = null;
        try {
            // auth is false: executeRequest does the handshake if due, but never signs in with a
            // stored account here.
            connection = postForm("SignUp", map, false);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            UserInfoParser p = new UserInfoParser(stream);
            stream.close();

            synchronized(ApiClient.class) {
                // Reply code 0 is success; any other code leaves the session unauthenticated, so
                // the next auth call signs in from the stored account.
                if (p.code == 0) {
                    authenticated = true;
                } else {
                    authenticated = false;
                }
            }
            return p;
        } catch (IOException e) {
            synchronized(ApiClient.class) {
                authenticated = false;
            }
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A non-null certification replaces the password, and the password is then not sent, matching
     * the stored-account sign-in in executeRequest.
     */
    public UserInfoParser signIn(String email, String password, String certification) throws ServerException {
        clearSession();

        HashMap map = new HashMap<String, String>();
        map.put("Email", email);

        if (certification != null) {
            map.put("Certification", certification);
        } else {
            map.put("Password", password);
        }

        HttpURLConnection connection = null;
        try {
            connection = postForm("SignIn", map, false);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            UserInfoParser p = new UserInfoParser(stream);
            stream.close();

            synchronized(ApiClient.class) {
                if (p.code == 0) {
                    authenticated = true;
                } else {
                    authenticated = false;
                }
            }
            return p;
        } catch (IOException e) {
            synchronized(ApiClient.class) {
                authenticated = false;
            }
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public UserInfoParser getProfile() throws ServerException {
        HttpURLConnection connection = null;
        try {
            // No form body; auth true makes executeRequest sign in from the stored account first
            // when the session is not authenticated.
            connection = postForm("Profile", null, true);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            UserInfoParser p = new UserInfoParser(stream);
            stream.close();
            return p;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the form (no body when it is null) to a URL supplied by the caller, skipping the
     * handshake in executeRequest. A non-200 reply gives -6. The ServerException catch rethrows it
     * unchanged so it does not become -10.
     */
    public UserInfoParser fetchProfile(URL url, byte[] form) throws ServerException {
        // Only clears cookies and session flags; this call itself never runs the handshake or
        // sign-in.
        clearSession();

        HttpURLConnection connection = null;
        try {
            connection = openPostConnection(url, "application/x-www-form-urlencoded;charset=utf-8", form);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new ServerException(-6);
            }

            // Read without buffering; the parser must consume the stream before the finally block
            // disconnects.
            InputStream stream = connection.getInputStream();
            UserInfoParser p = new UserInfoParser(stream);
            return p;
        } catch (ServerException e) {
            throw e;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public UserInfoParser putSubscription(Purchase purchase) throws ServerException {
        // Builds a JSON request whose "Put" member holds the purchase object; name must come
        // before beginObject, and endObject before endRequest.
        RequestWriter requestWriter = new RequestWriter();
        try {
            requestWriter.beginRequest();
            requestWriter.writer.name("Put");
            requestWriter.writer.beginObject();
            requestWriter.writePurchase(purchase);
            requestWriter.writer.endObject();
            requestWriter.endRequest();
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        }

        HttpURLConnection connection = null;
        try {
            // Sent with auth, so a signed-in session exists before the purchase is posted.
            connection = postJson("Purchase?M=Subscription&Platform=Android", requestWriter, true);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            UserInfoParser p = new UserInfoParser(stream);
            stream.close();
            return p;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public SubscriptionInfoParser getSubscriptionInfo() throws ServerException {
        HttpURLConnection connection = null;
        try {
            // Null options means a POST with no body.
            connection = postJson("Purchase?M=SubscriptionInfo", null, true);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            SubscriptionInfoParser p = new SubscriptionInfoParser(stream);
            stream.close();
            return p;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public ServerResponse resetPassword(String email) throws ServerException {
        HashMap map = app.util.Helpers.singleEntryMap("Email", email);

        HttpURLConnection connection = null;
        try {
            // auth is false, since a user resetting a password has no session.
            connection = postForm("ResetPassword", map, false);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            ServerResponse response = new ServerResponse(stream);
            stream.close();
            return response;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public FuelLogListParser getCarInfo(long carId, RequestWriter request) throws ServerException {
        HttpURLConnection connection = null;
        try {
            // carId goes into the query string; request may be null, which sends no body.
            connection = postJson("CarForm?M=Multiget&Id=" + carId, request, true);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            FuelLogListParser p = new FuelLogListParser(stream);
            stream.close();
            return p;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A null map sends no body, which also keeps encodeForm from being called with null. Either
     * way the form content type is set.
     */
    public HttpURLConnection postForm(String route, Map data, boolean auth) throws ServerException {
        if (data != null) {
            ByteArrayOutputStream bytes = encodeForm(data);
            return executeRequest(route, "application/x-www-form-urlencoded;charset=utf-8", bytes.toByteArray(), auth);
        } else {
            return executeRequest(route, "application/x-www-form-urlencoded;charset=utf-8", null, auth);
        }
    }

    public HttpURLConnection postJson(String route, RequestWriter options, boolean auth) throws ServerException {
        if (options != null) {
            return executeRequest(route, "application/json;charset=utf-8", options.toByteArray(), auth);
        } else {
            return executeRequest(route, "application/json;charset=utf-8", null, auth);
        }
    }

    /**
     * lastAuthTime 0 forces a handshake on the next request, and authenticated false forces a
     * sign-in for the next auth call. cookieManager must already be set by a constructor.
     */
    public static void clearSession() {
        synchronized(ApiClient.class) {
            authenticated = false;
            lastAuthTime = 0;
            cookieManager.getCookieStore().removeAll();
        }
    }

    /**
     * Under the class lock it runs the handshake when more than AUTH_EXPIRE_INTERVAL has passed
     * since the previous request, then signs in when auth is true and no session exists. Outside
     * the lock it posts to the route and returns the open connection on HTTP 200, or null when
     * route is null. Codes: -2 handshake failed, -3 no stored account, -4 sign-in rejected, -5 bad
     * JSON, -6 route not 200, -7 timeout, -9 other errors.
     */
    public HttpURLConnection executeRequest(String route, String contentType, byte[] postData, boolean auth) throws ServerException {
        HttpURLConnection connection = null;
        try {
            try {
                // The lock is held across the network calls, so concurrent requests wait and at
                // most one of them performs the handshake or sign-in.
                synchronized(ApiClient.class) {
                    long currentTime = System.currentTimeMillis();

                    // Renew the server certificate when the last handshake is older than the interval
                    if (currentTime - lastAuthTime > AUTH_EXPIRE_INTERVAL) {
                        // The handshake's first step posts with no body to the endpoint root. The
                        // JSON reply must carry an int "ver" and a string "uuid"; a missing key
                        // throws JSONException, which becomes -5.
                        connection = openUserConnection(null, "text/plain; charset=utf-8", null);
                        int responseCode = connection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new ServerException(-2);
                        }

                        InputStream stream = connection.getInputStream();
                        JSONObject json = parseJson(stream);
                        stream.close();

                        connection.disconnect();

                        int version = json.getInt("ver");
                        String msg = json.getString("uuid");

                        HashMap map = new HashMap<String, String>();
                        // A null code aborts with -2 before the certificate post is sent.
                        String authCode = Utility.getAuthCode(version, msg);
                        if (authCode == null) {
                            throw new ServerException(-2);
                        }

                        map.put("V", String.valueOf(version));
                        map.put("AuthCode", authCode);
                        ByteArrayOutputStream ms = encodeForm(map);

                        // Posts V and AuthCode to the Certificate route; only the status is
                        // checked, and the body is not read.
                        connection = openUserConnection("Certificate", "application/x-www-form-urlencoded;charset=utf-8", ms.toByteArray());
                        responseCode = connection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new ServerException(-2);
                        }
                        connection.disconnect();
                        // Each handshake ends the signed-in state, so an auth call signs in again
                        // right after it.
                        authenticated = false;
                    }
                    // Set on every call that gets past the handshake, so the gap is measured from
                    // the previous request. With calls every 20 s, 20000 > 30000 never holds and
                    // no handshake repeats; a call 31 s after the last one handshakes again. A
                    // failed handshake leaves the old time, so the next call retries.
                    lastAuthTime = currentTime;

                    if (auth && !authenticated) {
                        // The stored account comes from the ConfigClient singleton; with no
                        // account the call fails with -3 before any sign-in post.
                        ConfigClient config = ConfigClient.instance;
                        UserAccount account = config.getUserInfo();
                        if (account == null) {
                            throw new ServerException(-3);
                        }

                        HashMap map = new HashMap<String, String>();
                        map.put("Email", account.email);
                        if (account.certificate != null) {
                            map.put("Certification", account.certificate);
                        } else {
                            map.put("Password", account.password);
                        }

                        ByteArrayOutputStream ms = encodeForm(map);
                        connection = openUserConnection("SignIn", "application/x-www-form-urlencoded;charset=utf-8", ms.toByteArray());
                        int responseCode = connection.getResponseCode();
                        // A non-200 status and a nonzero reply code both give -4; authenticated
                        // stays false, so the next auth call tries again.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            int debugLog = DebugConfig.DEFAULT_VALUE;
                            throw new ServerException(-4);
                        }
                        InputStream stream = new BufferedInputStream(connection.getInputStream());
                        UserInfoParser p = new UserInfoParser(stream);
                        stream.close();
                        if (p.code != 0) {
                            throw new ServerException(-4);
                        }
                        connection.disconnect();

                        authenticated = true;
                    }
                }

                // With no route, the call only performs the handshake and sign-in steps and
                // returns null.
                if (route == null) {
                    return null;
                }
                // The caller owns this connection and disconnects it
                HttpURLConnection routeConnection = openUserConnection(route, contentType, postData);
                // On failure this connection is disconnected here, because the caller never
                // receives it.
                int responseCode = routeConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    routeConnection.disconnect();
                    throw new ServerException(-6);
                }
                return routeConnection;
            } catch (ServerException e) {
                int debugLog = DebugConfig.DEFAULT_VALUE;
                throw e;
            } catch (JSONException e) {
                int debugLog = DebugConfig.DEFAULT_VALUE;
                e.getMessage();
                throw new ServerException(-5);
            } catch (SocketTimeoutException e) {
                int debugLog = DebugConfig.DEFAULT_VALUE;
                e.getMessage();
                throw new ServerException(-7);
            } catch (IOException e) {
                int debugLog = DebugConfig.DEFAULT_VALUE;
                e.getMessage();
                throw new ServerException(-9);
            } catch (Exception e) {
                int debugLog = DebugConfig.DEFAULT_VALUE;
                e.getMessage();
                throw new ServerException(-9);
            }
        } catch (Throwable e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /**
     * Builds base + "/app/user/" + route, so "SignIn" ends in "/app/user/SignIn". A null route
     * uses "/app/user" with no trailing slash. base is the https API host unless the system
     * property overrides it.
     */
    public HttpURLConnection openUserConnection(String route, String contentType, byte[] postData) throws IOException {
        if (route != null) {
            int debugLog = DebugConfig.DEFAULT_VALUE;
            return openPostConnection(new URL(serverUrl("https://" + API_HOST) + "/app/user/" + route), contentType, postData);
        } else {
            int debugLog = DebugConfig.DEFAULT_VALUE;
            return openPostConnection(new URL(serverUrl("https://" + API_HOST) + USER_URL_FORMAT), contentType, postData);
        }
    }

    /**
     * Sets timeouts, method and headers before any I/O. "Connection: close" asks the server not to
     * keep the socket. Only a non-null body is written, and writing it sends the request. Without
     * a body, nothing is sent until the caller asks for the response. The caller must disconnect.
     */
    public HttpURLConnection openPostConnection(URL url, String contentType, byte[] bytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setReadTimeout(TIMEOUT);
        connection.setConnectTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Charset", "utf-8");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Connection", "close");
        connection.setDoInput(true);

        if (locale != null) {
            connection.setRequestProperty("Accept-Language", locale);
        }

        connection.setUseCaches(false);
        if (bytes != null) {
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            outputStream.close();
        }
        return connection;
    }

    /**
     * Opens a GET (the default method) and connects before returning. Accept-Language comes from
     * the device locale as language-country, e.g. "en-US"; a locale with no country gives "en-".
     */
    public static HttpURLConnection openGetConnection(String s) throws IOException
    {
        URL url = new URL(s);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        Locale locale = Locale.getDefault();
        String s1 = locale.getLanguage() + "-" + locale.getCountry();
        conn.setRequestProperty("Accept-Language", s1);

        conn.setReadTimeout(TIMEOUT);
        conn.setConnectTimeout(TIMEOUT);
        conn.setRequestProperty("Connection", "close");
        conn.setDoInput(true);
        conn.connect();
        return conn;
    }

    /**
     * Reads the whole stream in 1024-byte chunks, closes it and decodes it with the platform
     * default charset. A null stream, a read failure or text that is not a JSON object all give
     * -5.
     */
    public static JSONObject parseJson(InputStream inputStream) throws ServerException {
        try {
            byte buffer[] = new byte[1024];
            String s = null;
            if (inputStream == null) {
                throw new ServerException(-5);
            }
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                do {
                    int i = inputStream.read(buffer);
                    if (i == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, i);
                } while (true);
                inputStream.close();

                s = new String(outputStream.toString());
                outputStream.close();
            } catch (Exception exception) {
                throw new ServerException(-5);
            }

            return new JSONObject(s);
        } catch (JSONException e) {
            throw new ServerException(-5);
        }
    }

    /**
     * Writes key=value pairs joined by "&" in the map's iteration order and skips null values.
     * Values are URL-encoded as UTF-8 and keys are written as raw UTF-8. For example {"A":"x
     * y","B":"a&b"} gives "A=x+y&B=a%26b", in whichever order the map yields. An empty map gives
     * no bytes, and a null map is not accepted.
     */
    public static ByteArrayOutputStream encodeForm(Map map) {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            boolean firstParam = true;

            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry e = (Map.Entry)iterator.next();
                String key = (String)e.getKey();
                String value = (String)e.getValue();
                if (value == null) {
                    continue;
                }
                if (firstParam) {
                    firstParam = false;
                } else {
                    bos.write((int)('&'));
                }
                bos.write(key.getBytes("UTF-8"));
                bos.write((int)('='));
                bos.write(URLEncoder.encode(value, "UTF-8").getBytes("UTF-8"));
            }

            bos.close();
        } catch (IOException e) {
        }
        return bos;
    }
}
