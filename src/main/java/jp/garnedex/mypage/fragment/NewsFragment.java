/*
 * Shows a news list fetched from the URL stored in ConfigPreferences under "link.newsData".
 * onCreateView inflates the page, wires item clicks and starts an asynchronous GET. That task's
 * onPostExecute builds a NewsAdapter from the returned items and attaches it to the list. Rows
 * whose link begins with "http" are enabled, show an arrow and open the link with ACTION_VIEW;
 * other rows show no arrow and ignore taps.
 */
package jp.garnedex.mypage.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.RequestData;
import jp.garnedex.api2.data.response.NewsRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.Logger;

public class NewsFragment extends Fragment {
	
	private final String TAG = getClass().getSimpleName();

	private ListView listView;
	private NewsAdapter newsAdapter;

	public static NewsFragment newInstance() {
		NewsFragment f = new NewsFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		
		View view = inflater.inflate(R.layout.mypage_news, container, false);

		// ヘッダーフラグメントのタイトルを上書きする
		((TextView)view.findViewById(R.id.txt_header_title)).setText("お知らせ");

		listView  = (ListView)view.findViewById(R.id.list_news);
		// The adapter marks rows without an http link as disabled, so ListView only delivers
		// clicks for rows whose item.link is non-null and starts with "http".
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NewsRespData.NewsItem item = (NewsRespData.NewsItem)parent.getItemAtPosition(position);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(item.link));
				startActivity(intent);
			}});

		// Runs every time the view is created, so a recreated view fetches the news again; until
		// the task finishes the list has no adapter and shows nothing.
		loadNews();
		return view;
	}

	private void loadNews() {

		ConfigPreferences prefs = new ConfigPreferences(getActivity());
		String url = prefs.getUrl("link.newsData");

		// お知らせ読み込み
		API2AsyncTask<RequestData, NewsRespData> task =
				new API2AsyncTask<RequestData, NewsRespData>(
						url, "GET", NewsRespData.class) {

					@Override
					protected void onPostExecute(NewsRespData result) {
						// onPostExecute runs on the UI thread. The getActivity() check skips the
						// update when the fragment was detached while the request ran, and a null
						// or failed result leaves the list empty.
						if ( result!=null && result.isSucceeded() && getActivity()!=null ) {
							Logger.d("news件数:" + result.news.length);
							newsAdapter = new NewsAdapter(getActivity(), result.news);
							listView.setAdapter(newsAdapter);
						}
					}
		};

		RequestData reqData = new RequestData();
		task.execute(reqData);
	}

	private class NewsAdapter extends ArrayAdapter<NewsRespData.NewsItem> {

		private LayoutInflater inflater;

		public NewsAdapter(Context context, NewsRespData.NewsItem[] objects) {
			// Resource id 0 is passed because getView inflates its own row layout instead of using
			// ArrayAdapter's default one.
			super(context, 0, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			NewsRespData.NewsItem item = getItem(position);
			// startsWith("http") also accepts "https"; a null link or one with another scheme such
			// as "mailto:" disables the row.
			return (item.link!=null && item.link.startsWith("http"));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if ( convertView==null ) {
				// Rows are recycled, so the texts and the arrow visibility below are set again for
				// the current item each time.
				convertView = inflater.inflate(R.layout.event_results_list_item, parent, false);
			}
			NewsRespData.NewsItem item = getItem(position);

			TextView date = (TextView)convertView.findViewById(R.id.txt_event_result_date);
			date.setText(item.date);

			TextView description = (TextView)convertView.findViewById(R.id.txt_event_result_subject);
			description.setText(item.description);

			ImageView arrow = (ImageView)convertView.findViewById(R.id.img_arrow);
			if ( isEnabled(position) ) {
				arrow.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE rather than GONE keeps the arrow's space reserved in the row.
				arrow.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}
}
