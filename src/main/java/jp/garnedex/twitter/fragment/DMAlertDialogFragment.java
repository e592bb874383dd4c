/*
 * Builds a one-button alert telling the user that a direct message cannot go to someone who does
 * not follow them; OK only dismisses it.
 */
package jp.garnedex.twitter.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 自分をフォローしていないユーザーにはDMを送信できないことを知らせるダイアログ。
 */
public class DMAlertDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The builder uses the hosting activity as its context, so the dialog can only be built
		// while the fragment is attached.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("DMを送信できません");
		builder.setMessage("あなたをフォローしていないユーザーにはDMを送信できません。");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
