package app.json;

import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import app.net.ApiClient;

import com.lorrinor.server.ServerException;

import app.parser.ServerResponse;

public final class DeviceInfoWriter extends RequestWriter {
    /**
     * Отправка на сервер сведений об устройстве (модель, версия системы, язык и страна)
     * @param apiClient клиент сервера
     * @return разобранный ответ сервера
     * @throws ServerException ошибка ввода-вывода при обмене с сервером (код -10)
     */
    public static ServerResponse uploadDeviceInfo(ApiClient apiClient) throws ServerException {
        InputStream inputStream;
        HttpURLConnection connection = null;
        try {
            DeviceInfoWriter cru = new DeviceInfoWriter();
            // The ANDROID_ID setting is sent as DeviceId.
            String token = Settings.Secure.getString(apiClient.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            cru.writeDeviceInfo(token);
            connection = apiClient.postJson("Profile?M=UploadDeviceInfo", cru, true);
            // ServerResponse is built from the stream before the stream is closed. The connection
            // is released in finally on every path.
            inputStream = new BufferedInputStream(connection.getInputStream());
            app.parser.ServerResponse rr = new app.parser.ServerResponse(inputStream);
            inputStream.close(); return rr;
        } catch (IOException e) {
            // Any I/O failure, whether in writing the body or in the exchange, becomes
            // ServerException with code -10, and the cause is not kept.
            throw new ServerException(-10);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public final void writeDeviceInfo(String token) throws IOException {
        beginRequest();
        writer.name("Put");
        writer.beginObject();
        writer.name("Brand").value(Build.BRAND);
        writer.name("DeviceId").value(token);
        writer.name("Device").value(Build.MODEL);
        writer.name("System").value(1L);
        // The leading String makes the char literals concatenate instead of adding as numbers. For
        // release "13", SDK 33, device "x" and id "y" the result is "13(33) - x y".
        writer.name("SystemVersion").value(Build.VERSION.RELEASE + '(' + Build.VERSION.SDK_INT + ')' + " - " + Build.DEVICE + ' ' + Build.ID);
        Locale l = Locale.getDefault();
        writer.name("Language").value(l.getLanguage());
        writer.name("Country").value(l.getCountry());
        writer.endObject();
        endRequest();
    }
}
