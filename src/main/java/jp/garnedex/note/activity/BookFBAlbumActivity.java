/*
 * Lists the Facebook albums carried in the BookDto and, when an album with photos is tapped, opens
 * its photo grid with the session id and that album. The result starts as cancelled. Only when the
 * photo screen returns RESULT_OK does this screen pass OK back and close, so confirming a photo
 * unwinds the whole album, photo and confirm chain at once.
 */
package jp.garnedex.note.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.api.data.FBAlbumListData;
import jp.garnedex.note.dto.BookDto;

public class BookFBAlbumActivity extends NoteBaseActivity {
	
	private static final int REQUEST_FB_PHOTO_CODE = 1;

	private BookDto bookDto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving by the back key reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		
		this.setActionBarContentView(R.layout.book_fbalbum);
		this.setTitle("Facebookのアルバム");
		
		this.bookDto = (BookDto) this.getIntent().getSerializableExtra("book_info");
		
		AlbumAdapter adapter = new AlbumAdapter(this, R.layout.book_fbalbum_listitem,
				bookDto.getFBAlbumListData().albums);
		ListView listView = (ListView) this.findViewById(R.id.list_book_fbalbum);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				FBAlbumListData.AlbumData data = (FBAlbumListData.AlbumData) listView.getItemAtPosition(position);
				moveToFBPhoto(data);
			}
			
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FB_PHOTO_CODE && resultCode == RESULT_OK) {
			// Passes the confirmation up and closes, so the caller sees OK only after a photo was
			// accepted.
			setResult(resultCode);
			this.finish();
		}
	}
	
	private void moveToFBPhoto(final FBAlbumListData.AlbumData albumData) {
		final Intent intent = new Intent(BookFBAlbumActivity.this, BookFBPhotoActivity.class);
		intent.putExtra("sid", bookDto.sid);
		intent.putExtra("album", albumData);
		startActivityForResult(intent, REQUEST_FB_PHOTO_CODE);
	}

	
	/**
	 * Rows show each album's name and photo count, and albums with no photos cannot be chosen.
	 */
	public class AlbumAdapter extends ArrayAdapter<FBAlbumListData.AlbumData> {
		private FBAlbumListData.AlbumData[] items;
		private LayoutInflater inflater;

		public AlbumAdapter(Context context, int textViewResourceId, FBAlbumListData.AlbumData[] data) {
			super(context, textViewResourceId, data);
			this.items = data;
			this.inflater = (LayoutInflater) context.getSystemService(
			                                    Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position){
			// Albums with a count of zero are disabled, so their rows never reach onItemClick.
			FBAlbumListData.AlbumData item = items[position];
		    return item.count > 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A row is inflated only when there is no recycled view to reuse.
				view = inflater.inflate(R.layout.book_fbalbum_listitem, null);
			}

			FBAlbumListData.AlbumData item = items[position];
			if (item != null) {

				TextView name = (TextView) view.findViewById(R.id.txt_book_fbalbum_list_name);

				// For example, an album named Trip with 12 photos shows as Trip (12).
				String text = item.name + " (" + item.count + ")";
				name.setText(text);
				
				if (item.count < 1) {
					view.setClickable(false);
				}
			}
			return view;
		}
	}
}
