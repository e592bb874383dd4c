/*
 * The host's part (stubs/): Activity.showDialog as Android runs it. Robolectric's own
 * ShadowActivity builds a managed dialog with onCreateDialog(int) only, while Android calls
 * onCreateDialog(int, Bundle) (whose default calls onCreateDialog(int)); screens that override the
 * two-argument form (the note's) get no dialog under it. This shadow lets Android's own code run.
 * Tests of such screens add it with @Config(shadows = ManagedDialogs.class).
 */
package jp.garnedex.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, activity).showDialog(id, args);
	}

	/** Android's own Activity code, past the shadows. */
	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
