/*
 * Builds JSON request bodies and sends them to the server. The instance methods each write one
 * body through the writer inherited from RequestWriter, between beginRequest and endRequest. Most
 * write a single object named "Put"; writeMessagesMultiPut writes an array named "MultiPut". The
 * static methods either create a fresh ServerApi, fill it with exactly one of those methods and
 * post it with postJson, or post a form map with postForm, and then hand the response stream to a
 * reader. Every static method disconnects in finally, and all except signOut turn an IOException
 * into a ServerException with code -10.
 */
package app.json;

import com.google.gson.stream.JsonWriter;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.car.VehicleReviewParcel;

import app.model.ChatMessage;

import app.net.ApiClient;
import app.net.CarSpecData;
import app.net.DeviceReport;
import app.net.ImageAttachment;
import app.net.Order;

import app.parser.BannerSectionReader;
import app.parser.SaleCarDetailReader;
import app.parser.ServerResponse;

import com.lorrinor.server.ServerException;

public final class ServerApi extends RequestWriter {
    public static final int defaultCode = 0;

    public final void writeMessage(DeviceReport report) throws IOException {
        beginRequest();
        writer.name("Put").beginObject()
                .name("Type").value(report.type)
                .name("Email");
        // A null title is written as an explicit JSON null, so the Email key is always present.
        if (report.title != null) {
            writer.value(report.title);
        } else {
            writer.nullValue();
        }
        writer.name("Content").value(report.content)
                .name("Device").value(report.deviceInfo)
                .endObject();
        endRequest();
    }

    public final void writeCar(CarSpecData car) throws IOException {
        beginRequest();
        writer.name("Put").beginObject()
                .name("CarId").value(car.carId)
                .name("ForSale").value(car.forSale)
                .name("Ridership").value(car.ridership)
                .name("Transmission").value(car.transmission)
                .name("Odometer").value(car.odometer)
                .name("RegisterDate").value(car.registerDate)
                .name("DateOfManufacture").value(car.manufactureDate)
                .name("ColorId").value(car.colorId)
                .name("Color").value(car.color)
                .name("Price").value(car.price)
                .name("Title").value(car.title)
                .name("Feature").value(car.feature)
                .name("VIN").value(car.vin)
                .name("EngineNumber").value(car.engineNumber);
        // The Address object is written only when the car has an owner; without one the key is
        // left out of the body.
        if (Objects.nonNull(car.owner)) {
            Order address = car.owner;
            writer.name("Address").beginObject()
                    .name("UUID").value(address.uuid)
                    .name("CountyId").value(address.itemCount)
                    .name("CountryId").value(address.total)
                    .name("CityId").value(address.status)
                    .name("Address").value(address.note)
                    .endObject();
        }
        // Each tag is written as a plain number; tags 3 and 8 give "Equips":[3,8], and an empty
        // collection gives [].
        writer.name("Equips").beginArray();
        for (Integer tag : car.tags) {
            writer.value(tag);
        }
        writer.endArray();
        writer.name("Photos").beginArray();
        // Each image becomes an object with its fileName under UUID and its mimeType under
        // MimeType.
        for (ImageAttachment file2 : car.images) {
            writer.beginObject()
                    .name("UUID").value(file2.fileName)
                    .name("MimeType").value(file2.mimeType)
                    .endObject();
        }
        // Closes the Photos array and then the Put object opened at the start.
        writer.endArray().endObject();
        endRequest();
    }

    public final void writeRating(VehicleReviewParcel review) throws IOException {
        beginRequest();
        writer.name("Put").beginObject()
                .name("Id").value(review.id)
                .name("SubjectId").value(review.updatedAt)
                .name("Rating").value(review.score)
                .name("Comment").value(review.text)
                .endObject();
        endRequest();
    }

    /**
     * Writes the body used by setFavorite; the object holds just the car id and the flag.
     */
    public final void writeFavorite(long id, boolean favorite) throws IOException {
        beginRequest();
        writer.name("Put").beginObject()
                .name("CarId").value(id)
                .name("Favorite").value(favorite)
                .endObject();
        endRequest();
    }

    public final void writeTokenHash(String token) throws IOException {
        beginRequest();
        writer.name("Put").beginObject();
        // With a null token the Put object is written with no fields at all.
        if (token != null) {
            byte[] md5 = Utility.md5(token);
            // A null digest aborts the body with an IOException; in signOut that is caught like
            // any other failure, so the session is still cleared.
            if (md5 == null) {
                throw new IOException("General hash of the push notification Token error!");
            }
            String hexString = Utility.toHexString(md5);
            writer.name("PushTokenHash").value(hexString);
        }
        writer.endObject();
        endRequest();
    }

    public final void writePushToken(String token) throws IOException {
        beginRequest();
        writer.name("Put").beginObject();
        writer.name("Platform").value(0L);
        // Unlike writeTokenHash, a null token keeps both keys and writes them as JSON null, so the
        // body always has Platform, Token and Hash.
        if (token != null) {
            writer.name("Token").value(token);
            byte[] bytes = Utility.md5(token);
            if (bytes == null) {
                throw new IOException("General hash of the push notification Token error!");
            }
            String hexString = Utility.toHexString(bytes);
            // Hash holds the hex text of the token's digest, made the same way as PushTokenHash in
            // writeTokenHash.
            writer.name("Hash").value(hexString);
        } else {
            writer.name("Token").nullValue();
            writer.name("Hash").nullValue();
        }
        writer.endObject();
        endRequest();
    }

    public final void writeMessagesMultiPut(ArrayList<ChatMessage> arrayList) throws IOException {
        beginRequest();
        // Opened with the inherited beginNamedArray and closed with endArray rather than through
        // writer directly; an empty list gives an empty MultiPut array.
        beginNamedArray("MultiPut");
        for (ChatMessage message : arrayList) {
            // One object per message, in list order, with its five fields always in this key
            // order.
            writer.beginObject()
                    .name("No").value(message.messageNo)
                    .name("Receiver").value(message.receiver)
                    .name("Type").value(message.type)
                    .name("Scheme").value(message.scheme)
                    .name("Content").value(message.content)
                    .endObject();
        }
        endArray();
        endRequest();
    }

    /**
     * Declares no checked exception: every IOException, including one from writeTokenHash before
     * any connection exists, is only printed.
     */
    public static void signOut(ApiClient apiClient, String token) {
        HttpURLConnection uRLConnection = null;
        try {
            ServerApi serverApi = new ServerApi();
            serverApi.writeTokenHash(token);
            // The body built by writeTokenHash is the request; the third postJson argument is
            // false here, unlike the other JSON posts in this class.
            uRLConnection = apiClient.postJson("SignOut", serverApi, false);

            InputStream inputStream = new BufferedInputStream(uRLConnection.getInputStream());
            ServerResponse serverResponse = new ServerResponse(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != uRLConnection) {
                uRLConnection.disconnect();
            }
            // ApiClient.clearSession runs in finally, so it is called whether the request
            // succeeded, failed, or never got a connection.
            ApiClient.clearSession();
        }
    }

    public static void putPushToken(ApiClient apiClient, String token) throws ServerException {
        HttpURLConnection sessionSSLConnection = null;
        try {
            ServerApi serverApi = new ServerApi();
            serverApi.writePushToken(token);
            // Here the method name travels in the query string while the token data goes as a JSON
            // body.
            sessionSSLConnection = apiClient.postJson("Notification?M=PutPushToken", serverApi, true);

            InputStream inputStream = new BufferedInputStream(sessionSSLConnection.getInputStream());
            ServerResponse serverResponse = new ServerResponse(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // Failure to build the body, to connect or to read the reply all end here as code -10.
            throw new ServerException(-10);
        } finally {
            if (sessionSSLConnection != null) {
                sessionSSLConnection.disconnect();
            }
        }
    }

    /**
     * Takes the id before the client, unlike the other static methods here, and returns the reply
     * as a SaleCarDetailReader.
     */
    public static SaleCarDetailReader setFavorite(long id, ApiClient client, boolean favorite) throws ServerException {
        HttpURLConnection sessionSSLConnection = null;
        try {
            ServerApi serverApi = new ServerApi();
            serverApi.writeFavorite(id, favorite);
            // The id and flag go in both the query and the body. For example, id 7 and true give
            // LorlaVo?M=SetFavorite&CarId=7&Value=true.
            sessionSSLConnection = client.postJson("LorlaVo?M=SetFavorite&CarId=" + id + "&Value=" + favorite, serverApi, true);

            InputStream inputStream = new BufferedInputStream(sessionSSLConnection.getInputStream());
            SaleCarDetailReader saleCarDetailReader = new SaleCarDetailReader(inputStream);
            inputStream.close();
            return saleCarDetailReader;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (sessionSSLConnection != null) {
                sessionSSLConnection.disconnect();
            }
        }
    }

    public static ServerResponse deleteNotification(ApiClient apiClient, long id) throws ServerException {
        HttpURLConnection uRLConnection = null;
        try {
            // M=Delete picks the action and Id is the notification id as decimal text; for example
            // id 42 sends Id=42.
            Map map = new HashMap();
            map.put("M", "Delete");
            map.put("Id", String.valueOf(id));
            uRLConnection = apiClient.postForm("Notification", map, true);

            InputStream inputStream = new BufferedInputStream(uRLConnection.getInputStream());
            ServerResponse serverResponse = new ServerResponse(inputStream);
            inputStream.close();
            return serverResponse;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (uRLConnection != null) {
                uRLConnection.disconnect();
            }
        }
    }

    public static ServerResponse readNotification(ApiClient apiClient, long id) throws ServerException {
        HttpURLConnection sessionSSLConnection = null;
        try {
            Map map = new HashMap();
            // Same endpoint and Id field as deleteNotification; only M=Read differs.
            map.put("M", "Read");
            map.put("Id", String.valueOf(id));
            sessionSSLConnection = apiClient.postForm("Notification", map, true);

            InputStream inputStream = new BufferedInputStream(sessionSSLConnection.getInputStream());
            ServerResponse serverResponse = new ServerResponse(inputStream);
            inputStream.close();
            return serverResponse;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (sessionSSLConnection != null) {
                sessionSSLConnection.disconnect();
            }
        }
    }

    public static BannerSectionReader getPromoteInfo(ApiClient apiClient, double lat, double lon) throws ServerException {
        HttpURLConnection sessionSSLConnection = null;
        try {
            Map map = new HashMap();
            map.put("M", "GetPromoteInfo");
            // Coordinates go through String.valueOf(double), so 25.5 becomes "25.5", but very
            // small values use exponent form, for example 0.0001 becomes "1.0E-4".
            map.put("Lat", String.valueOf(lat));
            map.put("Lon", String.valueOf(lon));
            // Passes false as the third postForm argument, unlike the other form posts in this
            // class.
            sessionSSLConnection = apiClient.postForm("StoreInfo", map, false);

            InputStream inputStream = new BufferedInputStream(sessionSSLConnection.getInputStream());
            BannerSectionReader bannerSectionReader = new BannerSectionReader(inputStream);
            inputStream.close();
            return bannerSectionReader;
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            if (sessionSSLConnection != null) {
                sessionSSLConnection.disconnect();
            }
        }
    }
}
