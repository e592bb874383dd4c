/*
 * Shows one status in a dialog, with author name, screen name, processed text, relative date and
 * source. A menu below lists the status's URL and media links. The status arrives as a
 * Serializable argument and is written back into the saved state so the dialog survives
 * recreation. Tapping a menu item opens that link's expanded URL with an ACTION_VIEW intent and
 * closes the dialog. When the view is destroyed while hosted by TextModeActivity, the fragment
 * clears that activity's dialog-showing flag.
 */
package jp.garnedex.text.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.TwitterTextUtils;
import jp.garnedex.twitter.model.IStatus;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.widget.AbstractStatusProfileImageView;

import twitter4j.URLEntity;

/**
 * @class SimpleStatusDialogFragment
 * 
 *        ツイートダイアログフラグメント
 * 
 */
public class SimpleStatusDialogFragment extends DialogFragment {

	/** ステータス */
	public static final String BUNDLE_STATUS = "status";

	private IStatus status;

	public static SimpleStatusDialogFragment newInstance(IStatus status) {
		Bundle init = new Bundle();
		init.putSerializable(BUNDLE_STATUS, status);
		SimpleStatusDialogFragment sdf = new SimpleStatusDialogFragment();
		sdf.setArguments(init);

		return sdf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.Theme_JOC_BasicDialog;
		setStyle(style, theme);
		setCancelable(true);

		// A saved state takes precedence over the arguments. Both hold the status under the same
		// key.
		Bundle bundle = (savedInstanceState == null ? getArguments()
				: savedInstanceState);
		this.status = (IStatus) bundle.getSerializable(BUNDLE_STATUS);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(BUNDLE_STATUS, status);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twitter_simple_status_dialog,
				container, false);

		AbstractStatusProfileImageView statusThumbnailImage = (AbstractStatusProfileImageView) view
				.findViewById(R.id.img_twitter_status_thumbnail);
		TextView statusNameText = (TextView) view
				.findViewById(R.id.txt_twitter_status_name);
		TextView statusScreenNameText = (TextView) view
				.findViewById(R.id.txt_twitter_status_screenname);
		TextView statusText = (TextView) view
				.findViewById(R.id.txt_twitter_status_text);
		TextView statusDatetimeText = (TextView) view
				.findViewById(R.id.txt_twitter_status_datetime);
		TextView statusViaText = (TextView) view
				.findViewById(R.id.txt_twitter_status_via);
		ListView statusMenuList = (ListView) view
				.findViewById(R.id.list_twitter_status_menu);

		statusMenuList.setAdapter(new MenuAdapter(getActivity(), status));
		statusMenuList.setOnItemClickListener(new MenuItemOnClickListener());

		IUser user = status.getUser();

		statusThumbnailImage.setUser(user);
		statusNameText.setText(user.getName());
		statusScreenNameText.setText("@" + user.getScreenName());

		statusText.setText(TwitterTextUtils.processText(status));
		// The date is relative to the moment the view is built and is not refreshed while the
		// dialog stays open.
		statusDatetimeText.setText(TwitterTextUtils.getStatusDateString(
				status.getCreatedAt(), System.currentTimeMillis()));
		// ステータスのソース(via)を表示
		String source = Html.fromHtml(status.getSource()).toString();
		statusViaText.setText(String.format("%s から", source));

		return view;
	}

	private List<MenuItem> createMenuItems(IStatus status) {
		// URL entities come first, then media entities, and both become external-link items. The
		// display URL is the label and the expanded URL is the target. An entity whose expanded
		// URL is not a valid java.net.URL is left out. Either array may be null.
		URLEntity[] urls = status.getURLEntities();
		URLEntity[] medias = status.getMediaEntities();

		List<MenuItem> items = new ArrayList<SimpleStatusDialogFragment.MenuItem>();
		if (urls != null) {
			for (URLEntity e : urls) {
				try {
					items.add(new MenuItem(MenuItem.TYPE_EXT_LINK, e
							.getDisplayURL(), new URL(e.getExpandedURL())));
				} catch (MalformedURLException ex) {
					// 不正なURLはメニューに出さない
				}
			}
		}
		if (medias != null) {
			for (URLEntity e : medias) {
				try {
					items.add(new MenuItem(MenuItem.TYPE_EXT_LINK, e
							.getDisplayURL(), new URL(e.getExpandedURL())));
				} catch (MalformedURLException ex) {
					// 不正なURLはメニューに出さない
				}
			}
		}

		return items;
	}

	private class MenuAdapter extends ArrayAdapter<MenuItem> {

		private LayoutInflater inflater;

		public MenuAdapter(Context context, IStatus status) {
			// The text view ID given here is not used for binding, because getView fills the row
			// itself.
			super(context, R.id.txt_twitter_status_menu_item_name,
					createMenuItems(status));
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. The name and icon are always overwritten, so no stale
			// values remain.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.twitter_status_menu_item,
						parent, false);
			}
			MenuItem menuItem = this.getItem(position);

			TextView menuItemNameTextView = (TextView) convertView
					.findViewById(R.id.txt_twitter_status_menu_item_name);
			menuItemNameTextView.setText(menuItem.name);

			ImageView iconImageView = (ImageView) convertView
					.findViewById(R.id.img_twitter_status_menu_item_icon);
			iconImageView.setImageResource(menuItem.iconResourceId);

			return convertView;
		}
	}

	private class MenuItem {
		public static final int TYPE_EXT_LINK = 7;

		public String name;
		public int iconResourceId;
		public int type;
		public URL linkUrl;

		public MenuItem(int type, String name) {
			this.type = type;
			this.name = name;
			// The icon is fixed at construction from the type. The switch has only a default
			// branch, so every item gets the link icon.
			this.iconResourceId = getIconResource();
		}

		public MenuItem(int type, String name, URL linkUrl) {
			this(type, name);
			this.linkUrl = linkUrl;
		}

		private int getIconResource() {
			int iconResourceId;
			switch (this.type) {
			default:
				iconResourceId = R.drawable.icon_twitter_link;
				break;
			}

			return iconResourceId;
		}
	}

	private class MenuItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// getItemAtPosition returns the adapter's MenuItem for that row.
			MenuItem menuItem = (MenuItem) parent.getItemAtPosition(position);
			switch (menuItem.type) {
			case MenuItem.TYPE_EXT_LINK:
				openLink(menuItem);
				dismiss();
				break;
			default:
			}

			dismiss();
		}

		private void openLink(MenuItem menuItem) {
			// linkUrl is set for every item built by createMenuItems, since the one-argument-pair
			// constructor is not used there.
			String url = menuItem.linkUrl.toString();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the host's "dialog showing" flag, as StatusDialogFragment does.
		if (getActivity() instanceof TextModeActivity) {
			((TextModeActivity) getActivity()).setShowingDialog(false);
		}
	}
}
