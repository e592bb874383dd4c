/*
 * Orders matches by start time ascending, breaking ties by title ascending; when either match is
 * null the pair is reported equal.
 */
package jp.garnedex.schedule;

import java.util.Comparator;
import java.util.Date;

import jp.garnedex.dao.Match;

/**
 * 試合情報を比較するクラスです。
 *
 */
public class MatchComparator implements Comparator<Match> {

	@Override
	public int compare(Match m1, Match m2) {
		int cmp;

		if (m1 != null && m2 != null) {
			Date d1 = m1.getStartAt();
			Date d2 = m2.getStartAt();

			// 比較１：開始日時の昇順
			cmp = d1.compareTo(d2);
			// 比較２：タイトルの昇順
			if (cmp == 0) {
				// Example: two matches that start at the same moment are then ordered
				// alphabetically by title.
				String title1 = m1.getTitle();
				String title2 = m2.getTitle();
				cmp = title1.compareTo(title2);
			}
		} else {
			// どちらかが null の場合は等しいとみなす
			cmp = 0;
		}

		return cmp;
	}

}
