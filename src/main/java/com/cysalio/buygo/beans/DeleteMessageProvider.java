/*
 * Supplies the Rong IM conversation list with the row view for DeleteMessage content. newView
 * inflates a row from view_message_delete and tags it with an empty holder, which bindView later
 * reads back. The conversation summary is a fixed string, and clicks and long clicks do nothing.
 */
package com.cysalio.buygo.beans;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysalio.buygo.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * The tag binds this provider to DeleteMessage and has the list center the row, with no portrait
 * and no sender name in summaries.
 */
@ProviderTag(messageContent = DeleteMessage.class, centerInHorizontal = true, showSummaryWithName = false, showPortrait = false)
public class DeleteMessageProvider extends IContainerItemProvider.MessageProvider<DeleteMessage> {

    class ViewHolder {
    }


    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_message_delete, null);
        ViewHolder holder = new ViewHolder();

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, int i, DeleteMessage hintMessage, UIMessage uiMessage) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
        }
    }

    @Override
    public Spannable getContentSummary(DeleteMessage data) {
        return new SpannableString("这是一条自定义消息DeleteMessage");
    }

    @Override
    public void onItemClick(View view, int i, DeleteMessage hintMessage, UIMessage uiMessage) {

    }

    @Override
    public void onItemLongClick(View view, int i, DeleteMessage hintMessage, UIMessage uiMessage) {

    }

}
