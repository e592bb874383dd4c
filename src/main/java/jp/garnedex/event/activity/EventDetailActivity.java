/*
 * Shows one event in one of three pages (about, schedule, results), swapped into a single holder
 * view by fragment transactions. The starting page and event ID come from intent extras. Header
 * buttons call onButtonClicked with a view tag, which sets page and calls showPageFragment. Each
 * show method first calls resetActionBarButtons to mark the current page, then replaces the
 * holder's fragment under a fixed tag. onCreate reads those tags back after recreation to restore
 * page.
 */
package jp.garnedex.event.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.event.fragment.EventAboutFragment;
import jp.garnedex.schedule.fragment.EventResultsFragment;
import jp.garnedex.schedule.fragment.EventScheduleFragment;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

/**
 * 種目詳細画面のアクティビティ
 *
 */
public class EventDetailActivity extends BaseActivity {

    private static final String TAG = EventDetailActivity.class.getSimpleName();

    public static final String EXTRA_PAGE     = "page";
    public static final String EXTRA_EVENT_ID = "event";

    public static final int PAGE_EVENT_DETAIL = 1;
    public static final int PAGE_EVENT_SCHEDULE = 2;
    public static final int PAGE_EVENT_RESULTS = 3;

    /**
     * One of the PAGE_ constants; any other value is treated as the results page by the switches
     * below.
     */
    private int page;

    /**
     * 種目ID.
     */
    private int eventId;

    /** フラグメントホルダーのView ID */
    private int fragmentHolderViewId = R.id.panel_event_detail_content;

    /** 種目の情報ページのフラグメント */
    private Fragment eventAboutFragment;

    /** 種目のスケジュール表フラグメント */
    private Fragment eventScheduleFragment;

    /** 種目の結果表フラグメント */
    private Fragment eventResultsFragment;

    /** ActionBarの種目の情報ボタン */
    private Button abEventDetailButton;

    /** ActionBarの種目のスケジュールボタン */
    private Button abEventScheduleButton;

    /** ActionBarの種目の結果ボタン */
    private Button abEventResultsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_detail);

        Intent receivedIntent = getIntent();
        eventId = receivedIntent.getIntExtra(EventDetailActivity.EXTRA_EVENT_ID, 0);
        page    = receivedIntent.getIntExtra(EventDetailActivity.EXTRA_PAGE, PAGE_EVENT_DETAIL);

        TextView headerEventNameTextView = (TextView)findViewById(R.id.txt_header_title);
        ImageView headerEventIcon = (ImageView)findViewById(R.id.img_event_icon);

        headerEventNameTextView.setText(CommonUtil.getEventName(this, eventId));
        headerEventIcon.setImageDrawable(CommonUtil.getEventDrawableRed(this, eventId));

        abEventDetailButton = (Button)findViewById(R.id.btn_ab_event_detail);
        abEventScheduleButton = (Button)findViewById(R.id.btn_ab_event_schedule);
        abEventResultsButton = (Button)findViewById(R.id.btn_ab_event_results);

        // The views must be looked up above before this runs, because showing a page updates the
        // header buttons. A recreated screen keeps its restored fragment; page follows its tag.
        if (savedInstanceState == null) {
            showPageFragment();
        } else {
            // Any tag other than the about or schedule tag maps to the results page.
            String tag = getSupportFragmentManager().findFragmentById(fragmentHolderViewId).getTag();
            page = "eventAboutTag".equals(tag) ? PAGE_EVENT_DETAIL
                    : "eventScheduleTag".equals(tag) ? PAGE_EVENT_SCHEDULE : PAGE_EVENT_RESULTS;
            resetActionBarButtons();
        }
    }

    /**
     * Falls through to results for any page value other than 1 or 2, e.g. a page extra of 0 or 7.
     */
    private void showPageFragment() {
        switch (page) {
            case PAGE_EVENT_DETAIL:
                showEventAboutFragment();
                break;
            case PAGE_EVENT_SCHEDULE:
                showEventScheduleFragment();
                break;
            default:
                showEventResultsFragment();
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onButtonClicked(View v) {
        // The tag comes from the button view; an unrecognised tag leaves page unchanged, so the
        // current page is shown again.
        String tag = (String)v.getTag();
        if ("about".equals(tag)) {
            page = PAGE_EVENT_DETAIL;
        } else if ("schedule".equals(tag)) {
            page = PAGE_EVENT_SCHEDULE;
        } else if ("results".equals(tag)) {
            page = PAGE_EVENT_RESULTS;
        }
        showPageFragment();
    }

    /**
     * ActionBarのボタンを選択前の状態(非選択、有効)に戻し、現在のページのボタンを選択状態にする
     */
    private void resetActionBarButtons() {
        abEventDetailButton.setSelected(false);
        abEventDetailButton.setEnabled(true);

        abEventResultsButton.setSelected(false);
        abEventResultsButton.setEnabled(true);

        abEventScheduleButton.setSelected(false);
        abEventScheduleButton.setEnabled(true);

        // Uses the same default-to-results rule as showPageFragment, so the highlighted button
        // always matches the fragment shown.
        switch (page) {
            case PAGE_EVENT_DETAIL:
                abEventDetailButton.setSelected(true);
                abEventDetailButton.setEnabled(false);
                break;
            case PAGE_EVENT_SCHEDULE:
                abEventScheduleButton.setSelected(true);
                abEventScheduleButton.setEnabled(false);
                break;
            default:
                abEventResultsButton.setSelected(true);
                abEventResultsButton.setEnabled(false);
                break;
        }
    }

     /**
     * 種目の詳細ページを表示します
     */
    private void showEventAboutFragment() {
        resetActionBarButtons();

        FragmentTransaction fragmentTransaction = beginFragmentTransaction();
        if (eventAboutFragment == null) {
            eventAboutFragment = EventAboutFragment.newInstance(eventId);
        }
        // The tag string must match the one checked in onCreate, or a recreated screen restores
        // the wrong page.
        fragmentTransaction.replace(fragmentHolderViewId, eventAboutFragment, "eventAboutTag");
        fragmentTransaction.commit();
    }

    /**
     * 種目のスケジュール表ページを表示する
     */
    private void showEventScheduleFragment() {
        Logger.d(TAG, "showEventSchedule(): " + eventId);
        resetActionBarButtons();

        // Only used when the fragment is first created; a reused fragment keeps the date from its
        // first creation.
        Date today = new Date();
        FragmentTransaction fragmentTransaction = beginFragmentTransaction();

        if (eventScheduleFragment == null) {
            eventScheduleFragment = EventScheduleFragment.newInstance(eventId, today);
        }
        fragmentTransaction.replace(fragmentHolderViewId, eventScheduleFragment, "eventScheduleTag");
        fragmentTransaction.commit();
    }

    /**
     * Fragment の Transaction を開始します 使い終わったら未確定の Transaction を commit() してください.
     *
     * @return Fragment のトランザクション
     */
    private FragmentTransaction beginFragmentTransaction() {
        // Each call starts a new transaction that the caller must commit.
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction fragTx = fragMgr.beginTransaction();
        return fragTx;
    }

    /**
     * 種目の結果表ページを表示します
     */
    private void showEventResultsFragment() {
        resetActionBarButtons();

        FragmentTransaction fragmentTransaction = beginFragmentTransaction();
        if (eventResultsFragment == null) {
            eventResultsFragment = EventResultsFragment.newInstance(eventId);
        }
        fragmentTransaction.replace(fragmentHolderViewId, eventResultsFragment, "eventResultsTag");
        fragmentTransaction.commit();
    }
}
