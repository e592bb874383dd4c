/*
 * Shows the matches of one event for a single day and lets the user step day by day within a fixed
 * range. onCreate resolves the event id and day from saved state or arguments, falls back to now,
 * and clamps the day between minDate and maxDate. onCreateView binds the views and calls update,
 * which redraws the header, enables or disables the step buttons, and rebuilds the match rows from
 * a local database query. onClick moves the day and calls update again. The current day is the
 * shared state and is saved in onSaveInstanceState.
 */
package jp.garnedex.schedule.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.dao.Match;
import jp.garnedex.dao.MatchDao;
import jp.garnedex.schedule.activity.MatchDetailActivity;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

public class EventScheduleFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = EventScheduleFragment.class.getSimpleName();

    public static final String BUNDLE_EVENT_ID = "eventId";
    public static final String BUNDLE_DATE = "date";

    private int eventId;
    private Date date;

    /**
     * Lower bound for date, set in onCreate; update compares date to it with equals to disable the
     * previous button.
     */
    private Date minDate;

    /**
     * Upper bound for date, checked the same way for the next button.
     */
    private Date maxDate;

    /** 試合時間用 */
    private SimpleDateFormat matchTimeFormatter = new SimpleDateFormat("H:mm");

    /** 日付表示(ボタン間) */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d (E)", Locale.JAPAN);

    private Button prevDateButton;

    private Button nextDateButton;

    private TextView dateTextView;

    private View matchListViewParent;

    private LinearLayout matchListView;

    private TextView noScheduleText;

    /**
     * Kept from onCreateView so update can inflate rows later, including after button clicks.
     */
    private LayoutInflater inflater;

    /**
     * The date may be null; onCreate then uses the current time.
     */
    public static EventScheduleFragment newInstance(int eventId, Date date) {
        Bundle init = new Bundle();
        init.putInt(BUNDLE_EVENT_ID, eventId);
        init.putSerializable(BUNDLE_DATE, date);
        EventScheduleFragment f = new EventScheduleFragment();
        f.setArguments(init);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "__________onSaveInstanceState()");
        outState.putInt(BUNDLE_EVENT_ID, eventId);
        outState.putSerializable(BUNDLE_DATE, date);
    }


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (state == null) {
            state = getArguments();
        }

        // 最低、最高日付セット
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes every time field, so both bounds fall at the start of their days
        // instead of carrying the current time of day.
        c.clear();
        c.set(Calendar.YEAR, 2012);
        c.set(Calendar.MONTH, Calendar.JULY);
        c.set(Calendar.DAY_OF_MONTH, 21);
        this.minDate = c.getTime();
        // The calendar still holds the year set above, so only month and day change for the upper
        // bound.
        c.set(Calendar.MONTH, Calendar.AUGUST);
        c.set(Calendar.DAY_OF_MONTH, 13);
        this.maxDate = c.getTime();

        // 日付のセット
        Date d = null;
        if (state != null) {
            this.eventId = state.getInt(BUNDLE_EVENT_ID);
            d = (Date) state.getSerializable(BUNDLE_DATE);
        }
        // A date missing from both saved state and arguments falls back to now.
        if (d == null) d = new Date();

        // 日付セット
        d = CommonUtil.truncDate(d);
        // Out-of-range days are replaced by the bound object itself, so the equals checks in
        // update match exactly and the matching button starts disabled.
        if (d.before(minDate)) {
            this.date = minDate;
        } else if (d.after(maxDate)) {
            this.date = maxDate;
        } else {
            this.date = d;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.schedule_event_detail, container, false);

        this.dateTextView = (TextView) view.findViewById(R.id.txt_schedule_date);
        this.matchListViewParent = view.findViewById(R.id.scrollview);
        this.matchListView = (LinearLayout) view.findViewById(R.id.list_match);
        this.noScheduleText = (TextView) view.findViewById(R.id.txt_schedule_nothing);
        this.nextDateButton = (Button)view.findViewById(R.id.btn_next);
        this.prevDateButton = (Button) view.findViewById(R.id.btn_prev);

        nextDateButton.setOnClickListener(this);
        prevDateButton.setOnClickListener(this);

        update();

        return view;
    }

    /** 日付、スケジュールの更新 */
    private void update() {
        // dateFormatter uses the Japanese locale, so the weekday in parentheses is a Japanese day
        // name.
        dateTextView.setText(dateFormatter.format(date));

        // Disabling at the bounds is backed up by the range checks in onClick.
        prevDateButton.setEnabled(! date.equals(minDate));
        nextDateButton.setEnabled(! date.equals(maxDate));

        // Removes the rows of the previously shown day before the new ones are added.
        matchListView.removeAllViews();
        // A helper is opened per update and closed in the finally block, so no database handle
        // outlives one redraw.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "garnedex_schedule.db", null);

        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            DaoSession daoSession = daoMaster.newSession();

            MatchDao matchDao = daoSession.getMatchDao();

            // Selects this event's matches whose start lies in the half-open range from date up to
            // CommonUtil.createNextDate(date), ordered by start time and then by title.
            List<Match> matches = matchDao.queryBuilder()
                    .where(MatchDao.Properties.EventId.eq(eventId)
                        , MatchDao.Properties.StartAt.ge(date)
                        , MatchDao.Properties.StartAt.lt(CommonUtil.createNextDate(date)))
                    .orderAsc(MatchDao.Properties.StartAt)
                    .orderAsc(MatchDao.Properties.Title)
                    .list();

            int numOfMatches = matches.size();
            Logger.d(TAG, "numOfMatches: " + numOfMatches);
            if (numOfMatches < 1) {
                matchListViewParent.setVisibility(View.GONE);
                noScheduleText.setVisibility(View.VISIBLE);

            } else {
                matchListViewParent.setVisibility(View.VISIBLE);
                noScheduleText.setVisibility(View.GONE);

                for (int i = 0; i < numOfMatches; i++) {
                    final Match match = matches.get(i);
                    // Inflated without a parent, so the row gets its layout params only when
                    // addView attaches it to matchListView.
                    View v = inflater.inflate(R.layout.match_item, null);

                    // タイトル
                    TextView title = (TextView)v.findViewById(R.id.txt_match_title);
                    title.setText(match.getTitle());

                    // 時間
                    TextView time = (TextView)v.findViewById(R.id.txt_match_time);
                    time.setText(formatMatchTime(match));

                    // 日本試合なら、日本の旗(矢印)のアイコンを表示、詳細画面に飛べるようにする
                    if (match.getJapan()) {
                        v.findViewById(R.id.img_flag_japan).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
                        v.setClickable(true);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.d(TAG, "試合の詳細へ: " + match.getId());
                                Intent intent = new Intent(getActivity(), MatchDetailActivity.class);
                                // The detail screen receives the match id under the matchId extra
                                // key.
                                intent.putExtra("matchId", match.getId());
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Rows of other matches do not respond to taps.
                        v.setClickable(false);
                    }

                    // 背景
                    setBackground(v, i, numOfMatches);

                    matchListView.addView(v);
                }
            }
        }
        finally {
            helper.close();
        }
    }

    /**
     * リストアイテムの背景をセット
     * @param v リストアイテムView
     * @param i インデックス
     * @param num リストアイテム数
     */
    private void setBackground(View v, int i, int num) {
        // ↓Viewの設定後にすぐ取得すると0が返ってでしまうので、事前に取得する
        int bottom = v.getPaddingBottom();
        int top = v.getPaddingTop();
        int right = v.getPaddingRight();
        int left = v.getPaddingLeft();

        // Picks the drawable from the row's position: for 4 rows, indexes 0 to 3 get t_w, c_g,
        // c_w, b_g; for 3 rows they get t_w, c_g, b_w; a single row gets def_list_1.
        if (num == 1) {
            v.setBackgroundResource(R.drawable.def_list_1);
        } else if (i == 0) {
            v.setBackgroundResource(R.drawable.def_list_t_w);
        } else if (i % 2 == 0) {
            if (i+1 == num) {
                v.setBackgroundResource(R.drawable.def_list_b_w);
            } else {
                v.setBackgroundResource(R.drawable.def_list_c_w);
            }
        } else {
            if (i+1 == num) {
                v.setBackgroundResource(R.drawable.def_list_b_g);
            } else {
                v.setBackgroundResource(R.drawable.def_list_c_g);
            }
        }

        // Restores the padding read above, since setting a background drawable can replace the
        // view's padding with the drawable's own.
        v.setPadding(left, top, right, bottom);
    }

    /** Match の時間をフォーマット */
    private String formatMatchTime(Match match) {
        StringBuilder result = new StringBuilder();
        // Builds start time, a wave dash, then the end time if present: a 9:05 start with a 10:30
        // end gives 9:05〜10:30, and with no end it gives 9:05〜.
        result.append(matchTimeFormatter.format(match.getStartAt()));
        result.append("〜");
        if (match.getEndAt() != null) {
            result.append(matchTimeFormatter.format(match.getEndAt()));
        }

        return result.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Steps forward only while the next day is not after maxDate; at the bound the
                // click does nothing.
                Date nextDate = CommonUtil.createNextDate(date);
                if(! nextDate.after(maxDate)) {
                    date = nextDate;
                    update();
                }
                break;
            case R.id.btn_prev:
                // Steps back only while the previous day is not before minDate.
                Date yesterday = CommonUtil.createPrevDate(date);
                if (! yesterday.before(minDate)) {
                    date = yesterday;
                    update();
                }
                break;
        }
    }
}
