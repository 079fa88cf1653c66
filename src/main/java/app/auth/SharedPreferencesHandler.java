/*
 * Bridges the key-value store ConfigClient.instance to the channel. The "Method" argument picks
 * Get, Put, Clean or ContainsKey, and Get and Put also switch on a "Type" of String, Long, Bool or
 * Bytes. Replies are maps holding "Result" and, for Get and Put, usually "Type". An unknown method
 * or type answers a null success rather than an error.
 */
package app.auth;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.config.ConfigClient;

public final class SharedPreferencesHandler extends BaseHandler {
    public SharedPreferencesHandler(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final var method = (String) call.argument("Method");
        // Switching on a null String throws a NullPointerException, so the "Method" argument, and
        // the "Type" argument for Get and Put, must be present.
        switch (method) {
            case "Get": {
                String type = call.argument("Type");
                String key = call.argument("Key");
                ConfigClient localConfig = ConfigClient.instance;

                switch (type) {
                    case "String":
                        String stringValue = localConfig.getString(key);
                        if (stringValue != null) {
                            var jsObject = new HashMap<String, Object>();
                            jsObject.put("Result", stringValue);
                            jsObject.put("Type", type);
                            result.success(jsObject);
                        } else {
                            result.success(null);
                        }
                        break;
                    case "Long":
                        // Unlike String, Long always answers a map; what getLong gives for a
                        // missing key depends on ConfigClient.
                        var lValue = localConfig.getLong(key);
                        var jsObject = new HashMap<String, Object>();
                        jsObject.put("Result", lValue);
                        jsObject.put("Type", type);
                        result.success(jsObject);
                        break;
                    // Bool tells a missing key from false: an absent key gives a map with only
                    // "Type", so the Dart side sees no "Result" entry.
                    case "Bool": {
                        var jsObject2 = new HashMap<String, Object>();
                        if (localConfig.containsKey(key)) {
                            var bValue = localConfig.getBoolean(key, false);
                            jsObject2.put("Result", bValue);
                        }
                        jsObject2.put("Type", type);
                        result.success(jsObject2);
                        break;
                    }
                    case "Bytes":
                        // A null from getBytes answers null rather than a map.
                        byte[] dValue = localConfig.getBytes(key);
                        if (dValue != null) {
                            var jsObject2 = new HashMap<String, Object>();
                            jsObject2.put("Result", dValue);
                            jsObject2.put("Type", type);
                            result.success(jsObject2);
                        } else {
                            result.success(null);
                        }
                        break;
                    default:
                        result.success(null);
                        break;
                }
                break;
            }
            case "Put": {
                String type = call.argument("Type");
                String key = call.argument("Key");
                Object value = call.argument("Value");
                ConfigClient localConfig = ConfigClient.instance;
                Objects.toString(value);
                // A null value deletes the key whatever the type is, and still reports success
                // with Result true.
                if (value == null) {
                    localConfig.remove(key);
                    HashMap<String, Object> jsObject = new HashMap<>();
                    jsObject.put("Result", true);
                    jsObject.put("Type", type);
                    result.success(jsObject);
                } else {
                    switch (type) {
                        case "String":
                            localConfig.putString(key, (String) value);
                            HashMap<String, Object> jsObject = new HashMap<>();
                            jsObject.put("Result", true);
                            jsObject.put("Type", type);
                            result.success(jsObject);
                            break;
                        case "Long":
                            // putLong takes the value before the key. The Number cast accepts
                            // Integer or Long, since the standard codec sends Dart ints that fit
                            // in 32 bits as Integer.
                            localConfig.putLong(((Number) value).longValue(), key);
                            HashMap<String, Object> jsObject1 = new HashMap<>();
                            jsObject1.put("Result", true);
                            jsObject1.put("Type", type);
                            result.success(jsObject1);
                            break;
                        case "Bool":
                            // The value must match the Type tag; for example, Type "Bool" with a
                            // String value fails this cast instead of replying.
                            localConfig.putBoolean(key, (Boolean) value);
                            HashMap<String, Object> jsObject2 = new HashMap<>();
                            jsObject2.put("Result", true);
                            jsObject2.put("Type", type);
                            result.success(jsObject2);
                            break;
                        case "Bytes":
                            localConfig.putBytes(key, (byte[]) value);
                            HashMap<String, Object> jsObject3 = new HashMap<>();
                            jsObject3.put("Result", true);
                            jsObject3.put("Type", type);
                            result.success(jsObject3);
                            break;
                        // An unknown type with a non-null value stores nothing and replies null.
                        default:
                            result.success(null);
                            break;
                    }
                }
                break;
            }
            case "Clean": {
                // "Keys" must be a list. Each key is removed in turn, and the reply is Result true
                // with no Type entry.
                List<String> keys = call.argument("Keys");
                ConfigClient localConfig = ConfigClient.instance;
                for (String key : keys) {
                    localConfig.remove(key);
                }

                HashMap<String, Object> jsObject = new HashMap<>();
                jsObject.put("Result", true);
                result.success(jsObject);
                break;
            }
            case "ContainsKey": {
                String key = call.argument("Key");
                HashMap<String, Object> jsObject = new HashMap<>();
                // The reply carries only Result, the boolean from containsKey.
                jsObject.put("Result", ConfigClient.instance.containsKey(key));
                result.success(jsObject);
                break;
            }
            default:
                result.success(null);
        }
    }
}
