/*
 * Builds display text for status rows: a relative or absolute date label, regex underlining of
 * screen names and URLs, and entity-based underlining of a twitter4j Status. processText sorts
 * mention, URL and media entities by start offset and lets each EntityWrapper rewrite the text in
 * turn. It then shifts indices for collapsed line breaks and sets one underline span per entity.
 */
package jp.garnedex.twitter;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garnedex.twitter.model.EntityWrapper;
import jp.garnedex.twitter.model.IStatus;
import jp.garnedex.util.Logger;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public class TwitterTextUtils {
    private static final String TAG = "TwitterTextUtils";
    private static final Pattern screenNamePattern = Pattern.compile("(@[a-zA-Z0-9_]+)");
    private static final Pattern urlPattern = Pattern.compile("((https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))");

    /**
     * Absolute format with two-digit year, month, day and 24-hour time, used for anything a day or
     * older.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy年M月d日HH:mm");

    /**
     * Picks the largest unit reached and truncates. For example, 90,000 ms fails the hour test and
     * gives 90000/60/1000 = 1 minute, while 9,000,000 ms gives 2 hours. A difference of one second
     * or less, including a negative one, shows 1 second.
     */
    public static String getStatusDateString(Date created, long now) {
        long timeDiffMs = now - created.getTime();
        if (timeDiffMs >= 24 * 60 * 60 * 1000L) {
            return dateFormat.format(created);
        } else if (timeDiffMs >= 60 * 60 * 1000L) {
            return String.format("%d時間前", timeDiffMs / (60 * 60 * 1000));
        } else if (timeDiffMs >= 60 * 1000) {
            return String.format("%d分前", timeDiffMs / 60 / 1000);
        } else if (timeDiffMs > 1000) {
            return String.format("%d秒前", timeDiffMs / 1000);
        } else {
            return String.format("%d秒前", 1);
        }
    }

    public static Spannable drawUnderlineOnScreenName(String text) {
        return drawUnderlineOnScreenName(SpannableStringBuilder.valueOf(text));
    }

    public static Spannable drawUnderlineOnScreenName(Spannable text) {
        return drawUnderlineOn(text, screenNamePattern);
    }

    /**
     * Mutates the given Spannable in place and returns it; group 1 bounds each underline, and the
     * exclusive flags keep text inserted at the edges from being underlined.
     */
    public static Spannable drawUnderlineOn(Spannable text, Pattern pattern) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            text.setSpan(new UnderlineSpan(), m.start(1), m.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public static Spannable drawUnderlineOnUrl(String text) {
        return drawUnderlineOnUrl(SpannableStringBuilder.valueOf(text));
    }

    public static Spannable drawUnderlineOnUrl(Spannable text) {
        return drawUnderlineOn(text, urlPattern);
    }

    public static Spannable processText(Status status) {
        List<EntityWrapper> entities = new ArrayList<EntityWrapper>();
        if (status.getUserMentionEntities() != null) {
            for (UserMentionEntity e : status.getUserMentionEntities()) {
                entities.add(new EntityWrapper(e.getStart(), e));
            }
        }
        if (status.getURLEntities() != null) {
            for (URLEntity e : status.getURLEntities()) {
                entities.add(new EntityWrapper(e.getStart(), e));
            }
        }
        if (status.getMediaEntities() != null) {
            for (MediaEntity e : status.getMediaEntities()) {
                entities.add(new EntityWrapper(e.getStart(), e));
            }
        }
        // sort ascendant
        Collections.sort(entities, new Comparator<EntityWrapper>() {
            // Equal starts compare as 0, and Collections.sort is stable, so ties keep their
            // insertion order: mentions, then URLs, then media.
            public int compare(EntityWrapper e1, EntityWrapper e2) {
                return (e1.getStart() < e2.getStart()) ? -1 : (e1.getStart() == e2.getStart()) ? 0 : 1;
            }
        });

        String srcText = status.getText();
        int appendIndex = 0;
        // Wrappers run in start order, each given the running total of getAppendIndexNum() from
        // the ones before it, so changing the sort changes the offsets.
        for (EntityWrapper wrap : entities) {
            srcText = wrap.processText(srcText, appendIndex);

            appendIndex += wrap.getAppendIndexNum();
        }

        // each "\r\n" becomes a single space below, so shift the entity indices after it
        int index = -1;
        String linefeed = "\r\n";
        // Searching from index + 1 counts each CR LF pair once, even back to back; a lone CR or LF
        // is later replaced one-for-one and needs no shift.
        while ((index = srcText.indexOf(linefeed, index + 1)) != -1) {
            for (EntityWrapper wrapper : entities) {
                wrapper.subIndexNum(1, index);
            }
        }

        srcText = srcText.replaceAll("(\r\n|\r|\n)", " ");

        SpannableStringBuilder spannable = SpannableStringBuilder.valueOf(srcText);
        for (EntityWrapper wrap : entities) {
            // An entity whose span falls outside the final text throws here; it is logged and
            // skipped, and the remaining entities are still underlined.
            try {
                spannable.setSpan(new UnderlineSpan(), wrap.getUnderlineStart(), wrap.getUnderlineEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException e) {
                String text = status.getText();
                Logger.w(TAG, "URLEntity:" + text + "____" + wrap);
            }
        }

        return spannable;
    }

    /**
     * Unwraps to the twitter4j Status and uses the overload above.
     */
    public static Spannable processText(IStatus status) {
        return processText(status.getStatus());
    }

}
