/*
 * Shows the results list for one event, fetching it from a remote API only when no results were
 * restored. onCreate reads the event id from saved state or from the newInstance arguments.
 * onCreateView then binds the views and either calls loadResults, whose async callback stores the
 * response array and calls showResults, or calls showResults directly with restored data. The
 * results array is the shared state: onSaveInstanceState saves it so a recreated fragment can skip
 * the network call, and showResults reads its length, so it must be set first.
 */
package jp.garnedex.schedule.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetResultsReqData;
import jp.garnedex.api2.data.response.GetResultsResponseData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.results.ResultsAdapter;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

public class EventResultsFragment extends Fragment {

    private static final String TAG = EventResultsFragment.class.getSimpleName();

    /**
     * Key for the fetched results array across recreation; only saved state carries it, never the
     * creation arguments.
     */
    private static final String BUNDLE_RESULTS = "results";

    public static final String BUNDLE_EVENT_ID = "eventId";

    /**
     * Set once in onCreate and sent as the event id of each results request.
     */
    private int eventId;

    /**
     * Null until a succeeded response arrives or saved state restores it; onCreateView takes null
     * as the signal to fetch.
     */
    private GetResultsResponseData.Result[] results;

    private ListView listView;

    private TextView noResultText;

    private ProgressBar progressCircle;

    private ResultsAdapter resultAdapter;

    /**
     * Arguments carry only the event id, so a new instance always fetches results the first time
     * its view is created.
     */
    public static EventResultsFragment newInstance(int eventId) {
        Bundle init = new Bundle();
        init.putInt(BUNDLE_EVENT_ID, eventId);
        EventResultsFragment f = new EventResultsFragment();
        f.setArguments(init);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "__________onSaveInstanceState()");
        outState.putInt(BUNDLE_EVENT_ID, eventId);
        outState.putSerializable(BUNDLE_RESULTS, results);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Saved state takes precedence over arguments; both hold the event id under the same key.
        if (state == null) {
            state = getArguments();
        }

        if (state != null) {
            this.eventId = state.getInt(BUNDLE_EVENT_ID);
            // Arguments never hold this key, so results are restored only after recreation, and a
            // saved null value leaves results null and triggers a new fetch.
            if (state.containsKey(BUNDLE_RESULTS)) {
                this.results = (GetResultsResponseData.Result[]) state.getSerializable(BUNDLE_RESULTS);
            }
        } else {
            // With neither saved state nor arguments there is no event id, so creation fails at
            // once.
            throw new IllegalStateException("競技IDが指定されていません。");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_results, container, false);

        this.listView = (ListView) view.findViewById(R.id.list_results);
        this.noResultText = (TextView) view.findViewById(R.id.txt_results_nothing);
        this.progressCircle = (ProgressBar) view.findViewById(R.id.progress_circle);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // リンクのあるものだけ開く
                GetResultsResponseData.Result r = (GetResultsResponseData.Result) adapter.getItemAtPosition(position);
                // Rows without a link ignore taps.
                if (r.link != null) {
                    Uri uri = Uri.parse(r.link);
                    CommonUtil.openGorinjpApp(uri, getActivity(), r.title);
                }
            }
        });

        // The application context, not the activity, is what the async callback captures and later
        // passes to the adapter.
        final Context applicationContext = getActivity().getApplicationContext();
        if (results == null) {
            loadResults(applicationContext);
        } else {
            showResults(applicationContext);
        }

        return view;
    }


    private void loadResults(final Context applicationContext) {
        GetResultsReqData params = new GetResultsReqData();
        params.eventid = eventId;

        String apiUrl = new ConfigPreferences(applicationContext).getAPI2Url("api2.getResults");
        new API2AsyncTask<GetResultsReqData, GetResultsResponseData>(apiUrl, GetResultsResponseData.class) {
            @Override
            protected void onPostExecute(GetResultsResponseData result) {
                // Only a non-null, succeeded response replaces results and updates the views;
                // otherwise nothing on screen changes.
                if (result != null && result.isSucceeded() ) {
                    results = result.results;
                    showResults(applicationContext);
                }
            }
        }.execute(params);
    }

    private void showResults(Context context) {
        progressCircle.setVisibility(View.GONE);

        // An empty array hides the list and shows the no-results text instead.
        if (results.length > 0) {
            listView.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);

            resultAdapter = new ResultsAdapter(context, results);
            listView.setAdapter(resultAdapter);

        } else {
            listView.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }
    }

}
