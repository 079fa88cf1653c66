/*
 * Handles the server reply to a request to message a car listing. It takes the first returned
 * member and packs the listing's title, year, county, rounded odometer, first photo, link and
 * price into a JSON goods message. It then saves the member to the local car database and
 * navigates the fragment to the message room, passing both the member and the pending message.
 */
package app.lorlavo.callbacks;

import android.os.Bundle;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.fragments.message.MessageRoomFragment;
import com.lorrinor.fragments.lorlaVo.LorlaVoInfoFragment;
import com.lorrinor.util.Utility;

import app.config.RegionList;
import app.config.UnitPreference;
import app.database.CarDatabase;
import app.message.LocaleMessageCounter;
import app.model.GoodsMessage;
import app.model.MemberInfo;
import app.net.ImageAttachment;
import app.parser.ServerResponse;
import app.parser.UserListReader;
import app.lorlavo.task.ServerAsyncTask;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendMessageCallback implements ServerAsyncTask.ResultCallback {
    /**
     * Supplies the context, the listing and the navigation origin; every listing value read in
     * onResult comes from it.
     */
    public final LorlaVoInfoFragment fragment;

    public SendMessageCallback(LorlaVoInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(boolean success, ServerResponse response) {
        // A failed request ends here, with no database write and no navigation.
        if (!success)
            return;

        // The cast assumes the reply was parsed by UserListReader; any other ServerResponse type
        // throws ClassCastException.
        UserListReader reader = (UserListReader) response;
        MemberInfo targetMember = null;
        // An empty user list leaves targetMember null, so the method returns without opening a
        // chat; when several users come back, only the first is used.
        if (reader.users.size() > 0) {
            targetMember = reader.users.get(0);
        }
        if (targetMember == null)
            return;
        //Goods Message
        MemberInfo fromMember = targetMember;
        CarInfo carInfo = fragment.lorlaVo.carInfo;
        JSONObject goodsObject = new JSONObject();
        // Parts are joined with single spaces, so a null part shows up as the text null.
        String car_model = carInfo.brand + " " + carInfo.model + " " + carInfo.variant;
        try {
            goodsObject.put("Title", car_model);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RegionList regionList = new RegionList(fragment.context);
        StringBuilder briefBuilder = new StringBuilder(
                fragment.context.getString(R.string.date_for_year, carInfo.year));
        // Brief has three pipe-separated parts: the year text, the county name, and the rounded
        // odometer with its unit.
        briefBuilder.append("|");
        briefBuilder.append(regionList.getCounty(fragment.lorlaVo.owner.itemCount - 1));
        briefBuilder.append("|");

        String pattern = fragment.context.getString(R.string.sale_number_pattern);
        DecimalFormat df = new DecimalFormat(pattern);
        // The denominator string resource is parsed as a double; a non-numeric value throws
        // NumberFormatException before any message is built.
        double trunc_factor = Double.valueOf(fragment.context.getString(R.string.sale_number_denominator)).doubleValue();
        UnitPreference preference = new UnitPreference(fragment.context);
        // A distance unit of 1 first converts kilometres to rounded miles; any other value keeps
        // the stored kilometres.
        if (preference.getDistanceUnit() == 1) {
            // mile
            int version = Utility.kilometersToMilesRounded(fragment.lorlaVo.odometer);
            // * 1000 truncate extra numbers for version
            briefBuilder.append(df.format((version / 1000 * 1000) / trunc_factor));
            briefBuilder.append(fragment.context.getString(R.string.mile));
        } else {
            int version = fragment.lorlaVo.odometer;
            // Integer division drops everything below a thousand: odometer 12345 gives 12345 /
            // 1000 = 12, times 1000 = 12000, which is then divided by the denominator and
            // formatted with the resource pattern.
            briefBuilder.append(df.format((version / 1000 * 1000) / trunc_factor));
            briefBuilder.append(fragment.context.getString(R.string.km));
        }
        String brief = briefBuilder.toString();
        try {
            goodsObject.put("Brief", brief);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String imageUrl = null;
        if (fragment.lorlaVo.images.size() != 0) {
            ImageAttachment attachment = fragment.lorlaVo.images.get(0);
            // The photo path is the directory, a slash, the file name and a .jpeg suffix; a
            // listing with no images gets no Photo key.
            imageUrl = attachment.directory + "/" + attachment.fileName + ".jpeg";
        }
        if (imageUrl != null) {
            try {
                goodsObject.put("Photo", imageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The car id is the link's only query parameter.
        String goodsUri = "goods://carsales.example/lorlavo_info?CarId=" + fragment.lorlaVo.carId;
        try {
            goodsObject.put("URI", goodsUri);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        double price = fragment.lorlaVo.price;
        try {
            // org.json rejects NaN or infinite doubles with JSONException; in that case the stack
            // trace is printed and the message goes out without a Price.
            goodsObject.put("Price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = goodsObject.toString();
        final GoodsMessage goodsMessage = new GoodsMessage(fromMember, content);

        // try-with-resources closes the database even if saving the member throws, and the member
        // is written before navigation starts.
        try (CarDatabase db = new CarDatabase(fragment.context)) {
            db.open();
            LocaleMessageCounter.saveMember(db, fromMember);
        }
        int client_message_number = MessageRoomFragment.INITIAL_VALUE;
        Bundle arguments = new Bundle();
        // putSerializable takes a Serializable, so MemberInfo and GoodsMessage must implement it
        // for these calls to compile.
        arguments.putSerializable("MessageMemberInfo", fromMember);
        arguments.putSerializable("PreSendMessagePacket", goodsMessage);
        NavigationActivity.navigateFromFragment(fragment, R.id.message_room, arguments);
    }

}
