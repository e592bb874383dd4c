/*
 * Renders IStatus items as timeline rows, filling a StatusViewHolder that is cached in each
 * inflated row's tag. A retweet shows the original author, text and creation time, with a line
 * naming the retweeter. Any other status shows its own author, text, time and source. Relative
 * times use the now field, which the constructor sets and a data-set observer resets on each
 * notifyDataSetChanged.
 */
package jp.garnedex.twitter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.twitter.model.IStatus;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.AbstractStatusProfileImageView;

public class StatusAdapter extends ArrayAdapter<IStatus> {
    private static final String TAG = "StatusAdapter";

    private LayoutInflater inflater;
    /**
     * Clock reading in milliseconds shared by all rows, so the ages on screen stay consistent with
     * each other until the next data change.
     */
    private long now;

    public StatusAdapter(Context context, List<IStatus> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        now = new Date().getTime();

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
        // Child lookups happen once per inflated row; recycled rows reuse the holder from their
        // tag, which must therefore hold a StatusViewHolder.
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

        IStatus s = getItem(position);
        IUser u = s.getUser();
        // For a retweet the outer status's user is the retweeter, so the display fields come from
        // getRetweetedStatus() and u appears only in the via line.
        if (s.isRetweet()) {
            IStatus rtStatus = s.getRetweetedStatus();
            IUser rtUser = rtStatus.getUser();
            holder.profileImage.setUser(rtUser);
            holder.nameTextView.setText(rtUser.getName());
            holder.screenNameTextView.setText(String.format("@%s", rtUser.getScreenName()));

            // Entity-based underlining runs on the original status, so its entity offsets match
            // the text being shown.
            Spannable tweetText = TwitterTextUtils.processText(rtStatus);
            holder.statusTextView.setText(tweetText);

            holder.dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(rtStatus.getCreatedAt(), now));

            holder.viaTextView.setText(String.format("Retweeted by %s", u.getName()));

        } else {
            holder.profileImage.setUser(u);
            holder.nameTextView.setText(u.getName());
            holder.screenNameTextView.setText(String.format("@%s", u.getScreenName()));

            Spannable tweetText = TwitterTextUtils.processText(s);
            holder.statusTextView.setText(tweetText);

            holder.dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(s.getCreatedAt(), now));

            // Html.fromHtml(...).toString() drops any markup in the source string, leaving plain
            // text before から is appended.
            String source = Html.fromHtml(s.getSource()).toString();
            holder.viaTextView.setText(String.format("%s から", source));
        }
        return convertView;
    }
}
