/*
 * Turns the loaded store's details into a pre-filled message and opens the message room with it.
 * It takes the first user from the reply and builds a JSON packet with Title, Brief, an optional
 * Photo and a URI that carries the store's record id. It then saves the user locally and passes
 * both the user and the packet to navigation in a bundle.
 */
package app.store;

import android.os.Bundle;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.message.MessageRoomFragment;
import com.lorrinor.fragments.store.StoreInfoFragment;

import app.config.RegionList;
import app.database.CarDatabase;
import app.message.LocaleMessageCounter;
import app.model.MemberInfo;
import app.model.StoreMessage;
import app.net.DetailedRecord;
import app.parser.ServerResponse;
import app.parser.UserListReader;
import app.lorlavo.task.ServerAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreInfoCallback implements ServerAsyncTask.ResultCallback {
   public final StoreInfoFragment fragment;

   public StoreInfoCallback(StoreInfoFragment f) {
      fragment = f;
   }

   @Override
   public final void onResult(boolean success, ServerResponse message) {
      UserListReader reader = (UserListReader)message;

      MemberInfo user = null;
      // An empty user list leaves user null, and that null user is still saved and passed on.
      if (reader.users.size() > 0) {
         user = reader.users.get(0);
      }

      JSONObject object = new JSONObject();
      StoreInfoFragment f = fragment;
      DetailedRecord storeInfo = f.storeInfo;
      // Title is the phone alone, or the phone followed by the address in brackets; for example,
      // phone 123 and address B give "123(B)".
      if (storeInfo.address == null) {
         String value = storeInfo.phone;
         try {
            object.put("Title", value);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      } else {
         StringBuilder builder = new StringBuilder();
         String value1 = builder.append(f.storeInfo.phone).append("(").toString();
         String value2 = value1 + f.storeInfo.address + ")";
         try {
            object.put("Title", value2);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      RegionList regionList = RegionList.getByCode(f.storeInfo.count, f.context);

      // Score and level are one-based here and are shifted to zero-based indices, so score 1 and
      // level 2 select entries 0 and 1.
      String value = regionList.getRegionLabel(f.storeInfo.score-1, f.storeInfo.level-1);
      try {
         object.put("Brief", value);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // Photo is added only when city is set.
      if (f.storeInfo.city != null) {
         String value1 = f.storeInfo.city;
         try {
            object.put("Photo", value1);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      String s = "store://catalog.example/store?Id=" + f.storeInfo.recordId;

      try {
         object.put("URI", s);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      StoreMessage message1 = new StoreMessage(user, object.toString());
      // Try-with-resources closes the database after the member has been saved.
      try(CarDatabase database = new CarDatabase(f.context)) {
         database.open();
         // 儲存聯絡人Profile到DB
         LocaleMessageCounter.saveMember(database, user);
      }

      int defaultValue = MessageRoomFragment.INITIAL_VALUE;
      Bundle bundle = new Bundle();
      bundle.putSerializable("MessageMemberInfo", user);
      bundle.putSerializable("PreSendMessagePacket", message1);
      NavigationActivity.navigateFromFragment(f, R.id.message_room, bundle);
   }
}
