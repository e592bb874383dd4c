/*
 * Plain holder for a status row's child views; an adapter fills it once when inflating a row and
 * stores it as the row's tag, so recycled rows skip findViewById.
 */
package jp.garnedex.twitter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garnedex.widget.AbstractStatusProfileImageView;

public class StatusViewHolder {
    public AbstractStatusProfileImageView profileImage;
    public ImageView imageView;
    public TextView nameTextView;
    public TextView screenNameTextView;
    public TextView statusTextView;
    public TextView dateTimeTextView;
    public TextView viaTextView;

    public Button inviteButton;
}
