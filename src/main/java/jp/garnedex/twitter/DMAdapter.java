/*
 * Renders twitter4j direct messages as rows of the timeline status layout, caching each row's
 * child views in a StatusViewHolder stored as the row's tag. Relative timestamps are measured
 * against the cached now field. The constructor sets now, and a data-set observer resets it on
 * every notifyDataSetChanged, so ages are recomputed only after the data changes.
 */
package jp.garnedex.twitter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.twitter.model.UserWrapper;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.AbstractStatusProfileImageView;

import twitter4j.DirectMessage;

public class DMAdapter extends ArrayAdapter<DirectMessage> {
    private static final String TAG = "DMAdapter";

    private LayoutInflater inflater;
    /**
     * Reference time in milliseconds that every row's date label is measured against until the
     * next data change.
     */
    private long now;

    public DMAdapter(Context context, List<DirectMessage> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        now = new Date().getTime();

        // Without this observer every label would stay relative to construction time; resetting
        // now here lets a notifyDataSetChanged call also refresh the ages shown.
        this.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                Logger.d(TAG, "DataSetObserver onChanged()");
                now = new Date().getTime();
                super.onChanged();
            }

        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatusViewHolder holder;
        // A new row is inflated and its children looked up once; recycled rows get the cached
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.twitter_timeline_status_item, parent, false);

            holder = new StatusViewHolder();

            holder.profileImage = (AbstractStatusProfileImageView) convertView.findViewById(R.id.img_twitter_status_thumbnail);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.txt_twitter_status_name);
            holder.screenNameTextView = (TextView) convertView.findViewById(R.id.txt_twitter_status_screenname);
            holder.statusTextView = (TextView) convertView.findViewById(R.id.txt_twitter_status_text);
            holder.dateTimeTextView = (TextView) convertView.findViewById(R.id.txt_twitter_status_datetime);
            holder.viaTextView = (TextView) convertView.findViewById(R.id.txt_twitter_status_via);

            convertView.setTag(holder);
        } else {
            holder = (StatusViewHolder) convertView.getTag();
        }

        DirectMessage s = getItem(position);
        // The sender is wrapped so the profile image view and name fields can read it through
        // IUser.
        IUser u = new UserWrapper(s.getSender());
        holder.profileImage.setUser(u);
        holder.nameTextView.setText(u.getName());
        holder.screenNameTextView.setText(String.format("@%s", u.getScreenName()));
        // Line breaks become spaces first, then screen names and URLs are underlined in turn on
        // the same Spannable.
        Spannable tweetText = TwitterTextUtils.drawUnderlineOnUrl(TwitterTextUtils.drawUnderlineOnScreenName(s.getText().replaceAll("(\r\n|\r|\n)", " ")));
        holder.statusTextView.setText(tweetText);
        holder.dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(s.getCreatedAt(), now));
        // Direct messages show no source line, so the via field is set empty.
        holder.viaTextView.setText(null);

        return convertView;
    }

}
