/*
 * Base chat-row holder that lays out one message bubble: another member's message goes on the left
 * beside their avatar, and the user's own message goes on the right with a sent or read icon. bind
 * chooses the side by comparing the sender with the account's uuid and sets the bubble background
 * and time. For incoming rows it shows the member's avatar from the bitmap cache or starts a
 * download, which reports back through onBitmapLoaded. Subclasses add their own content to the
 * container, extend bind and onBitmapLoaded, and override onClick, which the container's click
 * listener calls.
 */
package app.message;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.UserAccount;
import app.config.BitmapLoadTask;
import app.model.MemberInfo;
import app.model.ChatMessage;

import com.lorrinor.R;

public class MessageViewHolder
  extends RecyclerView.ViewHolder
  implements BitmapLoadTask.BitmapLoadListener, View.OnClickListener
{
  public final FrameLayout container;
  public final Drawable doneAllIcon;
  public final Drawable doneIcon;
  public ChatMessage item;
  /**
   * Member whose avatar URL is shown beside every incoming message this holder binds.
   */
  public final MemberInfo options;
  public final TextView time;
  /**
   * Account of the current user; its uuid tells own messages from incoming ones.
   */
  public final UserAccount listener;
  public final ImageView sendDone;
  public final LinearLayout messageFrame;
  public final ImageView avatar;
  
  public MessageViewHolder(View view, UserAccount account, MemberInfo memberInfo)
  {
    super(view);
    this.container = view.findViewById(R.id.container);
    // Clicks on the content area go to onClick, which does nothing here and is overridden by
    // subclasses.
    container.setOnClickListener(this);
    avatar = view.findViewById(R.id.avatar);
    time = view.findViewById(R.id.time);
    messageFrame = view.findViewById(R.id.message_frame);
    this.sendDone = view.findViewById(R.id.send_done);
    this.doneIcon = view.getResources().getDrawable(R.drawable.ic_done_white_16dp);
    this.doneAllIcon = view.getResources().getDrawable(R.drawable.ic_done_all_white_16dp);
    this.listener = account;
    this.options = memberInfo;
  }
  
  @Override
  public void onBitmapLoaded(String url, Bitmap bitmap)
  {
    // Only the member's avatar is shown here; a late image of a recycled row's card is dropped.
    if (options.avatar == null || !(options.avatar + "?S=0").equals(url))
    {
      return;
    }
    // A load that returned no bitmap falls back to the default user picture.
    if (bitmap == null)
    {
      avatar.setImageDrawable(avatar.getResources().getDrawable(R.drawable.user));
      return;
    }
    avatar.setImageDrawable(new BitmapDrawable(avatar.getResources(), bitmap));
  }
  
  public void bind(ChatMessage message, String timeText)
  {
    item = message;
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)messageFrame.getLayoutParams();
    // A null sender counts as the user's own message and goes on the right.
    String str = message.sender;
    // messages from someone else are shown on the left next to the sender's avatar
    if ((str != null) && (!str.equals(listener.uuid)))
    {
      sendDone.setVisibility(View.GONE);
      avatar.setVisibility(View.VISIBLE);
      // Rows are recycled, so a right alignment left over from an own message must be removed
      // before the bubble is anchored to the avatar.
      layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
      messageFrame.setLayoutParams(layoutParams);
      messageFrame.setBackgroundResource(R.drawable.message_receive);
      MemberInfo memberInfo = options;
      if (memberInfo.avatar != null)
      {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(memberInfo.avatar);
        urlBuilder.append("?S=0");
        String url = urlBuilder.toString();
        Bitmap cached = BitmapLoadTask.getCachedBitmap(url);
        if (cached != null) {
          avatar.setImageBitmap(cached);
        }
        else if (!BitmapLoadTask.isPending(url))
        {
          avatar.setImageDrawable(itemView.getResources().getDrawable(R.drawable.user));
          BitmapLoadTask task = BitmapLoadTask.getOrCreate(url);
          task.listener = this;
          task.start();
        }
      }
      else
      {
        avatar.setImageDrawable(itemView.getResources().getDrawable(R.drawable.user));
      }
    }
    else
    {
      // A server id of 0 (not yet sent) hides the status icon. INVISIBLE keeps its space, so the bubble does not
      // shift once the message is sent.
      if (item.id == 0L)
      {
        sendDone.setVisibility(View.INVISIBLE);
      }
      else
      {
        sendDone.setVisibility(View.VISIBLE);
        Drawable icon;
        // A read count above zero shows the double tick; otherwise the single tick is shown.
        if (message.readCount > 0) {
          icon = doneAllIcon;
        } else {
          icon = doneIcon;
        }
        sendDone.setImageDrawable(icon);
      }
      avatar.setVisibility(View.GONE);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      messageFrame.setLayoutParams(layoutParams);
      messageFrame.setBackgroundResource(R.drawable.message_send);
    }
    time.setText(timeText);
  }
  
  /**
   * Does nothing here, because the base row has no content to open.
   */
  @Override
  public void onClick(View view) {}
}
