/*
 * Fills a ListView with one row per discussion: a round letter avatar, the contact name, the last
 * message, a date label and an unread badge. getView reuses row views through a holder kept in the
 * view's tag and asks DatabaseHelper for the unread count on every bind. Tapping a row opens
 * ShowData for that name and finishes the current activity.
 */
package com.obvonix.whatsapp.recover.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.obvonix.whatsapp.recover.R;
import com.obvonix.whatsapp.recover.ShowData;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;
import com.obvonix.whatsapp.recover.database.Discussion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MessageListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Day/month/year label for discussions older than yesterday.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private LayoutInflater inflater;
    private ArrayList<Discussion> messages = new ArrayList<>();
    private DatabaseHelper unreadCounter;
    /**
     * 12-hour clock without an AM/PM marker, so 15:30 shows as 03:30; used for today's
     * discussions.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    private static class MessageViewHolder {
        ImageView avatarView;
        TextView badgeText;
        TextView dateText;
        TextView messageText;
        TextView nameText;
    }

    /**
     * Adding a day (24 h) lands yesterday's instants on today, e.g. 23:00 yesterday
     * becomes 23:00 today.
     */
    private static boolean isYesterday(long date) {
        return DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't stay with a discussion when the list changes.
        return position;
    }

    /**
     * The discussions are copied into the adapter's own list, so later changes to the caller's
     * list don't show here.
     */
    public MessageListAdapter(Activity activity, ArrayList<Discussion> discussions, DatabaseHelper unreadCounter) {
        this.activity = activity;
        this.messages.clear();
        this.messages.addAll(discussions);
        notifyDataSetChanged();
        this.unreadCounter = unreadCounter;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public View getView(final int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        View vi = convertView;
        // A new row is inflated and its holder stored as the tag; a recycled row hands back its
        // holder.
        if (convertView == null) {
            holder = new MessageViewHolder();
            vi = this.inflater.inflate(R.layout.cell_msgs, null);
            holder.avatarView = (ImageView) vi.findViewById(R.id.image_view);
            holder.nameText = (TextView) vi.findViewById(R.id.name);
            holder.dateText = (TextView) vi.findViewById(R.id.date);
            holder.messageText = (TextView) vi.findViewById(R.id.msg);
            holder.badgeText = (TextView) vi.findViewById(R.id.badge_notification_1);
            vi.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }
        // Counted for every row, since a recycled view still shows the badge of its last one.
        int unreadCount = this.unreadCounter.countUnseenMessages(this.messages.get(position).getName());
        if (unreadCount == 0) {
            holder.badgeText.setVisibility(View.GONE);
        } else {
            holder.badgeText.setVisibility(View.VISIBLE);
            holder.badgeText.setText(Integer.toString(unreadCount));
        }
        // Needs a non-empty name; a name starting with a space gets "?" instead of a blank avatar.
        String firstletter = String.valueOf(this.messages.get(position).getName().charAt(0));
        if (firstletter.equalsIgnoreCase(" ")) {
            firstletter = "?";
        }
        // avatar drawable showing the first letter of the name
        TextDrawable.IConfigBuilder config = TextDrawable.builder().beginConfig();
        config.textColor(Color.BLACK);
        config.toUpperCase();
        TextDrawable avatar = config.endConfig().buildRound(firstletter, Color.WHITE);
        holder.avatarView.setImageDrawable(avatar);
        holder.nameText.setText(this.messages.get(position).getName());
        holder.messageText.setText(this.messages.get(position).getMessage());
        String date;
        // Today shows the time, yesterday the word Hier, and anything older the full date.
        if (DateUtils.isToday(this.messages.get(position).getTime())) {
            date = this.timeFormat.format(this.messages.get(position).getTime());
        } else if (isYesterday(this.messages.get(position).getTime())) {
            date = "Hier";
        } else {
            date = this.dateFormat.format(this.messages.get(position).getTime());
        }
        holder.dateText.setText(date);
        // Set on every bind so a recycled row opens its current discussion; finish closes this
        // activity, so Back does not return to it.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MessageListAdapter.this.activity, ShowData.class);
                String destination = MessageListAdapter.this.messages.get(position).getName();
                i.putExtra("ShowData", destination);
                MessageListAdapter.this.activity.startActivity(i);
                MessageListAdapter.this.activity.finish();
            }
        });
        return vi;
    }
}
