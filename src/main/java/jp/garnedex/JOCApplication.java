package jp.garnedex;

import greendroid.app.GDApplication;

import jp.garnedex.model.User;

/**
 * The application named in the manifest. It holds the signed-in user for the activities.
 */
public class JOCApplication extends GDApplication {

	/** The signed-in user, or null while signed out. */
	public User user;
}
