/*
 * Base activity for the note screens, built on a GreenDroid activity with a normal action bar. It
 * gives subclasses shared helpers: return to the menu screen, read settings, show error and
 * loading dialogs, and wire the banner link. It also adds options-menu items for version info and
 * an about screen that shows license text read from the assets. One field holds the loading
 * dialog, so calls to showLoadingDialog and hideLoadingDialog must come in pairs across calls.
 */
package jp.garnedex.note.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.garnedex.R;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.menu.activity.MenuActivity;
import jp.garnedex.util.AppUtils;
import jp.garnedex.widget.TouchableImageView;

/**
 * Noteアプリ内のActivityの基底となる抽象クラス。
 */
public abstract class NoteBaseActivity extends GDActivity {
	/**
	 * Null whenever no loading dialog is showing; show and hide keep to this.
	 */
	private Dialog loadingDialog = null;
	/**
	 * Size of the read buffer and the initial output capacity used by getLicenseText.
	 */
	private static final int BUFFER_SIZE = 16384;
	/**
	 * Item id for the version dialog, added to the menu only in debug mode.
	 */
	protected static final int MENU_INFO = Menu.FIRST;
	protected static final int MENU_LICENSE = Menu.FIRST + 1;

	public NoteBaseActivity() {
		super(ActionBar.Type.Normal);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	protected void goIndex() {
		goIndex(false);
	}
	
	/**
	 * Index画面へ戻る
	 */
	protected void goIndex(boolean clearTop) {
		// Without clearTop, a new MenuActivity is stacked on top of the current screens.
		final Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
		if (clearTop) {
			// With CLEAR_TOP, if MenuActivity is already in the task, the activities above it are
			// removed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
	}
	
	/**
	 * 設定値を取得する
	 * @return {@link ConfigPreferences}
	 */
	protected ConfigPreferences getConfigPreferences() {
		// Builds a new ConfigPreferences over the application context on each call; nothing is
		// cached.
		return new ConfigPreferences(getApplicationContext());
	}
	
	/**
	 * エラーダイアログを表示する。このクラスを継承する全てのActivityはこのメソッドを通してエラーを表示すること。<br />
	 * 表示されるダイアログには "OK" ボタンが１つだけあり、それをクリックすると、onPress()がコールされる。<br />
	 * onPress()がnullでない場合は、onPress()の内容を、nullの場合は、ダイアログを閉じるだけのみが実行される。
	 * @param message 表示させるメッセージ
	 * @param onPress 「OK」ボタン押下後に継続して実行される内容。
	 */
	protected void showErrorDialog(String message, final Runnable onPress) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("エラー");
		builder.setMessage(message);
		builder.setIcon(R.drawable.ic_error);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping OK closes the dialog either way; the runnable, if given, runs after
				// that.
				if (onPress != null) {
					onPress.run();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * ローディングダイアログを表示する。但し、既に表示されている場合は、何もしない。
	 * 既にダイアログが表示された場合は、{@link #hideLoadingDialog()}を呼び出して消すのを忘れないこと。
	 */
	protected void showLoadingDialog() {
		// A new dialog is created only when none exists or the last one is no longer showing, so
		// repeated calls while it is visible do nothing.
		if (this.loadingDialog == null || this.loadingDialog.isShowing() == false) {
			this.loadingDialog = new Dialog(this);
			this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.loadingDialog.setContentView(R.layout.progress_dialog_without_message);
			// Back cannot close the dialog, so hideLoadingDialog is the only way it goes away.
			this.loadingDialog.setCancelable(false);
			this.loadingDialog.show();
		}
	}
	
	/** ローディングダイアログを非表示にする */
	protected void hideLoadingDialog() {
		if (this.loadingDialog != null && this.loadingDialog.isShowing() == true) {
			this.loadingDialog.dismiss();
			// Cleared so that the next showLoadingDialog creates a fresh dialog.
			this.loadingDialog = null;
		}
	}

	/**
	 * Docomoセレクトへのバナーを表示させるImageViewにクリック時の動作をセットする。<br />
	 * バナーのタッチ可能領域は、リンク先がセットされている場合のみタッチ可能で、その時のみOnClickLister()が発動するようにする。
	 */
	protected void setDocomoBanner() {
		final ConfigPreferences config = getConfigPreferences();
		final String linkUrl = config.getDocomoBannerLinkUrl();
		final TouchableImageView imageView = (TouchableImageView) findViewById(R.id.img_docomo_banner);
		// The listener is attached only when a non-empty link URL is configured; otherwise the
		// banner gets no click handler.
		if (linkUrl != null && linkUrl.length() > 0) {
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_VIEW on the parsed URL lets whichever installed app handles the link
					// open it, usually a browser.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * オプションメニューを作成する。共通メニューをいろいろ追加。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("Base", "onCreateOptionsMenu");
		// The version info item appears only when the config reports debug mode; the about item is
		// always added.
		if (getConfigPreferences().isDebug() == true) {
			Log.d("Base", "Debug is true");
			menu.add(Menu.NONE, MENU_INFO, Menu.NONE, "バージョン情報")
			.setIcon(android.R.drawable.ic_menu_info_details);
		}
		menu.add(Menu.NONE, MENU_LICENSE, Menu.NONE, "アプリについて")
		.setIcon(android.R.drawable.ic_menu_info_details);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other item ids are left to the superclass, whose result is returned for every item,
		// handled or not.
		switch (item.getItemId()) {
		case MENU_INFO:
			showVersionDialog();
			break;
		case MENU_LICENSE:
			showLicenseDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * バージョン情報ダイアログを表示させる
	 */
	private void showVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// For example, version name "1.2" with version code 15 gives "バージョン: 1.2 (Build 15)"; %d
		// requires getAppVersion to return an integer type.
		String message = String.format("バージョン: %s (Build %d)", 
				AppUtils.getAppVersionName(getApplicationContext()), 
				AppUtils.getAppVersion(getApplicationContext()));
		builder.setMessage(message);
		builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * アセットフォルダに格納された、license.txtを開き、その中身を文字列にして返す。うまく開けなかった場合は、空文字を返す。
	 * @return テキスト
	 */
	private String getLicenseText() {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(getAssets().open("license.txt"), BUFFER_SIZE);
			ByteArrayOutputStream buf = new ByteArrayOutputStream(BUFFER_SIZE);
			byte[] bufRead = new byte[BUFFER_SIZE];
			while (true) {
				// read returns -1 at end of stream; any other count is appended as it arrives.
				int read = in.read(bufRead);
				if (read == -1) {
					break;
				}
				buf.write(bufRead, 0, read);
			}
			buf.flush();
			// Decodes the collected bytes with the platform default charset.
			return buf.toString();
		} catch (IOException e) {
			// Any failure to open or read the asset gives an empty string, so the dialog shows no
			// license text.
			return "";
		} finally {
			// The stream is closed on every path, and errors from close are ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * ライセンス情報ダイアログを表示させる
	 */
	private void showLicenseDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.license_dialog, (ViewGroup) findViewById(R.id.license_dialog_root));
		final String license = getLicenseText();
		TextView textLicense = (TextView) view.findViewById(R.id.license_dialog_text);
		textLicense.setText(license);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setView(view)
		.setTitle("アプリについて");
		// Joins the name and code with a dot; for example, "1.2" and 15 give "バージョン 1.2.15".
		String version = String.format("バージョン %s.%d", 
				AppUtils.getAppVersionName(getApplicationContext()), 
				AppUtils.getAppVersion(getApplicationContext()));
		TextView textVersion = (TextView) view.findViewById(R.id.txt_version);
		textVersion.setText(version);
		builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
