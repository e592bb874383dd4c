/*
 * Loads one Match or TVProgram row by primary key from the local schedule database through the
 * greenDAO classes, opening a fresh helper for each lookup and closing it before returning.
 */
package jp.garnedex.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.dao.Match;
import jp.garnedex.dao.MatchDao;
import jp.garnedex.dao.TVProgram;
import jp.garnedex.dao.TVProgramDao;

public class DaoUtils {
	public static Match findMatchById(Context context, long id) {
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
				context, "garnedex_schedule.db", null);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);
			DaoSession daoSession = daoMaster.newSession();
			MatchDao matchDao = daoSession.getMatchDao();
			// The entity is read before the finally block closes the helper; load gives null when
			// no row has this id.
			return matchDao.load(id);
		} finally {
			helper.close();
		}
	}

	public static TVProgram findTVProgramById(Context context, long id) {
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
				context, "garnedex_schedule.db", null);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);
			DaoSession daoSession = daoMaster.newSession();
			TVProgramDao tvProgramDao = daoSession.getTVProgramDao();
			return tvProgramDao.load(id);			
		} finally {
			helper.close();
		}
	}
}
