/*
 * Provides a shared base for the app's screens: it wires the action-bar menu button and the menu
 * key to MenuActivity, runs the Twitter OAuth login through AuthActivity, and then loads the
 * user's server data through PostUserAPI. A login result flows from onActivityResult to
 * loadUserData, whose callbacks lead to onUserAuthorized, to the avatar dialog on first login, or
 * to an error dialog. Login state lives in two places: the JOCApplication user field and the
 * "TwitterSettings" SharedPreferences. getLoggedInUser reads both, and logout, deleteUserData and
 * account deletion clear them. Subclasses react by overriding the empty onUserAuthorized and
 * onUserAuthorizationFailed hooks.
 */
package jp.garnedex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import jp.garnedex.JOCApplication;
import jp.garnedex.R;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.PostUserAPI;
import jp.garnedex.api2.data.request.GetUserInfoReqData;
import jp.garnedex.api2.data.response.ResponseData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.menu.activity.MenuActivity;
import jp.garnedex.model.User;
import jp.garnedex.twitter.fragment.CapacityOverDialogFragment;
import jp.garnedex.util.AnnounceTweet;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.Logger;
import jp.garnedex.visual.fragment.AvatarSettingFragment;
import jp.garnedex.visual.fragment.IntroductionFragment;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * 基底アクティビティクラス
 *
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Log tag shared by Logger and Log calls in this class.
     */
    private static final String TAG = "BaseActivity";

    /** OAuth認証開始のリクエストコード */
    protected static final int OAUTH_REQUEST_CODE = 9998;

    /**
     * Option-menu item ids; onCreateOptionsMenu adds them only in debug mode, and
     * onOptionsItemSelected switches on them.
     */
    protected static final int MENU_INFO = Menu.FIRST;
    protected static final int MENU_DEL_ACCOUNT = MENU_INFO + 1;

    /** OAuth認証処理中の場合はtrue */
    private boolean inLoginProcess = false;

    @Override
    protected void onStart() {
        // The button is wired on every start, after the subclass has set its content view, so
        // findViewById can see the inflated layout.
        super.onStart();

        // アクションバーのメニューボタンを設定する
        configureMenuButtonOnActionBar();
    }

    /** アクションバーのメニューボタンを設定する */
    protected void configureMenuButtonOnActionBar() {
        // Layouts without the R.id.btn_ab_menu view get null here; the check lets those screens
        // skip the wiring.
        ImageButton menuButtonOnActionBar = (ImageButton)findViewById(R.id.btn_ab_menu);
        if (menuButtonOnActionBar != null) {
            menuButtonOnActionBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });
        }
    }

    /** メインメニューを表示する */
    protected void showMenu() {
        // -1 means "no event": showMenu(int) adds the extra only for eventId >= 0.
        showMenu(-1);
    }

    /**
     * メインメニューを表示する
     *
     * @param eventId イベントID
     */
    protected void showMenu(int eventId) {
        Intent intent = new Intent(this, MenuActivity.class);
        // With CLEAR_TOP, if a MenuActivity is already in the task, the activities above it are
        // finished and it is brought to the front instead of being stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 任意のイベントIDがある場合はインテントに含める
        if (eventId >= 0)
            intent.putExtra("event", eventId);

        // Example: showMenu(3) and showMenu(0) both put "event" into the intent, with 3 and 0;
        // showMenu() starts the menu with no extra.
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        // 開発モードではない場合はメニューキーでメインメニューを表示する
        if (!getConfigPreferences().isDebug()) {
            // Outside debug mode the menu key opens MenuActivity and the other keys go to super.
            // In debug mode every key goes to super, so the menu key shows the options menu built
            // by onCreateOptionsMenu.
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                // Returns false even though the menu was opened, so the key event is reported as
                // not consumed.
                ret = false;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
            }
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only the OAuth request is handled here; every result still reaches super below.
        switch (requestCode) {
        case OAUTH_REQUEST_CODE:
            // OAuth認証処理完了
            inLoginProcess = false;

            // inLoginProcess is cleared before branching, so startAuth can run again whether login
            // succeeded or was cancelled.
            if (resultCode == RESULT_OK) {
                // Reads the User that the auth screen returned under the "user" extra and passes
                // it to the server load.
                User user = (User) data.getSerializableExtra("user");
                loadUserData(user);
            }
            else {
                // ユーザが認証をキャンセルした場合
                onUserAuthorizationFailed();
            }
            break;
        default:
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ユーザのIDに紐づく戦績などのデータをサーバーからロードする。
     *
     * @param user ユーザ
     */
    protected void loadUserData(User user) {
        // A new PostUserAPI task is created per call; it reports through exactly one of the three
        // handler methods below.
        PostUserAPI task = new PostUserAPI(this);
        // onSuccess leads straight to onUserAuthorized. onInitialLogin shows the avatar dialog,
        // which calls onUserAuthorized only after registration. onFailure shows a dialog and runs
        // neither hook.
        task.execute(user, new PostUserAPI.ResultHandler() {
            @Override
            public void onSuccess(final User user) {
            	
            	Logger.d(TAG,"loadUserData()からonUserAuthorized()を呼びます");

                // ログイン成功時の処理
                onUserAuthorized(user);

            }

            @Override
            public void onInitialLogin(User user) {
                // 初回ログイン時の処理
                showAvatarConfigurationDialog(user);
            }

            @Override
            public void onFailure(User user, int retCode) {
                // エラーダイアログを表示する
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
	            // The dialog is not cancelable, so only its OK button closes it.
	            builder.setCancelable(false);
	            builder.setTitle("エラー");
	            builder.setMessage("ご利用のAndroid端末がインターネットに繋がっていない、またはシステムに障害が発生している可能性があります。\n恐れ入りますが、しばらく経ってからご利用ください。");
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });
	            builder.show();

            }

        });
    }

    /**
     * ユーザのIDに紐づく戦績などのデータをサーバーからロードする。<br>
     * 必要に応じてAPIを叩く前に認証チェックを行う。
     *
     * @param user ユーザ
     * @param verifyCredentials APIを叩く前に認証チェックを行う場合はtrue、行わない場合はfalse。
     */
    protected void loadUserData(final User user, boolean verifyCredentials) {
        // With verifyCredentials true, the token is first checked against Twitter; with false, the
        // server load starts at once.
        if (verifyCredentials) {
            // ユーザが有効かどうかのチェックをする
            final Twitter twitter = user.getTwitterClient(getApplicationContext());

            // The credential check is a network call, so it runs in doInBackground; onPostExecute
            // then runs on the UI thread, where loadUserData and logout touch views and
            // preferences.
            AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

                /**
                 * Twitter認証チェック処理を行う。
                 */
                @Override
                protected Boolean doInBackground(Void... arg0) {
                    // Only a 401 response returns false. Network errors and other failures
                    // return true so loadUserData runs and reports the error without a logout.
                    try {
                        twitter.verifyCredentials();
                        return true;
                    }
                    catch (TwitterException e) {
                        // Example: a 401 returns false and leads to logout; a 503 returns true and
                        // continues to loadUserData.
                        return e.getStatusCode() != 401;
                    }
                }

                /**
                 * 認証チェックが終了後に呼び出される。
                 */
                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // Calls the one-argument overload, which skips any further credential
                        // check and posts to the server.
                        BaseActivity.this.loadUserData(user);
                    }
                    else {
                        // 認証に失敗した場合、ログアウト処理を行う。
                        logout();
                    }
                }

            };
            task.execute();
        }
        else {
            loadUserData(user);
        }
    }

    /**
     * ユーザーがログアウトしたときの処理を行う
     */
    public void logout() {
        // ユーザに紐づくファイルの破棄
        String[] filenames = {
                "statuses",
                "mention",
                "directmessages",
        };

        // Deletes the user's cached files; files that are missing or not writable are skipped
        // silently.
        for (String filename : filenames) {
            File file = getFileStreamPath(filename);
            if (file.exists() && file.canWrite()) {
                file.delete();
            }
        }

        // 設定情報の更新
        SharedPreferences twPref = getTwitterPreferences();
        SharedPreferences.Editor editor = twPref.edit();
        // With twitter_status false, getLoggedInUser no longer rebuilds a user from these
        // preferences. The token keys themselves stay stored.
        editor.putBoolean("twitter_status", false);
        // The commit happens before the in-memory user is cleared, so the next getLoggedInUser
        // call finds neither source and returns null.
        editor.commit();

        // ユーザ情報のクリア
        ((JOCApplication)getApplication()).user = null;
    }

    /**
     * アバター設定ダイアログを表示する
     * @param user 表示対象のユーザ
     */
    protected void showAvatarConfigurationDialog(User user) {
        // アバター設定ダイアログを表示
        setVisible(true);

        // Any earlier dialog with the same tag is removed in the same transaction, so at most one
        // avatar dialog is attached.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String tag = "avatarConfigurationDialog";
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets Back pop the dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        final User selectedUser = user;    // コールバック内で使用するためにfinalで宣言する。

        // The Runnable runs after the dialog finishes registering the user. It first announces the
        // registration, then hands the same user to onUserAuthorized.
        AvatarSettingFragment dialog = new AvatarSettingFragment(user, new Runnable() {
            @Override
            public void run() {
            	
            	Logger.d(TAG,"postUserInfo APIメソッドでのユーザー登録が完了しました。");

                tweetUserRegistration(selectedUser);
                BaseActivity.this.onUserAuthorized(selectedUser);
            }

            /** ユーザ登録を通知する */
            private void tweetUserRegistration(User user) {
                ConfigPreferences prefs = getConfigPreferences();
                String alertMessage = prefs.getString("annouceTweet.userRegistration.alert");
                // The tweet template comes from config and receives the screen name as its single
                // format argument.
                String tweet = String.format(prefs.getString("annouceTweet.userRegistration.tweet"), user.screenName);
                AnnounceTweet.tweet(BaseActivity.this, user, alertMessage, tweet);
            }
        });
        ft.add(dialog, tag);
        // commitAllowingStateLoss avoids an exception when the server reply arrives after the
        // activity saved its state; in that case the dialog may be lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * OAuth認証処理中かどうかを表す値を返す。
     *
     * @return OAuth認証処理中の場合はtrue。
     */
    protected boolean isInLoginProcess() {
        return inLoginProcess;
    }

    /**
     * OAuth認証処理を開始する
     */
    public void startAuth() {
        // The guard stops a second auth screen from opening while one is pending; onActivityResult
        // clears the flag.
        if (!inLoginProcess) {
            inLoginProcess = true;
            // twitterログインの開始
            Intent oAuthIntent = new Intent(this, AuthActivity.class);
            // Passes the "oAuthOnly" flag to AuthActivity.
            oAuthIntent.putExtra("oAuthOnly", true);
            startActivityForResult(oAuthIntent, OAUTH_REQUEST_CODE);
        }
    }

    /** ユーザ認証に失敗したときの処理を行う */
    protected void onUserAuthorizationFailed() {
    }

    /**
     * ユーザを認証したときの処理を行う
     *
     * @param user 認証して取得したユーザ情報
     */
    protected void onUserAuthorized(User user) {
    }

    /**
     * Twitterアカウントの設定情報を含むSharedPreferencesを取得する
     *
     * @return Twitterアカウントの設定情報を含むSharedPreferences
     */
    public SharedPreferences getTwitterPreferences() {
        // A single private "TwitterSettings" file holds the login flag, tokens, user id, screen
        // name, point and badge ids.
        return getSharedPreferences("TwitterSettings", MODE_PRIVATE);
    }

    /**
     * 装着中のバッジ画像IDを取得する
     *
     * @return 装着中のバッジ画像IDのリスト
     */
    public List<Integer> getAttachedItemBadgeIds() {
        SharedPreferences twitterPrefs = getTwitterPreferences();
        // Badge ids are stored as one comma-separated string. Example: "12,5,40" gives [12, 5,
        // 40]. A missing key or an empty string gives an empty list, and a non-numeric token
        // throws NumberFormatException.
        String ids = twitterPrefs.getString("twitter_attached_item_badge_ids", null);
        List<Integer> list;
        if (ids != null) {
            list = new ArrayList<Integer>();
            StringTokenizer tk = new StringTokenizer(ids, ",");
            while (tk.hasMoreTokens()) {
                int id = Integer.parseInt(tk.nextToken());
                list.add(Integer.valueOf(id));
            }
        }
        else {
            list = new ArrayList<Integer>();
        }
        return list;
    }

    /**
     * 装着中のバッジ画像IDを保存する。
     *
     * @param attachedBadgeIds 装着中のバッジ画像IDのリスト
     */
    public void saveAttachedItemBadgeIds(List<Integer> attachedBadgeIds) {
        StringBuilder builder = new StringBuilder();
        // Commas go only between ids, so [12, 5, 40] becomes "12,5,40". An empty list saves "",
        // which getAttachedItemBadgeIds reads back as an empty list.
        for (int i = 0; i < attachedBadgeIds.size(); i++) {
            int id = attachedBadgeIds.get(i);
            builder.append(String.valueOf(id));
            if (i != attachedBadgeIds.size() - 1) {
                builder.append(",");
            }
        }
        String ids = builder.toString();
        // Twitterの設定情報を保存する
        SharedPreferences accountPrefs = getTwitterPreferences();
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putString("twitter_attached_item_badge_ids", ids);
        editor.commit();
    }

    /**
     * ログイン中のユーザーを取得する。未ログインの場合はnullを返す。
     * TODO:この処理を呼んだ後のユーザーデータの変更は端末にまだ保存されていないので注意
     *
     * @return ログイン中のユーザー、未ログインの場合はnull
     */
    public User getLoggedInUser() {
        // The in-memory user wins. Only when it is null is a user rebuilt from preferences, and
        // only if twitter_status is true.
        User user = null;

        JOCApplication app = (JOCApplication)getApplication();
        if (app.user != null) {
        	user = app.user;
        }
        else {
	        SharedPreferences accountPrefs = getTwitterPreferences();
	        if (accountPrefs != null && accountPrefs.getBoolean("twitter_status", false)) {
	            // ログイン済みの状態なのでユーザを返す
	            User u = new User();
	            // Missing keys fall back to uid -1, null strings and point 0.
	            u.uid = accountPrefs.getLong("twitter_user_id", -1L);
	            u.screenName = accountPrefs.getString("twitter_screen_name", null);
	            u.token = accountPrefs.getString("twitter_access_token", null);
	            u.tokenSecret = accountPrefs.getString("twitter_access_token_secret", null);
	            u.setPoint(accountPrefs.getInt("user_point", 0));

	            // ユーザ情報をサーバーへ送信する
	            new PostUserAPI(this).execute(u, null);
	            user = u;

	            // Caching the user means later calls skip both the preference read and the server
	            // post.
	            app.user = user;
	        }
	        else {
	            // 未ログインの状態
	            Logger.d(TAG, "未ログイン状態");
	        }
        }

        return user;
    }

    /** 導入ダイアログを表示する */
    protected void showIntroductionDialog() {
        // 導入ダイアログを表示
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Follows the same remove-then-add pattern as the avatar dialog, but dialog.show(ft, tag)
        // commits the transaction itself.
        String tag = "introductionDialog";
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        IntroductionFragment dialog = new IntroductionFragment();
        dialog.show(ft, tag);
    }

    /**
     * アプリケーションの設定情報を保持するConfigPreferencesのオブジェクトを取得する
     *
     * @return アプリケーションの設定情報を保持するConfigPreferencesのオブジェクト
     */
    protected ConfigPreferences getConfigPreferences() {
        // アプリケーションの設定情報を格納するクラスのセットアップ
        return new ConfigPreferences(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items appear only in debug mode. The getLoggedInUser check can itself post the user
        // to the server if no user is cached yet.
        if (getConfigPreferences().isDebug()) {
            menu.add(Menu.NONE, MENU_INFO, Menu.NONE, "バージョン情報").setIcon(android.R.drawable.ic_menu_info_details);

            // ログイン済みの場合
            if (getLoggedInUser() != null)
                menu.add(Menu.NONE, MENU_DEL_ACCOUNT, Menu.NONE, "アカウント削除").setIcon(android.R.drawable.ic_menu_delete);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_INFO:
            showVersionDialog();
            break;
        case MENU_DEL_ACCOUNT:
            deleteUserAccountOnServer();
            break;
        default:
            break;
        }

        // Every selection, handled or not, is also passed to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /** サーバー上のユーザーアカウントを削除する */
    private void deleteUserAccountOnServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("アカウント削除")
                .setMessage("サーバー及び端末上のユーザーデータをすべて削除します。よろしいですか？");

        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ユーザーデータを削除する
                String apiUrl = "https://stgsec.example/v3/postUserDelete.php";
                GetUserInfoReqData params = new GetUserInfoReqData();
                // The uid of the current user identifies the account to delete on the server.
                params.uid = getLoggedInUser().uid;
                // onPostExecute runs without inspecting the response, so the local cleanup below
                // happens whatever the server returned.
                new API2AsyncTask<GetUserInfoReqData, ResponseData>(apiUrl, ResponseData.class){
                    @Override
                    protected void onPostExecute(ResponseData result) {
                        logout();
                        // Beyond logout, the whole TwitterSettings file and the "config" and
                        // "alarm" preferences are wiped, and then the splash screen is started.
                        getTwitterPreferences().edit().clear().commit();
                        getSharedPreferences("config", MODE_PRIVATE).edit().clear().commit();
                        getSharedPreferences("alarm", MODE_PRIVATE).edit().clear().commit();

                        // スプラッシュ画面へ遷移する
                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                        startActivity(intent);
                    };
                }.execute(params);
            }
        });
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /** バージョン情報ダイアログを表示する */
    private void showVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        StringBuilder msgBuilder = new StringBuilder();
        // The version name fills %s and the build number fills %d, so getAppVersion must return an
        // integer type.
        msgBuilder.append(String.format("バージョン: %s (Build %d)",
                AppUtils.getAppVersionName(getApplicationContext()),
                AppUtils.getAppVersion(getApplicationContext())));

        SharedPreferences versionPrefs = getSharedPreferences("versions", MODE_PRIVATE);
        // Data versions default to 0 when never stored.
        int playersVer = versionPrefs.getInt("players_version", 0);
        int tvProgramsVer = versionPrefs.getInt("tv_programs_version", 0);

        msgBuilder.append("\n\n");
        msgBuilder.append("選手名鑑: ").append(playersVer);
        msgBuilder.append("\n");
        msgBuilder.append("番組・競技スケジュール: ").append(tvProgramsVer);

        builder.setMessage(msgBuilder.toString()).setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 競技別のお知らせへの導線
     *
     */
    public void moveToEventLink(int eventId) {
        // An eventId of 0 means "no event" and does nothing; any other value, negative included,
        // opens the event page from config in WebViewActivity.
        if (eventId != 0 ){
            // 競技別お知らせへの導線
            String url = getConfigPreferences().getEventLinkUrl(eventId);
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("title", "この競技について");
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }


    /** 端末上に保存されたユーザーデータを削除する */
    public void deleteUserData() {
        // Clears the cheer_action, invitations and TwitterSettings preferences and the badgedata
        // file. The JOCApplication user field is left as it is, so getLoggedInUser can still
        // return a cached user.
        Log.i(TAG, "Delete user data.");
        // 選手強化アクションの情報を削除
        SharedPreferences prefsCheerAction =
                getSharedPreferences("cheer_action", MODE_PRIVATE);
        prefsCheerAction.edit().clear().commit();

        // 招待状情報を削除
        SharedPreferences prefsInvitation =
                getSharedPreferences("invitations", MODE_PRIVATE);
        prefsInvitation.edit().clear().commit();

        // ユーザーアカウント情報を削除
        getTwitterPreferences().edit().clear().commit();

        // 獲得バッジデータの削除
        File badgeDataFile = getFileStreamPath("badgedata");
        if (badgeDataFile.exists()) {
            badgeDataFile.delete();
        }
    }


    /**
     * 登録上限超過のダイアログを表示する。
     */
    public void showCapacityOverDialog(){
        // The dialog is shown through the support FragmentManager under the tag
        // "CapacityOverFragment".
        FragmentManager fm = getSupportFragmentManager();
        CapacityOverDialogFragment dialog = CapacityOverDialogFragment.newInstance();
        dialog.show(fm, "CapacityOverFragment");
    }

}
