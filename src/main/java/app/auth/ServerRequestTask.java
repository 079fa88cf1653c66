package app.auth;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.lorrinor.server.ServerException;

import org.json.JSONObject;

import app.net.ApiClient;

/**
 * The "ServerHandle" worker: runs one server request off the main thread and posts the reply
 * through BackgroundPlugin.mainHandler. Arguments: "Route" (after /app/user/, may carry a query
 * such as "Profile?M=Nickname"), optional "Form" (a map sent form-encoded) or "Json" (a map sent
 * as JSON), optional "Auth" (sign in first with the stored account; default true). The reply is
 * {"Result": the response body as UTF-8 bytes}; a server failure goes through ServerErrorReporter
 * and a failed read through IoErrorReporter.
 */
public final class ServerRequestTask implements Runnable {
    public final BackgroundPlugin plugin;
    public final MethodCall call;
    public final MethodChannel.Result result;

    public ServerRequestTask(BackgroundPlugin plugin, MethodCall call, MethodChannel.Result result) {
        this.plugin = plugin;
        this.call = call;
        this.result = result;
    }

    @Override
    public void run() {
        String route = call.argument("Route");
        Map<String, Object> form = call.argument("Form");
        Map<String, Object> json = call.argument("Json");
        Boolean auth = call.argument("Auth");
        HttpURLConnection connection = null;
        try {
            ApiClient apiClient = new ApiClient(plugin.pluginBinding.getApplicationContext());
            if (form != null) {
                HashMap<String, String> fields = new HashMap<>();
                for (Map.Entry<String, Object> e : form.entrySet()) {
                    fields.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
                connection = apiClient.postForm(route, fields, auth == null || auth);
            } else {
                byte[] body = json == null ? null : new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8);
                connection = apiClient.executeRequest(route, "application/json;charset=utf-8", body, auth == null || auth);
            }
            // No route: only the session steps ran, so the request itself is missing (data error).
            if (connection == null) throw new ServerException(-5);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            }
            HashMap<String, Object> values = new HashMap<>();
            values.put("Result", bytes.toByteArray());
            plugin.mainHandler.post(new ResultReplier(result, values));
        } catch (ServerException e) {
            plugin.mainHandler.post(new ServerErrorReporter(result, e));
        } catch (IOException e) {
            plugin.mainHandler.post(new IoErrorReporter(result, e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
