/*
 * Loads the private preferences file "config" once, at construction, into a public location string
 * and an in-memory list of event IDs. A fixed default list is used when no IDs are stored. Callers
 * change the list with the add and remove helpers and then call save to write both values back.
 * setEventIds instead writes the list at once. IDs are stored as one comma-joined string that ends
 * with a comma.
 */
package jp.garnedex.setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.garnedex.Constants;

/**
 * @class LocalSetting
 * 
 *        アプリ設定クラス
 * 
 */
public class LocalSetting {

	private static final String LOCATION = "location";
	private static final String EVENT = "event";

	private static final String DEFAULT_EVENT_IDS = "0,6,23,3,13,1";

	private SharedPreferences prefs;

	public String location;
	private List<Integer> eventIds;

	public LocalSetting(final Context context) {
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		location = prefs.getString(LOCATION, null);

		eventIds = new ArrayList<Integer>();
		// split drops trailing empty strings, so the trailing comma written by save parses
		// cleanly: "3,5," gives [3, 5].
		String[] strs = prefs.getString(EVENT, DEFAULT_EVENT_IDS).split(",");
		for (String str : strs) {
			eventIds.add(Integer.parseInt(str));
		}
	}

	/** 配信種目IDリストを取得する */
	public List<Integer> getEventIds() {
		return eventIds;
	}

	/** 配信種目IDリストを設定する */
	public void setEventIds(List<Integer> eventIds) {
		// Keeps a copy, so later changes to the caller's list do not reach this setting. Unlike
		// save, only the event list is written here.
		this.eventIds = new ArrayList<Integer>(eventIds);
		SharedPreferences.Editor editor = prefs.edit();

		StringBuilder sb = new StringBuilder();
		for (Integer id : eventIds) {
			sb.append(id.toString() + ",");
		}
		editor.putString(EVENT, sb.toString());
		editor.commit();
	}

	/**
	 * すべての配信種目IDリストのうち選択されていないものを取得する
	 * 
	 * @return
	 */
	public List<Integer> getUnselectedEventIds() {
		List<Integer> selectedEventIds = getEventIds();
		List<Integer> unselectedEventIds = new ArrayList<>();
		// Walks every ID from 0 to MAX_EVENT_SIZE - 1, so the result comes out in ascending order.
		for (int i = 0; i < Constants.MAX_EVENT_SIZE; i++) {
			if (!selectedEventIds.contains(i)) {
				unselectedEventIds.add(i);
			}
		}
		return unselectedEventIds;
	}

	public void addEventId(int eventId) {
		// Duplicates are ignored. The change stays in memory until save is called.
		if (!eventIds.contains(eventId)) {
			eventIds.add(eventId);
		}
	}

	/**
	 * 配信種目IDを削除可能か？
	 * 
	 * @param eventId
	 * @return true:削除可能、false:削除不可
	 */
	public boolean canRemoveFromSelectedEventIds(int eventId) {
		// Returns true only when the ID is selected and at least one other ID would remain, so
		// removals checked here never empty the list.
		if (eventIds.contains(eventId) && eventIds.size() >= 2) {
			return true;
		} else {
			return false;
		}
	}

	public void removeSelectedEvent(int eventId) {
		// Boxing makes this call remove(Object) rather than remove(int index). With a primitive,
		// remove(3) would drop the fourth element instead of ID 3.
		eventIds.remove(new Integer(eventId));
	}

	public void save() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LOCATION, location);

		StringBuilder sb = new StringBuilder();
		for (Integer id : eventIds) {
			sb.append(id.toString() + ",");
		}
		editor.putString(EVENT, sb.toString());

		// commit writes synchronously before returning.
		editor.commit();
	}
}
