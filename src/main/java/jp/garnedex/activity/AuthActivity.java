/*
 * Signs the user in to Twitter with OAuth inside a WebView and saves the resulting credentials.
 * The activity optionally shows a consent page first; gotoOAuth then prepares the WebView, flips
 * to the login page and fetches a request token in the background. The WebView client catches the
 * redirect to the callback URL, pulls out the token and verifier, and getOAuthToken exchanges them
 * for an access token. That token is written to the Twitter preferences and the application's
 * user, and the activity finishes with RESULT_OK. The twitter and requestToken fields are shared
 * by the two background tasks, so the request-token step must finish before the callback is
 * handled.
 */
package jp.garnedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ViewFlipper;

import jp.garnedex.Constants;
import jp.garnedex.JOCApplication;
import jp.garnedex.R;
import jp.garnedex.model.User;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.util.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class AuthActivity extends BaseActivity implements View.OnClickListener {

  /**
   * When true the consent page is skipped, and Cancel finishes the activity instead of flipping
   * back.
   */
  public static final String EXTRA_OAUTH_ONLY = "oAuthOnly";
  private static final String TAG = "AuthActivity";
  private static final int DIALOG_NETWORK_ALERT = 1;
  private ViewFlipper viewFlipper;
  private View progress;
  private Twitter twitter;
  private RequestToken requestToken;
  private WebView mWebview;
  /**
   * Set when a callback is first handled and cleared when the access-token task ends, so repeated
   * callback loads start only one exchange.
   */
  private boolean gotVerifier;
  private boolean oAuthOnly;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.twitter_oauth);
    viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

    Intent intent = getIntent();
    oAuthOnly = intent.getBooleanExtra(EXTRA_OAUTH_ONLY, false);

    if (oAuthOnly) {
      gotoOAuth();
    } else {
      findViewById(R.id.btn_yes).setOnClickListener(this);
      findViewById(R.id.btn_no).setOnClickListener(this);
      findViewById(R.id.txt_terms).setOnClickListener(this);
    }
  }

  /**
   * Must run before getRequestToken, whose onPostExecute uses progress and mWebview.
   */
  private void initOAuth() {
    progress = findViewById(R.id.progress_circle);
    Button cancel = (Button) findViewById(R.id.btn_cancel);
    cancel.setOnClickListener(this);
    mWebview = (WebView) findViewById(R.id.webview);
    WebSettings settings = mWebview.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSavePassword(false);
    mWebview.setWebViewClient(new WebViewClient() {

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("AuthActivity", "_____onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
        view.stopLoading();
      }

      public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        // The callback scheme is not a real page, so loading is stopped and the progress spinner
        // is shown in place of the WebView.
        if (url != null && url.startsWith(Constants.CALLBACK_URL)) {
          Logger.d(TAG, "Callback URL: " + url.split("\\?")[0]);
          webview.stopLoading();
          webview.setVisibility(View.GONE);
          progress.setVisibility(View.VISIBLE);
          String oauthToken = null;
          String oauthVerifier = null;

          // For "?oauth_token=abc&oauth_verifier=xyz" this yields ["oauth_token=abc",
          // "oauth_verifier=xyz"], giving token "abc" and verifier "xyz"; only the first two
          // parameters are checked, in either order.
          String[] params = url.split("\\?")[1].split("&");

          if (params.length >= 2) { // 2つのクエリパラメータがあることが正式なレスポンス
            if (params[0].startsWith("oauth_token")) {
              oauthToken = params[0].split("=")[1];
            } else if (params[1].startsWith("oauth_token")) {
              oauthToken = params[1].split("=")[1];
            }

            if (params[0].startsWith("oauth_verifier")) {
              oauthVerifier = params[0].split("=")[1];
            } else if (params[1].startsWith("oauth_verifier")) {
              oauthVerifier = params[1].split("=")[1];
            }

            if (!gotVerifier) {
              gotVerifier = true;
              getOAuthToken(oauthToken, oauthVerifier);
            }
            return;

          }

          // A callback with fewer than two parameters ends sign-in as cancelled.
          setResult(RESULT_CANCELED);
          finish();
          return;

        } else {
          super.onPageStarted(webview, url, favicon);
        }
      }
    });

  }

  private void getRequestToken() {
    // The consumer key and secret come from string resources; a new Twitter instance is built for
    // each attempt.
    ConfigurationBuilder confbuilder = new ConfigurationBuilder();
    confbuilder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key)).setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
    twitter = new TwitterFactory(confbuilder.build()).getInstance();

    // Runs on a background thread because obtaining the request token is a network call.
    new AsyncTask<Void, Void, String>() {
      protected String doInBackground(Void... params) {
        String url = null;
        try {
          requestToken = twitter.getOAuthRequestToken(Constants.CALLBACK_URL);
        } catch (final TwitterException te) {
          Logger.e("TwitterOAuth", "Could not get a twitter request token.", te);
          // リクエストトークン取得時に通信に失敗したらキャパオバダイアログを出す
          switch (te.getStatusCode()) {
          case 502:
          case 503:
          case 504:
            showCapacityOverDialog();
            break;
          default:
            return url;
          }
        }

        if (requestToken != null) {
          url = requestToken.getAuthorizationURL();
        }
        return url;
      }

      // A null URL shows the network alert, whose OK button cancels the activity.
      protected void onPostExecute(String result) {
        progress.setVisibility(View.GONE);
        if (result != null) {
          mWebview.setVisibility(View.VISIBLE);
          mWebview.loadUrl(result);
          mWebview.requestFocus(View.FOCUS_DOWN);
        } else {
          showDialog(DIALOG_NETWORK_ALERT);
        }
      }

    }.execute();
  }

  /**
   * Uses the requestToken stored by getRequestToken, so it only works after that task has
   * succeeded.
   */
  private void getOAuthToken(final String oauthToken, final String oauthVerifier) {
    new AsyncTask<Void, Void, AccessToken>() {

      @Override
      protected AccessToken doInBackground(Void... unused) {
        AccessToken accessToken = null;
        try {
          // Any TwitterException leaves accessToken null, which onPostExecute reports as a network
          // error.
          accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
        } catch (TwitterException e) {
          if (e.getStatusCode() == 401) {
            Logger.d(TAG, e.getExceptionCode());
            if ("[9ddbeb3a-652450ae]".equals(e.getExceptionCode())) {
              // TODO: これはネットワークエラーなのか気になる
            }
          }
        }
        return accessToken;
      }

      protected void onPostExecute(AccessToken accessToken) {
        // Cleared before the result is checked so a later callback can start a new exchange.
        gotVerifier = false;
        if (accessToken == null) {
          showDialog(DIALOG_NETWORK_ALERT);
        } else {
          User user = new User();
          user.uid = accessToken.getUserId();
          user.screenName = accessToken.getScreenName();
          user.token = accessToken.getToken();
          user.tokenSecret = accessToken.getTokenSecret();

          SharedPreferences settings = getTwitterPreferences();

          // A missing stored id reads as 0, so a first sign-in with a nonzero id also clears user
          // data.
          if (settings.getLong(Constants.TWITTER_UID_KEY, 0) != user.uid) {
            // ユーザーのTwitterIDが前回と違っていたら、前のユーザーのデータを削除する
            deleteUserData();
          }

          SharedPreferences.Editor editor = settings.edit();
          editor.putLong(Constants.TWITTER_UID_KEY, user.uid);
          editor.putString(Constants.TWITTER_SCREEN_NAME_KEY, user.screenName);
          editor.putString(Constants.TWITTER_TOKEN_KEY, user.token);
          editor.putString(Constants.TWITTER_TOKEN_SECRET_KEY, user.tokenSecret);
          // ツイッターステータス更新
          editor.putBoolean(Constants.TWITTER_STATUS_KEY, true);
          // Committed synchronously so the credentials are stored before the caller receives
          // RESULT_OK.
          editor.commit();

          JOCApplication app = (JOCApplication) getApplication();
          app.user = user;
          // The launching intent is reused as the result, carrying the signed-in user back to the
          // caller.
          Intent data = getIntent();
          data.putExtra("user", user);
          setResult(RESULT_OK, data);
          finish();
        }
      }
    }.execute();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_yes:
      gotoOAuth();
      break;
    case R.id.btn_no:
      setResult(RESULT_CANCELED);
      finish();
      break;
    case R.id.txt_terms:
      showTerms();
      break;
    case R.id.btn_cancel:
      if (oAuthOnly) {
        setResult(RESULT_CANCELED);
        finish();
      } else {
        viewFlipper.showPrevious();
      }
      break;
    }
  }

  /**
   * Order matters: the WebView client is set and the login page shown before the token task can
   * load a URL.
   */
  private void gotoOAuth() {
    initOAuth();
    viewFlipper.showNext();
    getRequestToken();
  }

  private void showTerms() {
    Intent i = new Intent(this, MypageActivity.class);
    // TODO: 事前情報内の利用規約に飛ばす
    i.putExtra("page", MypageActivity.PAGE_TERMS);
    startActivity(i);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d;
    switch (id) {
    case DIALOG_NETWORK_ALERT:
      AlertDialog.Builder ad = new AlertDialog.Builder(this);
      ad.setCancelable(false);
      ad.setTitle("ネットワークエラー");
      ad.setMessage("ご利用のAndroid端末がインターネットに繋がっていない、またはTwitterに障害が発生している可能性があります。\nしばらく経ってから再度ログインしてみてください。");
      ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          setResult(RESULT_CANCELED);
          finish();
        }
      });
      d = ad.create();
      break;
    default:
      d = super.onCreateDialog(id);
    }
    return d;
  }

}
