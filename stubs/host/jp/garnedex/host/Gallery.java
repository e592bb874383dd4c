/*
 * The host's part (stubs/): the device's gallery. Android's media provider (authority "media")
 * tells an app the file path (MediaStore.Images.Media.DATA) of a picture's content URI, and the
 * gallery app answers an ACTION_PICK with such a URI. Here the pictures are files the caller adds;
 * a test installs it with Robolectric.setupContentProvider(Gallery.class, "media").
 */
package jp.garnedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Gallery extends ContentProvider {

	private final List<String> paths = new ArrayList<String>();

	/** Puts the picture file in the gallery and returns its content URI. */
	public Uri add(File picture) {
		paths.add(picture.getPath());
		return Uri.parse("content://media/external/images/media/" + paths.size());
	}

	/** The user picks the picture in the gallery the activity opened with ACTION_PICK. */
	public static void pick(Activity from, Uri picture) {
		Intent pick = shadowOf(from).getNextStartedActivity();
		if (!Intent.ACTION_PICK.equals(pick.getAction())) {
			throw new IllegalStateException("no gallery asked for: " + pick);
		}
		shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		int id = Integer.parseInt(uri.getLastPathSegment());
		if (id >= 1 && id <= paths.size()) {
			c.addRow(new Object[] { paths.get(id - 1) });
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
