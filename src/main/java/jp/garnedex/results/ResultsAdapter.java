/*
 * Binds result entries to list rows that show a formatted creation time and a title. Row
 * backgrounds alternate between white and gray by position.
 */
package jp.garnedex.results;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.api2.data.response.GetResultsResponseData;
import jp.garnedex.util.CommonUtil;

public class ResultsAdapter extends ArrayAdapter<GetResultsResponseData.Result> {
	private LayoutInflater inflater;
	/**
	 * Formats month and day without leading zeros, then the short Japanese weekday in parentheses,
	 * then the 24-hour hour and minutes.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d(E) H:mm", Locale.JAPAN);

	public ResultsAdapter(Context context, GetResultsResponseData.Result[] objects) {
		// The resource id 0 is never used to build rows, because getView inflates
		// event_results_list_item itself.
		super(context, 0, objects);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; every field below is set again, including the
		// background, so nothing from an earlier position remains.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.event_results_list_item, parent, false);
		}

		GetResultsResponseData.Result r = getItem(position);

		((TextView)convertView.findViewById(R.id.txt_event_result_date))
				.setText(dateFormatter.format(CommonUtil.toDate(r.created_at)));
		((TextView)convertView.findViewById(R.id.txt_event_result_subject)).setText(r.title);
		setBackground(convertView, position);

		return convertView;
	}

	private void setBackground(View v, int i) {
		// Padding is read first and restored after the background change, so swapping the
		// background leaves the row's padding as it was.
		int bottom = v.getPaddingBottom();
		int top = v.getPaddingTop();
		int right = v.getPaddingRight();
		int left = v.getPaddingLeft();

		if(isBackgroundWhite(i)) {
			v.setBackgroundResource(R.color.white);
		} else {
			v.setBackgroundResource(R.color.background_gray);
		}
		v.setPadding(left, top, right, bottom);
	}

	/**
	 * Even positions are white and odd ones gray, so position 0 is white, 1 gray and 2 white.
	 */
	protected boolean isBackgroundWhite(int i) {
		return (i % 2 == 0) ? true : false;
	}

}
