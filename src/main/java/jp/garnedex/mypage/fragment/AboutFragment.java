/*
 * Shows a fixed information screen by inflating the mypage_about layout and writing a fixed
 * Japanese title into its header text view; newInstance takes no arguments, so the fragment holds
 * no state.
 */
package jp.garnedex.mypage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garnedex.R;

/**
 * 「1億2500万人の大応援団について」を表示するフラグメントクラスです。
 */
public class AboutFragment extends Fragment {
	private final String TAG = this.getClass().getSimpleName();
	
	public static AboutFragment newInstance() {
		AboutFragment f = new AboutFragment();
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.mypage_about, container, false);
		((TextView)view.findViewById(R.id.txt_header_title)).setText("1億2500万人の大応援団について");
		return view;
	}
}
