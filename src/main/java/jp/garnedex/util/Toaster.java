/*
 * Shows a short toast from a custom layout with the given text, placed at the top of the screen
 * and stretched across its full width.
 */
package jp.garnedex.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.garnedex.R;

public class Toaster {

	public static void showToast(String s, LayoutInflater inflater, Context context) {
        View toastView = inflater.inflate(R.layout.twitter_toast, null);
        
        TextView text = (TextView) toastView.findViewById(R.id.txt_twitter_toast);
        text.setText(s);
        
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
		
	}

}
