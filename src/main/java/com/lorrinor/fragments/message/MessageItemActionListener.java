/*
 * Handles a swipe-menu button click by looking up the member row at that position in the message
 * fragment's adapter. When the member has unread messages, it runs a MessageTask built with
 * argument 1 on the member's uuid, with the adapter attached.
 */
package com.lorrinor.fragments.message;

import android.content.Context;

import task.MessageTask;

import app.model.MemberInfo;

import swipe.ButtonSwipeCallback;

/**
 * 覆寫 {@link ButtonSwipeCallback.ButtonClickListener}
 *
 * @see ButtonSwipeCallback.ButtonClickListener
 */
public final class MessageItemActionListener implements ButtonSwipeCallback.ButtonClickListener{

    public final MessageFragment.MessageSwipeCallback parent;

    public MessageItemActionListener(MessageFragment.MessageSwipeCallback parent){
        this.parent = parent;
    }

    @Override
    public final void onButtonClicked(int position){
        final MessageFragment.MessageAdapter adapter = this.parent.fragment.adapter;
        final MemberInfo item = adapter.items.get(position);
        if(item.unreadCount > 0){
            final Context context = adapter.context;
            final MessageTask task = new MessageTask(context, 1);
            task.messageAdapter = adapter;
            task.execute(item.uuid);
        }else{
            // With no unread messages no task runs, and the adapter is only told to redraw its
            // rows.
            adapter.notifyDataSetChanged(); //再次通知 UI 事件執行
        }
    }
}
