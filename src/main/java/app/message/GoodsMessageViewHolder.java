/*
 * Chat row that shows a goods card with title, brief, scaled price and picture inside the shared
 * bubble, and opens the car's details when tapped. bind fills the card and takes the picture from
 * the bitmap cache or starts a download, whose result comes back through onBitmapLoaded. A tap
 * parses the message uri and runs a loader for the car id, and onResult then navigates to the car
 * info screen with the loaded car. The base class supplies the bubble, avatar and status icon.
 */
package app.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.UserAccount;
import app.config.BitmapLoadTask;
import app.model.GoodsMessage;
import app.model.MemberInfo;
import app.model.ChatMessage;
import app.net.CarSpecData;
import app.parser.SaleCarDetailReader;
import app.parser.ServerResponse;
import app.lorlavo.callbacks.LorlaVoInfoLoader;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.lorlaVo.LorlaVoInfoFragment;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.HashMap;

public final class GoodsMessageViewHolder
  extends MessageViewHolder
  implements ServerAsyncTask.ResultCallback
{
  public final ImageView image;
  public final TextView brief;
  public final TextView price;
  public final TextView title;
  public GoodsMessage goods;
  public final DecimalFormat decimalFormat;
  /**
   * Divisor applied to the raw price before formatting; the constructor reads it from a string
   * resource.
   */
  public double denominator = 0.0D;
  
  public GoodsMessageViewHolder(View view, LayoutInflater inflater, UserAccount account, MemberInfo options)
  {
    super(view, account, options);
    // The card is inflated against the container for its layout params, then added by hand once
    // its views are found.
    View subitemView = inflater.inflate(R.layout.message_subitem_goods, container, false);
    title = subitemView.findViewById(R.id.title);
    brief = subitemView.findViewById(R.id.brief);
    price = subitemView.findViewById(R.id.price);
    image = subitemView.findViewById(R.id.image);
    container.addView(subitemView);
    Context context = itemView.getContext();
    decimalFormat = new DecimalFormat(context.getString(R.string.sale_number_pattern));
    denominator = Double.valueOf(context.getString(R.string.sale_number_denominator));
  }
  
  @Override
  public final void onBitmapLoaded(String url, Bitmap bitmap)
  {
    // Only a load for the current card's URL, built with the same suffix as in bind, updates the
    // card; any other URL goes to the base class, which handles the avatar.
    if (goods == null || goods.imageUrl == null || !(goods.imageUrl + "?S=0").equals(url)) {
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
    // A successful result is expected to be a SaleCarDetailReader; the car it read is passed to
    // the info screen with the false flag.
    CarSpecData car = ((SaleCarDetailReader)reader).car;
    NavigationActivity.navigateFromContext(itemView.getContext(), R.id.sale_car_info, LorlaVoInfoFragment.newArguments(car, false));
  }
  
  @Override
  public final void bind(ChatMessage message, String timeText)
  {
    super.bind(message, timeText);
    goods = ((GoodsMessage)message);
    title.setText(goods.title);
    brief.setText(goods.brief);
    // The raw price is divided before formatting, e.g. with a denominator of 10000 a price of
    // 1250000 becomes 125.0, which the resource pattern then formats.
    price.setText(decimalFormat.format(goods.price.doubleValue() / denominator));
    if (goods.imageUrl != null)
    {
      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append(goods.imageUrl);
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
    // Only goods:/lorlavo_info URIs are handled, e.g. goods:/lorlavo_info?CarId=123 loads car 123.
    // Anything else is ignored.
    URI uri = URI.create(goods.uri);
    if (!"goods".equals(uri.getScheme())) {
      return;
    }
    if (!"/lorlavo_info".equals(uri.getPath())) {
      return;
    }
    String query = uri.getQuery();
    if (query == null) {
      return;
    }
    // Pairs without '=' or with nothing after it are skipped, a repeated key keeps its last value,
    // and for a=b=c only b is kept.
    String[] pairs = query.split("&");
    HashMap queryParams = new HashMap();
    int j = pairs.length;
    int i = 0;
    while (i < j)
    {
      String[] keyValue = pairs[i].split("=");
      if (keyValue.length > 1) {
        queryParams.put(keyValue[0], keyValue[1]);
      }
      i += 1;
    }
    String carId = (String)queryParams.get("CarId");
    if (carId == null) {
      return;
    }
    LorlaVoInfoLoader loader = new LorlaVoInfoLoader(itemView.getContext(), false);
    loader.callback = this;
    // A non-numeric CarId makes parseLong throw NumberFormatException before any load starts.
    loader.execute(new Long[] { Long.parseLong(carId) });
  }
}
