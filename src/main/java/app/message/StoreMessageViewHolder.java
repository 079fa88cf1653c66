/*
 * Chat row that shows a store card, reusing the goods card layout with its price hidden, and opens
 * the store's info screen when tapped. bind fills the title and brief and takes the picture from
 * the bitmap cache or starts a download, which is answered through onBitmapLoaded. A tap parses
 * the message uri and runs a StoreInfoTask for the store id, and onResult then navigates with the
 * loaded record. The base class supplies the bubble, avatar and status icon.
 */
package app.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.UserAccount;
import app.config.BitmapLoadTask;
import app.model.MemberInfo;
import app.model.ChatMessage;
import app.model.StoreMessage;
import app.net.DetailedRecord;
import app.parser.BusinessDetailReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;
import app.store.StoreInfoTask;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.store.StoreInfoFragment;

import java.net.URI;
import java.util.HashMap;

public final class StoreMessageViewHolder
  extends MessageViewHolder
  implements ServerAsyncTask.ResultCallback
{
  public final ImageView image;
  public final TextView brief;
  public final TextView title;
  public StoreMessage store;
  
  public StoreMessageViewHolder(View view, LayoutInflater inflater, UserAccount account, MemberInfo info)
  {
    super(view, account, info);
    View subitemView = inflater.inflate(R.layout.message_subitem_goods, container, false);
    title = subitemView.findViewById(R.id.title);
    brief = subitemView.findViewById(R.id.brief);
    View priceView = (TextView)subitemView.findViewById(R.id.price);
    image = subitemView.findViewById(R.id.image);
    container.addView(subitemView);
    // The shared layout has a price field that a store card has no value for, so it is hidden once
    // here.
    priceView.setVisibility(View.GONE);
  }
  
  @Override
  public final void onBitmapLoaded(String url, Bitmap bitmap)
  {
    // Only a load for the current store picture's URL updates the card; other URLs go to the base
    // class, which handles the avatar.
    if (store == null || store.imageUrl == null || !(store.imageUrl + "?S=0").equals(url))
    {
      // The base bind registers this holder for the sender's avatar too.
      super.onBitmapLoaded(url, bitmap);
      return;
    }
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setImageBitmap(bitmap);
  }
  
  @Override
  public final void onResult(boolean success, ServerResponse reader)
  {
    if (!success) {
      return;
    }
    DetailedRecord business = ((BusinessDetailReader)reader).business;
    int defaultValue = StoreInfoFragment.defaultValue;
    // The store screen receives the record under StoreInfo, with OnLineTalk set to false.
    Bundle localBundle = new Bundle();
    localBundle.putParcelable("StoreInfo", business);
    localBundle.putBoolean("OnLineTalk", false);
    NavigationActivity.navigateFromContext(itemView.getContext(), R.id.store_info, localBundle);
  }
  
  @Override
  public final void bind(ChatMessage message, String timeText)
  {
    super.bind(message, timeText);
    store = ((StoreMessage)message);
    title.setText(store.title);
    brief.setText(store.brief);
    if (store.imageUrl != null)
    {
      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append(store.imageUrl);
      urlBuilder.append("?S=0");
      String url = urlBuilder.toString();
      Bitmap cached = BitmapLoadTask.getCachedBitmap(url);
      if (cached != null)
      {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(cached);
      }
      else
      {
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setImageResource(R.drawable.ic_camera_alt_black_24dp);
        // A URL that is already being fetched gets no second task.
        if (!BitmapLoadTask.isPending(url))
        {
          BitmapLoadTask task = new BitmapLoadTask(url);
          task.listener = this;
          task.start();
        }
      }
    }
    else
    {
      image.setScaleType(ImageView.ScaleType.CENTER);
      image.setImageResource(R.drawable.ic_camera_alt_black_24dp);
    }
  }
  
  @Override
  public final void onClick(View view)
  {
    // The accepted form is store:/store?Id=42, which loads store 42; other schemes or paths and a
    // missing query are ignored, while a malformed uri makes URI.create throw.
    URI uri = URI.create(store.uri);
    if (!"store".equals(uri.getScheme())) {
      return;
    }
    if (!"/store".equals(uri.getPath())) {
      return;
    }
    String query = uri.getQuery();
    if (query == null) {
      return;
    }
    String[] pairs = query.split("&");
    HashMap queryParams = new HashMap();
    int j = pairs.length;
    int i = 0;
    while (i < j)
    {
      // Pairs without a value are skipped, and a repeated key keeps its last value.
      String[] keyValue = pairs[i].split("=");
      if (keyValue.length > 1) {
        queryParams.put(keyValue[0], keyValue[1]);
      }
      i += 1;
    }
    String storeId = (String)queryParams.get("Id");
    if (storeId == null) {
      return;
    }
    StoreInfoTask task = new StoreInfoTask(itemView.getContext());
    task.callback = this;
    // A non-numeric Id makes parseLong throw NumberFormatException before the task runs.
    task.execute(new Long[] { Long.parseLong(storeId) });
  }
}
