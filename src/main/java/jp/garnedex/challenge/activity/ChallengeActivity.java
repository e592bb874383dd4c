/*
 * Hosts two pages, a challenge page and an about page, in one fragment container. The page is
 * chosen by an intent extra at creation and by two action-bar buttons afterward. Each switch runs
 * showPageFragment, which hides whichever tagged fragments exist, then adds the requested fragment
 * on first use or reuses it by tag, shows it, and marks only the matching button as selected.
 */
package jp.garnedex.challenge.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.challenge.fragment.AboutFragment;
import jp.garnedex.challenge.fragment.ChallengeFragment;

public class ChallengeActivity extends BaseActivity implements
        View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    public static final int PAGE_CHALLNGE = 1;
    public static final int PAGE_ABOUT = 2;
    /**
     * Intent extra key for the starting page. When the extra is absent, the challenge page is
     * shown.
     */
    public static final String EXTRA_PAGE = "page";
    private static final String CHALLENGE_FRAG_TAG = "challengeTag";
    private static final String ABOUT_FRAG_TAG = "aboutTag";

    /**
     * Holds the current page, PAGE_CHALLNGE or PAGE_ABOUT. Both the fragment to show and the
     * selected button are derived from it.
     */
    private int page;

    private Button abChallengeButton;
    private Button abAboutButton;

    private int fragmentHolderViewId;

    public ChallengeActivity() {
        fragmentHolderViewId = R.id.challenge_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge);

        // 遷移先ページ.
        page = getIntent().getIntExtra(EXTRA_PAGE, PAGE_CHALLNGE);

        // アクションバーを設定する.
        abChallengeButton = (Button) findViewById(R.id.btn_ab_challenge);
        abAboutButton = (Button) findViewById(R.id.btn_ab_about);
        abChallengeButton.setOnClickListener(this);
        abAboutButton.setOnClickListener(this);

        // 遷移ページにあわせてフラグメントを生成する.
        showPageFragment();
    }

    private void showPageFragment() {
        // A page value matching neither constant shows no fragment. resetActionBarButtons still
        // selects the about button through its default branch.
        switch (page) {
            case PAGE_CHALLNGE :
                showChallengeFragment();
                break;
            case PAGE_ABOUT :
                showAboutFragment();
                break;
        }

        // アクションバーボタンの状態をリセットする.
        resetActionBarButtons();

    }

    /**
     * このアプリについて画面を表示する
     */
    private void showAboutFragment() {

        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction fragTx = fragMgr.beginTransaction();

        // これまですでに表示している画面を消す
        hideCurrentFragment(fragMgr, fragTx);

        // Looking up by tag reuses the instance already added. Returning to a page therefore keeps
        // its existing fragment instead of adding a second one.
        AboutFragment fg = (AboutFragment) fragMgr
                .findFragmentByTag(ABOUT_FRAG_TAG);
        if (fg == null) {
            fg = AboutFragment.newInstance();
            fragTx.add(fragmentHolderViewId, fg, ABOUT_FRAG_TAG);
        }
        fragTx.show(fg);
        fragTx.commit();
    }

    private void showChallengeFragment() {

        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction fragTx = fragMgr.beginTransaction();

        // これまですでに表示している画面を消す
        hideCurrentFragment(fragMgr, fragTx);

        ChallengeFragment fg = (ChallengeFragment) fragMgr
                .findFragmentByTag(CHALLENGE_FRAG_TAG);
        if (fg == null) {
            fg = ChallengeFragment.newInstance();
            fragTx.add(fragmentHolderViewId, fg, CHALLENGE_FRAG_TAG);
        }
        fragTx.show(fg);
        fragTx.commit();
    }

    /**
     * Both known tags are hidden, including the fragment about to be shown. The caller then calls
     * show in the same transaction, so the requested fragment ends up visible and the other stays
     * hidden.
     */
    private void hideCurrentFragment(FragmentManager fragMgr, FragmentTransaction fragTx) {
        // これまですでに表示している画面を消す
        String[] tags = {CHALLENGE_FRAG_TAG, ABOUT_FRAG_TAG};
        for (String tag : tags) {
            Fragment oldFrag = fragMgr.findFragmentByTag(tag);
            if (oldFrag != null) {
                fragTx.hide(oldFrag);
            }
        }
    }

    private void resetActionBarButtons() {
        abChallengeButton.setSelected(false);
        abAboutButton.setSelected(false);
        switch (page) {
            case PAGE_CHALLNGE :
                abChallengeButton.setSelected(true);
                break;
            default :
                abAboutButton.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view leave page unchanged but still redisplay the current page.
        switch (v.getId()) {
            case R.id.btn_ab_challenge :
                page = PAGE_CHALLNGE;
                break;
            case R.id.btn_ab_about :
                page = PAGE_ABOUT;
                break;
        }

        // 遷移ページにあわせてフラグメントを生成する.
        showPageFragment();
    }

}
