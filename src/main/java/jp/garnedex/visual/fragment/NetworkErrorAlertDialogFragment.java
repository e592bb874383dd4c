/*
 * Builds a titled error alert whose message comes from the network_error string resource;
 * newInstance is the factory, and the single OK button only dismisses it.
 */
package jp.garnedex.visual.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.garnedex.R;

/**
 * 通信エラーを知らせるダイアログ。OK で閉じるだけ。
 */
public class NetworkErrorAlertDialogFragment extends DialogFragment {

	public static NetworkErrorAlertDialogFragment newInstance() {
		return new NetworkErrorAlertDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("エラー");
		// Passing a resource id makes the builder resolve the text through the activity it was
		// created with.
		builder.setMessage(R.string.network_error);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
