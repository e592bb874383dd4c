/*
 * Asks for confirmation and then follows or unfollows a user through an AsyncTwitter client,
 * depending on whether the user is currently followed. The argument constructor also stores the
 * user and flag in the fragment's arguments. When the framework recreates the fragment through the
 * empty constructor, onCreateDialog reads them back and builds a new client from the activity's
 * logged-in user. The positive button sends destroyFriendship or createFriendship with the user's
 * id; no result is awaited here.
 */
package jp.garnedex.twitter.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garnedex.activity.BaseActivity;
import jp.garnedex.twitter.model.IUser;

import twitter4j.AsyncTwitter;

public class FollowAlertDialogFragment extends DialogFragment {

  private boolean following;
  private IUser targetUser;
  private AsyncTwitter asyncTwitter;

  public FollowAlertDialogFragment() {
  }

  public FollowAlertDialogFragment(AsyncTwitter asyncTwitter, IUser targetUser, boolean following) {
      this.asyncTwitter = asyncTwitter;
      this.targetUser = targetUser;
      this.following = following;
      // Arguments survive recreation while the fields do not; putSerializable needs IUser to be
      // Serializable.
      Bundle args = new Bundle();
      args.putSerializable("targetUser", targetUser);
      args.putBoolean("following", following);
      setArguments(args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      // Null leaves all content to the dialog built in onCreateDialog.
      return null;
  }

  @Override
  public Dialog onCreateDialog(Bundle state) {
    // A null user marks a fragment that was recreated through the empty constructor.
    if (targetUser == null) {
        // Re-created by the framework: the client is made again for the signed-in account.
        targetUser = (IUser) getArguments().getSerializable("targetUser");
        following = getArguments().getBoolean("following");
        asyncTwitter = ((BaseActivity) getActivity()).getLoggedInUser().getAsyncTwitterClient(getActivity());
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // True offers unfollowing; false offers following.
    if (this.following) {
        builder.setTitle("フォロー解除");
        builder.setMessage(String.format("@%s のフォローを解除しますか？", targetUser.getScreenName()));
        builder.setPositiveButton("解除する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              asyncTwitter.destroyFriendship(targetUser.getId());
            }
        });
    } else {
        builder.setTitle("フォローする");
        builder.setMessage(String.format("@%s をフォローしますか？", targetUser.getScreenName()));
        builder.setPositiveButton("フォローする", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              asyncTwitter.createFriendship(targetUser.getId());
            }
        });
    }
    builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    });
    // Back or a tap outside closes the dialog without sending any request.
    builder.setCancelable(true);

    return builder.create();
  }
}
