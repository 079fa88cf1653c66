/*
 * Chat row whose content is the message's plain text, added into the base bubble's container and
 * refreshed on each bind after the base class has set the side, avatar and time.
 */
package app.message;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.account.UserAccount;
import app.model.MemberInfo;
import app.model.ChatMessage;

import com.lorrinor.R;

public final class TextMessageViewHolder
  extends MessageViewHolder
{
  public final TextView text;
  
  public TextMessageViewHolder(View view, LayoutInflater inflater, UserAccount account, MemberInfo memberInfo)
  {
    super(view, account, memberInfo);
    View subitemView = inflater.inflate(R.layout.message_subitem_text, container, false);
    text = subitemView.findViewById(R.id.text);
    // The text can be selected, for example to copy part of a message.
    text.setTextIsSelectable(true);
    container.addView(subitemView);
  }
  
  @Override
  public final void bind(ChatMessage message, String timeText)
  {
    super.bind(message, timeText);
    text.setText(message.content);
  }
}
