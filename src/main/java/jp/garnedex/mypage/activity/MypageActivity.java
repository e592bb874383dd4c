/*
 * Hosts the my-page screens in one container and swaps fragments between them in response to
 * action-bar buttons. Each time the activity starts it reads the page to show from the launching
 * intent, defaulting to my page when logged in and to settings when not. The invitation page needs
 * a logged-in user, so it first opens the login activity; cancelling login closes this activity.
 * Before each switch the current fragment's state is stored under its tag, though only the
 * invitation page restores it. resetActionBarButtons highlights the button belonging to the
 * current page.
 */
package jp.garnedex.mypage.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.garnedex.R;
import jp.garnedex.activity.AuthActivity;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.mypage.fragment.AboutFragment;
import jp.garnedex.mypage.fragment.AlarmFragment;
import jp.garnedex.mypage.fragment.ConfigFragment;
import jp.garnedex.mypage.fragment.InvitationFragment;
import jp.garnedex.mypage.fragment.MypageFragment;
import jp.garnedex.mypage.fragment.TermsFragment;
import jp.garnedex.util.Logger;

public class MypageActivity extends BaseActivity implements View.OnClickListener {

    public static final int PAGE_MY_PAGE = 1;
    public static final int PAGE_CONFIG = 2;
    public static final int PAGE_ALARM = 3;
    public static final int PAGE_INVITATION = 4;
    public static final int PAGE_TERMS = 5;
    public static final int PAGE_ABOUT = 6;
    public static final String EXTRA_PAGE = "page";
    private final String TAG = getClass().getSimpleName();
    private int page;
    private Button abConfigButton;
    private Button abAlarmButton;
    private Button abMyPageButton;
    /**
     * Saved fragment states keyed by fragment tag; kept only in memory, so it is empty again after
     * the activity is recreated.
     */
    private Map<String, Fragment.SavedState> fragmentSavedStates;
    private int fragmentHolderViewId = R.id.mypage_fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "__________onCreate(): " + savedInstanceState);
        setContentView(R.layout.mypage);

        abConfigButton = (Button) findViewById(R.id.btn_ab_config);
        abAlarmButton = (Button) findViewById(R.id.btn_ab_alarm);
        abMyPageButton = (Button) findViewById(R.id.btn_ab_account);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "__________onStart()");
        Intent receivedIntent = getIntent();
        // The my-page button is enabled only with a logged-in user; otherwise it is disabled and
        // drawn in a different color.
        if (getLoggedInUser() != null) {
            page = receivedIntent.getIntExtra(EXTRA_PAGE, PAGE_MY_PAGE);
            abMyPageButton.setEnabled(true);
            abMyPageButton.setTextColor(Color.WHITE);
        }
        else {
            page = receivedIntent.getIntExtra(EXTRA_PAGE, PAGE_CONFIG);
            abMyPageButton.setEnabled(false);
            abMyPageButton.setTextColor(0xFFAF0E14);
        }
        abConfigButton.setOnClickListener(this);
        abAlarmButton.setOnClickListener(this);
        abMyPageButton.setOnClickListener(this);

        // Because onStart runs again when the activity returns to the foreground, coming back from
        // a successful login lands here logged in and shows the invitation page.
        if (page == MypageActivity.PAGE_INVITATION && getLoggedInUser() == null) {
            gotoLoginForInvitation();
        }
        else {
            showPageFragment();
        }

    }

    private void gotoLoginForInvitation() {
        Intent oAuthIntent = new Intent(this, AuthActivity.class);
        startActivityForResult(oAuthIntent, OAUTH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login was cancelled: leave the page
        if (requestCode == OAUTH_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPageFragment() {
        // An unknown page value leaves the current fragment in place, and the buttons are then
        // reset with none selected.
        switch (page) {
        case PAGE_MY_PAGE:
            showMyPageFragment();
            break;
        case PAGE_CONFIG:
            showConfigFragment();
            break;
        case PAGE_ALARM:
            showAlarmSettingsFragment();
            break;
        case PAGE_INVITATION:
            showInvitationFragment();
            break;
        case PAGE_TERMS:
            showTermsFragment();
            break;
        case PAGE_ABOUT:
            showAboutFragment();
            break;
        default:
            break;
        }
        resetActionBarButtons();
    }

    private void showMyPageFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        // Every page switch first records the outgoing fragment's state so a later visit to that
        // tag could restore it.
        saveCurrentFragmentInstanceState(fragMgr);

        String fragTag = "mypageTag";
        MypageFragment mypageFragment = MypageFragment.newInstance();

        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(fragmentHolderViewId, mypageFragment, fragTag);
        fragTx.commit();
    }

    private void showAlarmSettingsFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        saveCurrentFragmentInstanceState(fragMgr);

        String fragTag = "alarmTag";
        AlarmFragment alarmFragment = AlarmFragment.newInstance();

        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(fragmentHolderViewId, alarmFragment, fragTag);
        fragTx.commit();
    }

    private void showConfigFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        saveCurrentFragmentInstanceState(fragMgr);

        String fragTag = "configTag";
        ConfigFragment configFragment = ConfigFragment.newInstance();

        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(fragmentHolderViewId, configFragment, fragTag);
        fragTx.commit();
    }

    private void showInvitationFragment() {
        // Repeats the login check from onStart so this method also guards any other path that sets
        // page to PAGE_INVITATION.
        if (getLoggedInUser() == null) {
            gotoLoginForInvitation();
        }
        else {
            FragmentManager fragMgr = getSupportFragmentManager();
            saveCurrentFragmentInstanceState(fragMgr);

            String fragTag = "invitationTag";
            InvitationFragment invitationFragment = InvitationFragment.newInstance();
            // The invitation page is the only one that reapplies a stored state, so text or scroll
            // position there survives switching to another page and back.
            if (fragmentSavedStates != null && fragmentSavedStates.containsKey(fragTag)) {
                invitationFragment.setInitialSavedState(fragmentSavedStates.get(fragTag));
            }

            FragmentTransaction fragTx = fragMgr.beginTransaction();
            fragTx.replace(fragmentHolderViewId, invitationFragment, fragTag);
            fragTx.commit();
        }
    }

    private void showTermsFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        saveCurrentFragmentInstanceState(fragMgr);

        String fragTag = "termsTag";

        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(fragmentHolderViewId, TermsFragment.newInstance("利用規約", R.string.terms), fragTag);
        fragTx.commit();
    }

    private void showAboutFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        saveCurrentFragmentInstanceState(fragMgr);

        String fragTag = "aboutTag";

        FragmentTransaction fragTx = fragMgr.beginTransaction();
        fragTx.replace(fragmentHolderViewId, AboutFragment.newInstance(), fragTag);
        fragTx.commit();
    }

    private void saveCurrentFragmentInstanceState(FragmentManager fragMgr) {
        Fragment currentFrag = fragMgr.findFragmentById(fragmentHolderViewId);
        // Nothing is recorded when the container is empty, as on the first switch; the map is
        // created even if the state turns out null.
        if (currentFrag != null) {
            String tag = currentFrag.getTag();
            Fragment.SavedState state = fragMgr.saveFragmentInstanceState(currentFrag);
            if (fragmentSavedStates == null) {
                fragmentSavedStates = new HashMap<String, Fragment.SavedState>();
            }
            if (tag != null && state != null) {
                fragmentSavedStates.put(tag, state);
            }
        }
    }

    private void resetActionBarButtons() {
        // Clears every button first so only the button for the current page stays selected;
        // settings, invitation, terms and about all highlight the settings button.
        if (abMyPageButton != null) {
            abMyPageButton.setSelected(false);
        }
        abConfigButton.setSelected(false);
        abAlarmButton.setSelected(false);
        switch (page) {
        case PAGE_MY_PAGE:
            abMyPageButton.setSelected(true);
            break;
        case PAGE_CONFIG:
        case PAGE_INVITATION:
        case PAGE_TERMS:
        case PAGE_ABOUT:
            abConfigButton.setSelected(true);
            break;
        case PAGE_ALARM:
            abAlarmButton.setSelected(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // Any view id other than the my-page and alarm buttons falls through to the settings page.
        switch (view.getId()) {
        case R.id.btn_ab_account:
            page = PAGE_MY_PAGE;
            break;
        case R.id.btn_ab_alarm:
            page = PAGE_ALARM;
            break;
        case R.id.btn_ab_config:
        default:
            page = PAGE_CONFIG;
            break;
        }
        showPageFragment();
    }

}
