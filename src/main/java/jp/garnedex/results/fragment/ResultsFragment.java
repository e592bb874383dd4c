/*
 * Shows match results for one selected day, limited to a fixed earliest and latest day, with
 * previous and next buttons that step the day. loadResults fetches results for all days once and
 * keeps them in allResults. update redraws the date and buttons, then either fetches or, when
 * results are already held, filters them for the day through extractResults and shows them with
 * showResultsOnList. The day and the fetched array are saved in instance state so a recreated
 * fragment skips the request. Tapping a result that has a link opens it through
 * CommonUtil.openGorinjpApp.
 */
package jp.garnedex.results.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetResultsReqData;
import jp.garnedex.api2.data.response.GetResultsResponseData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.results.ResultsAdapter;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

/**
 * 試合結果のフラグメントクラス
 */
public class ResultsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ResultsFragment.class.getSimpleName();

    /**
     * Public because onCreate also reads this key from the fragment arguments, so a caller can
     * choose the starting day.
     */
    public static final String BUNDLE_DATE = "date";

    /**
     * Key for the cached results array in saved state.
     */
    private static final String BUNDLE_RESULTS = "results";
    

    private CustomResultsAdapter resultsAdapter;
    /**
     * Results for every day. It stays null until the first successful response, and update uses
     * that null to decide whether to fetch.
     */
    private GetResultsResponseData.Result[] allResults;

    private ListView listView;
    private TextView noResultText;
    private ProgressBar progressCircle;

    private TextView dateTextView;
    private Button nextDateButton;
    private Button prevDateButton;

    /** 日付 */
    private Date date;
    /**
     * Inclusive bounds set in onCreate; the clamp there and the guards in onClick keep date within
     * them.
     */
    private Date minDate;
    private Date maxDate;

    /** 日付フォーマッタ */
    private SimpleDateFormat dateFormatter;

    /**
     * このフラグメントクラスのインスタンスを生成する
     */
    public static ResultsFragment newInstance() {
        ResultsFragment fragment = new ResultsFragment();
        return fragment;
    }

    public ResultsFragment() {
        // Formats the day as month and day without leading zeros, followed by the Japanese weekday
        // abbreviation in parentheses.
        dateFormatter = new SimpleDateFormat("M/d (E)", Locale.JAPAN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "__________onSaveInstanceState()");
        // The results array is stored along with the date, so a recreation does not repeat the
        // request.
        outState.putSerializable(BUNDLE_DATE, date);
        outState.putSerializable(BUNDLE_RESULTS, allResults);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Logger.d(TAG, "__________onCreate(): " + state);

        // Without saved state the fragment arguments are read instead, so the same keys serve both
        // paths.
        if (state == null) {
            state = getArguments();
        }
        
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including the time fields, so both bounds are the very start
        // of their day.
        c.clear();
        c.set(Calendar.YEAR, 2012);
        c.set(Calendar.MONTH, Calendar.JULY);
        c.set(Calendar.DATE, 21);
        minDate = c.getTime();
        c.set(Calendar.MONTH, Calendar.AUGUST);
        c.set(Calendar.DATE, 13);
        maxDate = c.getTime();
        
        Date d = null;
        if (state != null) {
            if (state.containsKey(BUNDLE_DATE)) {
                // A value under this key that is not a Date is ignored, and the current day is
                // used instead.
                Serializable s = state.getSerializable(BUNDLE_DATE);
                if (s instanceof Date) {
                    d = (Date) s;
                }
            }
            if (state.containsKey(BUNDLE_RESULTS)) {
                allResults = (GetResultsResponseData.Result[]) state.getSerializable(BUNDLE_RESULTS);
            }
        }
        if (d == null) {
            d = new Date();
        }
        // The day is truncated and then clamped to the bounds; e.g. a day after maxDate shows
        // maxDate, so the next button starts out disabled.
        d = CommonUtil.truncDate(d);
        if (d.before(minDate)) {
            date = minDate;
        } else if (d.after(maxDate)) {
            date = maxDate;
        } else {
            date = d;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "__________onDestroy()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Logger.d(TAG, "__________onCreateView(): " + state);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.results_results, container, false);

        noResultText = (TextView) view.findViewById(R.id.txt_results_nothing);
        progressCircle = (ProgressBar) view.findViewById(R.id.progress_circle);

        listView = (ListView) view.findViewById(R.id.list_results);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GetResultsResponseData.Result r = (GetResultsResponseData.Result) parent.getItemAtPosition(position);
                // Results without a link do nothing when tapped.
                if (r.link != null) {
                	Uri uri = Uri.parse(r.link);
                    CommonUtil.openGorinjpApp(uri, getActivity(), r.title);
                }
            }
        });

        dateTextView = (TextView) view.findViewById(R.id.txt_schedule_date);
        nextDateButton = (Button) view.findViewById(R.id.btn_next);
        prevDateButton = (Button) view.findViewById(R.id.btn_prev);

        nextDateButton.setOnClickListener(this);
        prevDateButton.setOnClickListener(this);

        // The first fill happens here because it needs the views that were just looked up.
        update();

        return view;
    }

    /**
     * Updates the date text. Call this method after the date is changed.
     */
    private void update() {
        dateTextView.setText(dateFormatter.format(date));

        // Each button is disabled when date equals its bound exactly, matching the clamp in
        // onCreate and the guards in onClick.
        prevDateButton.setEnabled(!date.equals(minDate));
        nextDateButton.setEnabled(!date.equals(maxDate));

        final Context appContext = getActivity().getApplicationContext();
        // Only a call with no cached results fetches; later day changes filter the cached array
        // without another request.
        if (allResults == null) {
            loadResults(appContext);
        } else {
            showResultsOnList(appContext);
        }
    }

    /**
     * レスポンスデータ取得
     */
    private void loadResults(final Context appContext) {
        GetResultsReqData params = new GetResultsReqData();
        params.eventid = 0;
        
        String apiUrl = new ConfigPreferences(appContext).getAPI2Url("api2.getResults");
        
        new API2AsyncTask<GetResultsReqData, GetResultsResponseData>(apiUrl, GetResultsResponseData.class) {

            protected void onPostExecute(GetResultsResponseData result) {
                // On failure nothing changes: the progress circle stays visible, allResults stays
                // null, and the next update fetches again.
                if (result == null || !result.isSucceeded()) {
                    return;
                }
                
                allResults = result.results;
                showResultsOnList(appContext);
            }

        }.execute(params);
    }

    /**
     * Hides the progress circle, then shows either the list or the empty message, never both.
     */
    private void showResultsOnList(Context appContext) {
        // 該当日の試合結果のみを抽出する
        GetResultsResponseData.Result[] results = extractResults();

        progressCircle.setVisibility(View.GONE);

        if (results.length > 0) {
            listView.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
            
            resultsAdapter = new CustomResultsAdapter(appContext, results);
            listView.setAdapter(resultsAdapter);
        } else {
            listView.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }        
    }

    /**
     * Extracts the results of the current date from all results
     */
    private GetResultsResponseData.Result[] extractResults() {
        // Keeps results created from the start of the day up to, but not including, the start of
        // the next day; e.g. a result created exactly at the next midnight belongs to the next
        // day.
        long start = date.getTime();
        long end = CommonUtil.createNextDate(date).getTime();
        List<GetResultsResponseData.Result> list = new ArrayList<GetResultsResponseData.Result>();
        for (int i = 0; i < allResults.length; ++i) {
            GetResultsResponseData.Result r = allResults[i];
            long t = CommonUtil.toDate(r.created_at).getTime();
            if (start <= t && t < end) {
                list.add(r);
            }
        }
        // The order of allResults is preserved in the returned array.
        return list.toArray(new GetResultsResponseData.Result[list.size()]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        /*
         * date change buttons
         */
        case R.id.btn_next:
            Date nextDate = CommonUtil.createNextDate(date);
           
            // Repeats the disabled-button rule so date can never move past maxDate.
            if (!nextDate.after(maxDate)) {
                date = nextDate;
                update();
            }
            break;

        case R.id.btn_prev:
            Date yesterday = CommonUtil.createPrevDate(date);
            
            // Likewise stops date from moving before minDate.
            if (!yesterday.before(minDate)) {
                date = yesterday;
                update();
            }
            break;

        }
    }

    /**
     * Changes only the stripe choice of ResultsAdapter.
     */
    private class CustomResultsAdapter extends ResultsAdapter {

        public CustomResultsAdapter(Context context, GetResultsResponseData.Result[] objects) {
            super(context, objects);
        }

        @Override
        protected boolean isBackgroundWhite(int i) {
            // Odd positions are white; e.g. the first row (0) is not and the second (1) is.
            return i % 2 != 0;
        }
    }
}
