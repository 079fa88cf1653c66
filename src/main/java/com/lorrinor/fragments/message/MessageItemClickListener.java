/*
 * Handles a swipe-menu button click by running a MessageTask built with argument 0 on the uuid of
 * the member at that position. There is no unread check, and the fragment's adapter is attached to
 * the task.
 */
package com.lorrinor.fragments.message;

import task.MessageTask;

import app.model.MemberInfo;

import swipe.ButtonSwipeCallback;

/**
 * 滑動選單按鈕的點擊處理
 */
public final class MessageItemClickListener implements ButtonSwipeCallback.ButtonClickListener{

    public final MessageFragment.MessageSwipeCallback parent;

    public MessageItemClickListener(MessageFragment.MessageSwipeCallback parent){
        this.parent = parent;
    }

    @Override
    public final void onButtonClicked(int position){
        final MessageFragment.MessageAdapter adapter = this.parent.fragment.adapter;
        final MemberInfo item = adapter.items.get(position);

        MessageTask task = new MessageTask(adapter.context, 0);
        task.messageAdapter = adapter;
        task.execute(item.uuid);
    }
}
