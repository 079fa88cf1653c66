/*
 * Wraps car-related server calls as static methods: one downloads an attachment into a file, and
 * three post "CarInfo" forms whose M value selects years, brands or models and hand the response
 * body to a matching parser. Each method opens a connection through the given ApiClient, turns any
 * IOException into a ServerException with code -10, and disconnects in finally whether the call
 * succeeded or not. The parsers are built before their stream is closed, so anything they need
 * from the body must be read while they are being constructed.
 */
package app.json;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import app.net.ApiClient;

import app.parser.BrandListParser;
import app.parser.BrandModelListParser;
import app.parser.ServerResponse;
import app.parser.YearListReader;

import app.util.Helpers;

import com.lorrinor.server.ServerException;

public final class CarApi extends RequestWriter {
    public static final int defaultCode = 0;

    public static ServerResponse downloadAttachment(ApiClient client, File outputFile, long carId, String uuid, boolean appendSZero) throws ServerException {
        HttpURLConnection uRLConnection = null;
        // The ids and UUID are joined into the query as they are; for example carId 5 and uuid
        // "ab" give CarFormAttachment?M=Download&CarId=5&UUID=ab.
        String urlPath = "CarFormAttachment?M=Download&CarId=" + carId + "&UUID=" + uuid;
        if (appendSZero) {
            urlPath = Helpers.concatTwo(urlPath, "&S=0");
        }
        try {
            // Passes null for the form map, so every parameter has to be in urlPath.
            uRLConnection = client.postForm(urlPath, null, true);

            try (InputStream inputStream = new BufferedInputStream(uRLConnection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                // Copies the body in 4096-byte chunks until read returns -1; an empty body leaves
                // an empty file.
                byte[] bytes = new byte[4096];
                int count;
                while ((count = inputStream.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, count);
                }
                fileOutputStream.flush();
            }

            // The file itself is the payload, so success is reported with a ServerResponse parsed
            // from the fixed text {"Code":0}.
            return new ServerResponse(new StringReader("{\"Code\":0}"));
        } catch (IOException e) {
            // Deletes whatever was written so far, so a failed download does not leave a truncated
            // file at outputFile.
            outputFile.delete();
            throw new ServerException(-10);
        } finally {
            if (null != uRLConnection) {
                uRLConnection.disconnect();
            }
        }
    }

    public static YearListReader getYears(ApiClient apiClient, int type, int brandId) throws ServerException {
        HttpURLConnection uRLConnection = null;
        try {
            // Form fields are strings, so the ints go through String.valueOf; type 2 and brandId
            // 15 send Type=2 and BrandId=15.
            Map map = new HashMap();
            map.put("M", "Years");
            map.put("Type", String.valueOf(type));
            map.put("BrandId", String.valueOf(brandId));
            uRLConnection = apiClient.postForm("CarInfo", map, true);

            InputStream inputStream = new BufferedInputStream(uRLConnection.getInputStream());
            YearListReader yearListReader = new YearListReader(inputStream);
            inputStream.close();
            return yearListReader;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (null != uRLConnection) {
                uRLConnection.disconnect();
            }
        }
    }

    public static BrandListParser getBrands(ApiClient apiClient, int type) throws ServerException {
        HttpURLConnection uRLConnection = null;
        try {
            // Brands need only the type, with no brand or year.
            Map map = new HashMap();
            map.put("M", "Brands");
            map.put("Type", String.valueOf(type));
            uRLConnection = apiClient.postForm("CarInfo", map, true);

            InputStream inputStream = new BufferedInputStream(uRLConnection.getInputStream());
            BrandListParser brandListParser = new BrandListParser(inputStream);
            inputStream.close();
            return brandListParser;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (null != uRLConnection) {
                uRLConnection.disconnect();
            }
        }
    }

    public static BrandModelListParser getModels(ApiClient apiClient, int type, int brandId, int year) throws ServerException {
        HttpURLConnection uRLConnection = null;
        try {
            // Models are narrowed by all three values: type, brand and year.
            Map map = new HashMap();
            map.put("M", "Models");
            map.put("Type", String.valueOf(type));
            map.put("BrandId", String.valueOf(brandId));
            map.put("Year", String.valueOf(year));
            uRLConnection = apiClient.postForm("CarInfo", map, true);

            InputStream inputStream = new BufferedInputStream(uRLConnection.getInputStream());
            BrandModelListParser brandModelListParser = new BrandModelListParser(inputStream);
            inputStream.close();
            return brandModelListParser;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (null != uRLConnection) {
                uRLConnection.disconnect();
            }
        }
    }
}
