/*
 * Answers a channel call with the cookies held for the server URL. It runs one request through
 * ApiClient so the shared cookie manager gets filled, then reads that manager's store for the URI
 * and replies with a map whose "Result" entry maps each cookie name to its value.
 */
package app.auth;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.net.ApiClient;
import com.lorrinor.server.ServerException;

public final class CookieManagerHandler extends BaseHandler {
    public CookieManagerHandler(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        super(pluginBinding);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        var resultMap = new HashMap<String, Object>();
        var cookiesMap = new HashMap<String, Object>();
        ApiClient apiClient = new ApiClient(getActivity());
        List<HttpCookie> cookies;
        try {
            // The request is made only for its effect on ApiClient.cookieManager; its return value
            // is not used.
            apiClient.executeRequest(null, "application/json;charset=utf-8", null, true);
            cookies = ApiClient.cookieManager.getCookieStore().get(new URI(ApiClient.serverUrl("https://vendor.example")));
        } catch (URISyntaxException | ServerException e) {
            e.printStackTrace();
            cookies = new ArrayList<>();
        }

        for (var cookie : cookies) {
            // Cookies that share a name overwrite each other, so the last one in store order wins.
            cookiesMap.put(cookie.getName(), cookie.getValue());
        }
        resultMap.put("Result", cookiesMap);
        result.success(resultMap);
    }
}
