/*
 * Shows the signed-out page from the login layout and, when its login button is tapped, calls the
 * hosting activity's startAuth to begin authentication.
 */
package jp.garnedex.twitter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;

/**
 * 未ログイン時に表示するページ。ログインボタンで認証を開始する。
 */
public class LoginFragment extends Fragment {

	/**
	 * インスタンスを生成します。<br>
	 * @return インスタンス
	 */
	public static LoginFragment newInstance() {
		LoginFragment f = new LoginFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View view = inflater.inflate(R.layout.login, container, false);
		// The cast requires a BaseActivity host; under any other activity a tap throws
		// ClassCastException.
		view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).startAuth();
			}
		});
		return view;
	}
}
