/*
 * Hosts two pages, results and medal winners, in one fragment container and switches between them
 * with two action-bar buttons. The starting page comes from the intent's page extra. On each
 * switch the outgoing fragment's instance state is stored under its tag, the container's fragment
 * is replaced, and the buttons are updated so the current page's button is selected and not
 * clickable. After recreation the restored fragment stays, and only the page and the buttons are
 * rebuilt from its tag.
 */
package jp.garnedex.results.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.results.fragment.MedalWinnersFragment;
import jp.garnedex.results.fragment.ResultsFragment;

public class ResultsActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    public static final int PAGE_RESULTS = 1;
    public static final int PAGE_MEDAL_WINNERS = 2;
    /**
     * The intent extra holds PAGE_RESULTS or PAGE_MEDAL_WINNERS; a missing extra means the results
     * page.
     */
    public static final String EXTRA_PAGE = "page";

    private int fragmentHolderViewId = R.id.results_fragment;
    /**
     * Saved states keyed by fragment tag, created on the first save; only showResultsFragment
     * reads them back.
     */
    private Map<String, Fragment.SavedState> fragmentSavedStates;
    private int page;
    /**
     * Each fragment is created once and kept here, so returning to a page reuses the same
     * instance.
     */
    private ResultsFragment resultsFragment;
    private MedalWinnersFragment medalWinnersFragment;

    Button abMedalButton;
    Button abResultsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.results);

        Intent intent = this.getIntent();
        int p = intent.getIntExtra(EXTRA_PAGE, PAGE_RESULTS);
        this.page = p;

        abResultsButton = (Button) findViewById(R.id.btn_ab_results);
        abMedalButton = (Button) findViewById(R.id.btn_ab_medal);
        abResultsButton.setOnClickListener(this);
        abMedalButton.setOnClickListener(this);

        // A recreated screen keeps its restored fragment; page follows its tag.
        if (savedInstanceState == null) {
            showPageFragment();
        } else {
            String tag = getSupportFragmentManager().findFragmentById(fragmentHolderViewId).getTag();
            // Any tag other than "medalTag" counts as the results page.
            page = "medalTag".equals(tag) ? PAGE_MEDAL_WINNERS : PAGE_RESULTS;
            resetActionBarButtons();
        }
    }

private void showPageFragment() {
        // Any page value other than PAGE_MEDAL_WINNERS, including unknown ones, shows results.
        switch (page) {
        case PAGE_MEDAL_WINNERS:
            showMedalWinnersFragment();
            break;

        case PAGE_RESULTS:
        default:
            showResultsFragment();
            break;
        }

        resetActionBarButtons();
    }

    private void showMedalWinnersFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        // State has to be taken before the replace below, while the outgoing fragment is still in
        // the container.
        saveCurrentFragmentInstanceState(fragMgr);

        String fragTag = "medalTag";
        if (null == medalWinnersFragment) {
            medalWinnersFragment = MedalWinnersFragment.newInstance();
        }

        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(fragmentHolderViewId, medalWinnersFragment, fragTag);
        fragTx.commit();
    }

    private void showResultsFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        saveCurrentFragmentInstanceState(fragMgr);

        String fragTag = "resultsTag";
        if (null == resultsFragment) {
            resultsFragment = ResultsFragment.newInstance();
        }

        // The results page reopens with the state saved when it was last left; the first time
        // nothing is stored, so it starts fresh.
        if (null != fragmentSavedStates && fragmentSavedStates.containsKey(fragTag)) {
            resultsFragment.setInitialSavedState(fragmentSavedStates.get(fragTag));
        }

        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(fragmentHolderViewId, resultsFragment, fragTag);
        fragTx.commit();
    }

    private void saveCurrentFragmentInstanceState(FragmentManager fragMgr) {
        Fragment currentFrag = fragMgr.findFragmentById(R.id.results_fragment);
        if (null != currentFrag) {
            String tag = currentFrag.getTag();
            Fragment.SavedState state = fragMgr.saveFragmentInstanceState(currentFrag);
            if (null == fragmentSavedStates) {
                fragmentSavedStates = new HashMap<String, Fragment.SavedState>();
            }
            // A fragment with no tag or no savable state is skipped, and any earlier entry for
            // that tag stays.
            if (null != tag && null != state) {
                fragmentSavedStates.put(tag, state);
            }
        }
    }

    private void resetActionBarButtons() {
    	// Both buttons are reset first so that only the current page's button ends up selected and
    	// unclickable, which also ignores taps on the page already shown.
    	abResultsButton.setSelected(false);
    	abMedalButton.setSelected(false);
    	abResultsButton.setClickable(true);
    	abMedalButton.setClickable(true);

    	switch (page) {
    	case PAGE_MEDAL_WINNERS:
    		abMedalButton.setSelected(true);
    		abMedalButton.setClickable(false);
    		break;
    	case PAGE_RESULTS:
    	default:
    		abResultsButton.setSelected(true);
    		abResultsButton.setClickable(false);
    		break;
    	}

    }

	@Override
	public void onClick(View v) {
		// Any view id other than the medal button selects the results page, and the page is then
		// rebuilt.
		switch (v.getId()) {
		case R.id.btn_ab_medal:
			// メダル速報ページを表示
			page = PAGE_MEDAL_WINNERS;
			break;
		case R.id.btn_ab_results:
		default:
			// 情報通知ページを表示
			page = PAGE_RESULTS;
			break;
		}

		showPageFragment();
	}

}
