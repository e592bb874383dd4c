/*
 * Shows a thumbnail grid for one Facebook album and opens the confirm screen for a tapped photo.
 * One ThumbnailImageKeeper is made for every photo the album claims, so the grid has its full size
 * from the start. Photo data then arrives page by page from the albumPhotos API; each page fills
 * the next keepers and, while has_next is set, asks for the following page. Each keeper fetches
 * its own thumbnail, crops it to the cell size and owns its ImageView. On destroy the keepers
 * cancel any pending image request.
 */
package jp.garnedex.note.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import greendroid.image.ImageRequest;

import java.util.ArrayList;

import jp.garnedex.R;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.data.FBAlbumListData;
import jp.garnedex.api.data.FBPhotoListData;
import jp.garnedex.config.ConfigPreferences;

public class BookFBPhotoActivity extends NoteBaseActivity {
	
	private static final int REQUEST_FB_PHOTO_CODE = 1;

	/**
	 * The 1-based page number last sent, which is also the next zero-based page to request.
	 */
	private int shownPageSize = -1;
	
	private GridView gridView;
	
	private ArrayList<ThumbnailImageKeeper> keepers = new ArrayList<ThumbnailImageKeeper>();
	
	private FBAlbumListData.AlbumData albumData;

	/**
	 * Count of photos received so far; the next page fills keepers starting at this index.
	 */
	private int loadedDataSize = 0;

	private String sid;
	
	private int thumbnailSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		
		this.setActionBarContentView(R.layout.book_fbphoto);
		
		Intent intent = this.getIntent();
		this.sid = intent.getStringExtra("sid");
		this.albumData = (FBAlbumListData.AlbumData) intent.getSerializableExtra("album");
		this.setTitle(albumData.name);
		
		// Placeholder keepers let the grid show a cell for each photo before any page has arrived.
		for (int i = 0; i < albumData.count; i++) {
			ThumbnailImageKeeper keeper = new ThumbnailImageKeeper();
			keepers.add(keeper);
		}
		
		thumbnailSize = getResources().getDimensionPixelOffset(R.dimen.facebook_thumbnail_photo_length);
		
		gridView = (GridView) findViewById(R.id.grid_book_fbphoto);
		gridView.setColumnWidth(thumbnailSize);
		gridView.setAdapter(new PhotoDataAdapter(this, R.layout.book_fbphoto_listitem, keepers));
		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridView gridView = (GridView) parent;
				ThumbnailImageKeeper holder = (ThumbnailImageKeeper) gridView.getItemAtPosition(position);
				FBPhotoListData.PhotoData photData = holder.getPhotoData();
				// Cells whose page has not arrived yet have no data, so tapping them does nothing.
				if (photData != null) {
					moveToFBConfirm(photData);
				}
			}
		});
		
		this.requestPhotoPage(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		final int size = keepers.size();
		for (int i = 0; i < size; i++) {
			keepers.get(i).onDestroy();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Confirmation from the confirm screen is passed up to the album list, and this screen
		// closes.
		if (requestCode == REQUEST_FB_PHOTO_CODE && resultCode == RESULT_OK) {
			setResult(resultCode);
			this.finish();
		}
	}
	
	private void moveToFBConfirm(final FBPhotoListData.PhotoData photData) {
		final Intent intent = new Intent(BookFBPhotoActivity.this, BookFBConfirmActivity.class);
		intent.putExtra("photo_data", photData);
		startActivityForResult(intent, REQUEST_FB_PHOTO_CODE);
	}
	
	
	private void requestPhotoPage(int page) {
		// Pages are zero-based here but 1-based in the request: requestPhotoPage(0) sends page 1,
		// and a has_next reply then calls requestPhotoPage(1), which sends page 2.
		shownPageSize = page + 1;
		
		ConfigPreferences pref = new ConfigPreferences(getApplicationContext());
		String url = pref.getAPIUrl("api.albumPhotos");
		APIAsyncTask<FBPhotoListData> task = new APIAsyncTask<FBPhotoListData>(url,
				"POST", FBPhotoListData.class) {
			@Override
			protected void onPostExecute(FBPhotoListData result) {
				photoListDataLoaded(result);
			}
		};
		APIRequestParams params = new APIRequestParams();
		params.putParam("t", "android");
		params.putParam("sid", sid);
		params.putParam("album_id", albumData.album_id);
		params.putParam("page", String.valueOf(page + 1));
		task.execute(params);
	}
	
	private void photoListDataLoaded(FBPhotoListData data) {
		if (data != null && data.isSucceeded()) {
			for (int i = 0; i < data.photos.length; i++) {
				int listIndex = i + loadedDataSize;
				// Photos beyond the album's stated count have no keeper and are dropped.
				if (listIndex < keepers.size()) {
					keepers.get(listIndex).setPhotoData(data.photos[i]);
				}
			}
			loadedDataSize += data.photos.length;
			
			if (data.has_next) {
				this.requestPhotoPage(this.shownPageSize);
			}
			return;
		}
		
		// A null result is shown as a network error, and a server failure shows the server's
		// message if it sent one; either way, closing the dialog closes the screen.
		String errrorMessage = this.getString(R.string.network_error);
		if (data != null && data.error_message != null) {
			errrorMessage = data.error_message;
		}
		this.showErrorDialog(errrorMessage, new Runnable() {
			@Override
			public void run() {
				BookFBPhotoActivity.this.finish();	
			}
		});
	}
	
	public class PhotoDataAdapter extends ArrayAdapter<ThumbnailImageKeeper> {

		private int resourceId;

		public PhotoDataAdapter(Context context, int textViewResourceId, ArrayList<ThumbnailImageKeeper> data) {
			super(context, textViewResourceId, data);
			this.resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored: each keeper keeps its own ImageView, inflated on first
			// display, so a cell never shows another photo's thumbnail.
			ThumbnailImageKeeper  keeper = getItem(position);
			ImageView view = keeper.getView();
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = (ImageView) inflater.inflate(resourceId, null);
				view.setScaleType(ImageView.ScaleType.CENTER);
				keeper.regiterView(view);
			}
			return view;
		}
		
	}
	
	private class ThumbnailImageKeeper implements ImageRequest.ImageRequestCallback {
		private Bitmap bitmap;
		private ImageRequest request;
		private FBPhotoListData.PhotoData photoData;
		private ImageView view;
		private int requestCount = 0;
		
		
		/**
		 * A view registered after the thumbnail arrived shows it at once; otherwise
		 * onImageRequestEnded fills it in later.
		 */
		void regiterView(ImageView view) {
			this.view = view;
			if (this.bitmap != null) {
				view.setImageBitmap(this.bitmap);
			}	
		}
		
		ImageView getView() {
			return this.view;
		}
		
		FBPhotoListData.PhotoData getPhotoData() {
			return this.photoData;
		}
		
		void setPhotoData(FBPhotoListData.PhotoData data) {
			this.photoData = data;
			sendRequest();
		}
		
		/**
		 * Each call counts as one attempt in requestCount, which limits the retries on failure.
		 */
		void sendRequest() {
			this.request = new ImageRequest(this.photoData.thumbnail_url, this);
			this.request.load(BookFBPhotoActivity.this);
			requestCount++;
		}

		@Override
		public void onImageRequestEnded(ImageRequest request, Bitmap bitmap) {
			this.request = null;
			// 表示サイズに合わせるためにサムネイルのサイズを調整しておく
			this.bitmap = ThumbnailUtils.extractThumbnail(
					bitmap, thumbnailSize, thumbnailSize);
			if (this.view != null) {
				this.view.setImageBitmap(this.bitmap);
			}
		}

		@Override
		public void onImageRequestStarted(ImageRequest request) {
		}

		@Override
		public void onImageRequestFailed(ImageRequest request, Throwable error) {
			this.request = null;
			// Retries until three attempts have been made: the first send sets the count to 1,
			// failures at counts 1 and 2 send again, and a third failure stops.
			if (requestCount < 3) {
				this.sendRequest();
			}
		}

		@Override
		public void onImageRequestCancelled(ImageRequest request) {
		}
		
		/**
		 * Cancels an image request still in flight so its callback does not reach a destroyed
		 * activity.
		 */
		void onDestroy() {
			if (this.request != null) {
				this.request.cancel();
				this.request = null;
			}
		}
	}

}
