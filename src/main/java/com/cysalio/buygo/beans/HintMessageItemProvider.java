/*
 * Renders HintMessage content as a centered text row in the Rong IM conversation view. newView
 * inflates view_message_text and caches its TextView and that view's original background in a
 * holder stored as the view tag. bindView reuses that holder for each recycled row, choosing the
 * bubble by message direction and filling in the hint text. The list summary is a fixed string,
 * and click and long click do nothing.
 */
package com.cysalio.buygo.beans;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysalio.buygo.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * 自定义提示消息的显示
 */
@ProviderTag(messageContent = HintMessage.class, centerInHorizontal = true, showSummaryWithName = false, showPortrait = false)
public class HintMessageItemProvider extends IContainerItemProvider.MessageProvider<HintMessage> {

    class ViewHolder {
        TextView message;
        /**
         * Captured once for each inflated view so that a row recycled from a sent message can get
         * the layout's own background back.
         */
        Drawable defaultBackground;
    }


    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_message_text, null);
        ViewHolder holder = new ViewHolder();

        holder.message = (TextView) view.findViewById(R.id.TvMessage);
        // Read before any bind changes the background; otherwise a recycled view could store the
        // bubble drawable instead.
        holder.defaultBackground = holder.message.getBackground();
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, int i, HintMessage hintMessage, UIMessage uiMessage) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The background is changed only for messages sent from this side. Other directions get
        // the layout's original background back.
        if ( uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.message.setBackgroundResource(R.drawable.rc_ic_bubble_left);
        } else {
            holder.message.setBackgroundDrawable(holder.defaultBackground);
        }
        // The text is set on every bind because a recycled row still holds the previous message's
        // content.
        holder.message.setText(hintMessage.getContent());
    }

    @Override
    public Spannable getContentSummary(HintMessage data) {
        return new SpannableString("这是一条自定义消息hintMessage");
    }

    @Override
    public void onItemClick(View view, int i, HintMessage hintMessage, UIMessage uiMessage) {

    }

    @Override
    public void onItemLongClick(View view, int i, HintMessage hintMessage, UIMessage uiMessage) {

    }

}
