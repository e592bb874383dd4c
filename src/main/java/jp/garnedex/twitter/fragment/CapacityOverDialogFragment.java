/*
 * Shows an alert dialog with a fixed title, an inflated message layout and one OK button that
 * closes it.
 */
package jp.garnedex.twitter.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import jp.garnedex.R;

/**
 * Twitterが混雑していて(Over capacity)利用できないことを知らせるダイアログ。
 */
public class CapacityOverDialogFragment extends DialogFragment {

	/**
	 * インスタンスを生成します。<br>
	 * @return インスタンス
	 */
	public static CapacityOverDialogFragment newInstance() {
		// No arguments are set, so there is nothing to restore when the fragment is recreated.
		CapacityOverDialogFragment f = new CapacityOverDialogFragment();
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// No parent view is given because the dialog supplies the container once setView attaches
		// the layout.
		View view = getActivity().getLayoutInflater().inflate(R.layout.twitter_capacity_over, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Twitterが混雑しています");
		builder.setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
