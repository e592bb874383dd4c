/*
 * Shows a static page whose header title and body text come from the title string and the string
 * resource id that newInstance stores as fragment arguments.
 */
package jp.garnedex.mypage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garnedex.R;

public class TermsFragment extends Fragment {

	private final String TAG = getClass().getSimpleName(); 

	private static final String BUNDLE_TITLE = "title";
	private static final String BUNDLE_BODY_TEXT_RESOURCE_ID = "bodyTextResourceId";
	
	public static TermsFragment newInstance(String title, int bodyTextResourceId) {
		Bundle init = new Bundle();
		init.putString(BUNDLE_TITLE, title);
		init.putInt(BUNDLE_BODY_TEXT_RESOURCE_ID, bodyTextResourceId);

		TermsFragment f = new TermsFragment();
		f.setArguments(init);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		// Saved state is used only when it holds the body resource id; otherwise the arguments set
		// in newInstance supply both values. With neither available the view cannot be built, so
		// it throws.
		if (state == null || !state.containsKey(BUNDLE_BODY_TEXT_RESOURCE_ID)) {
			state = getArguments();
		}
		if ( state == null ) {
			throw new IllegalStateException();
		}

		String title = state.getString(BUNDLE_TITLE);
		// The int is a string resource id; setText(int) looks the text up in the app's resources.
		int resourceId = state.getInt(BUNDLE_BODY_TEXT_RESOURCE_ID);
	
		View view = inflater.inflate(R.layout.mypage_terms, container, false);
	
		// ヘッダーフラグメントのタイトルを上書きする
		((TextView)view.findViewById(R.id.txt_header_title)).setText(title);
	
		// 本文セット
		((TextView)view.findViewById(R.id.txt_mypage_terms)).setText(resourceId);
	
		return view;
	}

}
