/*
 * Shows one contact's stored messages as chat bubbles in a RecyclerView and lets the user pick
 * messages by long press. The adapter keeps its own copy of the rows and a separate list of
 * selected Discussion entries, matched by id. onBindViewHolder paints each row from its date
 * label, time, sender and deleted flag, then overlays grey if the message is selected. Long
 * presses call toggleSelection, which repaints the row and tells the application through sendEvent
 * when a selection starts or ends, while getSelectedMessages exposes the selection to the caller.
 */
package com.obvonix.whatsapp.recover.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.content.res.AppCompatResources;

import com.obvonix.whatsapp.recover.R;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.Discussion;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * The adapter's own copy of the rows; the constructor fills it, so later adds or removals on
     * the caller's list do not reach the adapter.
     */
    private ArrayList<Discussion> messages = new ArrayList<>();

    private LayoutInflater inflater;
    /**
     * Overwritten by every toggleSelection and reset to true on each bind, so it only holds the
     * result of the latest membership check.
     */
    private Boolean selected = true;
    /**
     * Messages picked by long press, in the order they were picked; getSelectedMessages hands out
     * this same list.
     */
    private List<Discussion> selectedMessages = new ArrayList<>();
    private Activity activity;
    private RecoverApplication application;

    public MessageAdapter(Activity activity, ArrayList<Discussion> messages) {
        this.activity = activity;
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
        // Both the inflater and the application come from the application context; the cast throws
        // ClassCastException if that context is not a RecoverApplication.
        inflater = LayoutInflater.from(activity.getApplicationContext());
        application  = (RecoverApplication) activity.getApplicationContext();
    }

    /**
     * Matches by id rather than by reference, so a selected message is still found when the list
     * holds a different object with the same id.
     */
    private Boolean containsMessage(List<Discussion> list, Discussion msg) {
        for (Discussion message : list) {
            if (message.getId() == msg.getId()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Flips the selection of the message at pos and repaints its holder at once. Selecting adds
     * the message, greys the row with alpha 70 of 255, tints the bubble the same grey and sends
     * displayDelete. Deselecting removes it and restores the colors that onBindViewHolder would
     * give it.
     */
    private void toggleSelection(int pos, MessageViewHolder viewHolder) {
        selected = containsMessage(selectedMessages, messages.get(pos));
        if (!selected) {
            selectedMessages.add(messages.get(pos));
            int color = Color.argb(70, 185, 185, 185);
            viewHolder.globalLayout.setBackgroundColor(color);
            Drawable d = AppCompatResources.getDrawable(activity,R.drawable.my_message_incoming);
            if (d != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(d);
                DrawableCompat.setTint(wrappedDrawable, color);
                viewHolder.contentLayout.setBackground(wrappedDrawable);
            }
            application.sendEvent("displayDelete");

        } else {
            selectedMessages.remove(messages.get(pos));
            // A deleted message (flag 1) goes back to a red bubble with white time text, and any
            // other message to a white bubble with grey time, the same choice onBindViewHolder
            // makes.
            if(messages.get(pos).getDeleted() == 1) {
                Drawable d = AppCompatResources.getDrawable(activity,R.drawable.my_message_incoming);
                if (d != null) {
                    Drawable wrappedDrawable = DrawableCompat.wrap(d);
                    DrawableCompat.setTint(wrappedDrawable, activity.getResources().getColor(R.color.red));
                    viewHolder.contentLayout.setBackground(wrappedDrawable);
                    viewHolder.timeText.setTextColor(activity.getResources().getColor(R.color.app_white));
                }
            }else{
                Drawable d = AppCompatResources.getDrawable(activity,R.drawable.my_message_incoming);
                if (d != null) {
                    Drawable wrappedDrawable = DrawableCompat.wrap(d);
                    DrawableCompat.setTint(wrappedDrawable, activity.getResources().getColor(R.color.app_white));
                    viewHolder.contentLayout.setBackground(wrappedDrawable);
                    viewHolder.timeText.setTextColor(activity.getResources().getColor(R.color.app_first_grey));
                }
            }
            viewHolder.globalLayout.setBackgroundColor(Color.TRANSPARENT);
            // Only removing the last selected message sends gonedelete; deselecting one of several
            // sends nothing.
            if (selectedMessages.size() == 0) application.sendEvent("gonedelete");
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        long time = messages.get(position).getTime();
        // format treats the long as epoch milliseconds and shows a 24-hour clock in the device
        // locale, so a message at 14:05 shows 14:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        selected = true;

        String date = messages.get(position).getDate();
        // getMessagesForContact puts a label only on the first row of each day and an empty string
        // on the others, so the header shows once per day.
        if (!date.equals("")) {
            holder.dateHeader.setVisibility(View.VISIBLE);
            holder.dateHeader.setText(date);
        } else {
            holder.dateHeader.setVisibility(View.GONE);
        }

        holder.timeText.setText(sdf.format(time));
        String name = messages.get(position).getFullName();
        // Group senders are stored as "sender@group"; show the sender before the message
        if (name.contains("@")) {
            // split keeps only the part before the first "@", so FULLNAME "bob@team" with message
            // "hi" shows "bob : hi".
            holder.messageText.setText(name.split("@")[0] + " : " + messages.get(position).getMessage());
        } else {
            holder.messageText.setText(messages.get(position).getMessage());
        }

        // Every bind sets both the bubble tint and the time color, because a recycled holder may
        // still carry the colors of another message.
        if(messages.get(position).getDeleted() == 1) {
            Drawable d = AppCompatResources.getDrawable(activity,R.drawable.my_message_incoming);
            if (d != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(d);
                DrawableCompat.setTint(wrappedDrawable, activity.getResources().getColor(R.color.red));
                holder.contentLayout.setBackground(wrappedDrawable);
                holder.timeText.setTextColor(activity.getResources().getColor(R.color.app_white));
            }
        }else{
            Drawable d = AppCompatResources.getDrawable(activity,R.drawable.my_message_incoming);
            if (d != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(d);
                DrawableCompat.setTint(wrappedDrawable, activity.getResources().getColor(R.color.app_white));
                holder.contentLayout.setBackground(wrappedDrawable);
                holder.timeText.setTextColor(activity.getResources().getColor(R.color.app_first_grey));
            }
        }
        // The selection belongs to the message, not to the recycled holder: a selected row keeps
        // its grey row and bubble, any other row loses the grey.
        if (containsMessage(selectedMessages, messages.get(position))) {
            int color = Color.argb(70, 185, 185, 185);
            holder.globalLayout.setBackgroundColor(color);
            // Tints the background that was just set above, so for a selected row the grey
            // replaces the red or white bubble.
            DrawableCompat.setTint(holder.contentLayout.getBackground(), color);
        } else holder.globalLayout.setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not consulted, so every row uses the same left-hand message layout.
        View v =  inflater.inflate(R.layout.item_message_left, parent, false);
        return new MessageViewHolder(v);
    }

    /**
     * Returns the adapter's own list, so a caller that removes or clears entries changes the
     * selection that binding and toggling rely on.
     */
    public List<Discussion> getSelectedMessages() {
        return selectedMessages;
    }

    /**
     * An inner, non-static class, so that its listeners can call the adapter's toggleSelection.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {

        private TextView dateHeader, timeText;
        private EmojiconTextView messageText;
        private RelativeLayout contentLayout;
        RelativeLayout globalLayout;
        MessageViewHolder(View v) {
            super(v);
            dateHeader = (TextView) v.findViewById(R.id.timestamp);
            timeText = (TextView) v.findViewById(R.id.date);
            messageText = (EmojiconTextView) v.findViewById(R.id.txtMessage);
            contentLayout = (RelativeLayout) v.findViewById(R.id.contentMessageChat);
            globalLayout = (RelativeLayout) v.findViewById(R.id.relativeglobal);

            final MessageViewHolder viewHolder = this;

            // The text, the bubble and the whole row each handle a long press, so pressing
            // anywhere on the row toggles the same message. getAdapterPosition is read at press
            // time because the holder is rebound to other rows. Returning true consumes the event.
            messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toggleSelection(getAdapterPosition(), viewHolder);
                    return true;
                }
            });
            contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toggleSelection(getAdapterPosition(), viewHolder);
                    return true;
                }
            });
            globalLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toggleSelection(getAdapterPosition(), viewHolder);
                    return true;
                }
            });

        }

    }
}
