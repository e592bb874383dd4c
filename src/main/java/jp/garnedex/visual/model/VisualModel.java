/*
 * Keeps the whole feed of player rows, each addressed by a logical rowIndex that can drop below
 * zero because rows are also prepended. topRowIndex is the logical index of the list's first
 * element, so subtracting it from a logical index gives the list position. addTweets turns a batch
 * of tweets into new rows and attaches them below or above the current ones. update and
 * findRandomPlayerInRowRange work over a logical range and skip indices that have no row. reset
 * and addTweets are synchronized; the reading methods are not.
 */
package jp.garnedex.visual.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.util.AvatarUtils;
import jp.garnedex.visual.anim.AnimPattern;
import jp.garnedex.visual.anim.AnimPatternManager;

public class VisualModel {
	private static final float SPAN_ADDING_RATE = 0.42f;
	private List<PlayerRowModel> rows = new ArrayList<PlayerRowModel>();
	private int topRowIndex = 0;//表示中の最上行のイレギュラーな行インデックス番号
	private Random random = new Random();
	private AnimPatternManager animPatternManager;

	public VisualModel(AnimPatternManager animPatternManager) {
		this.animPatternManager = animPatternManager;
	}

	public synchronized void reset() {
		rows = new ArrayList<PlayerRowModel>();
		topRowIndex = 0;
	}
	
	public int getTopRowIndex() {
		return topRowIndex;
	}

	public boolean isEmpty() {
		return rows.size() == 0;
	}
	
	public int getRowSize() {
		return rows.size();
	}

	public int getBottomRowIndex() {
		if (rows.size() == 0) {
			return topRowIndex;
		} else {
			int rowSize = rows.size();
			return rows.get(rowSize-1).rowIndex;
		}
	}
	
	public PlayerRowModel getRow(int rowIndex) {
		// For example, with topRowIndex -3, logical row 0 is list element 3.
		int realIndex = rowIndex - topRowIndex;
		if (realIndex >= 0 && realIndex < rows.size()) {
			return rows.get(realIndex);
		} else {
			return null;
		}
	}
	
	public PlayerRowModel getOrCreateRow(int rowIndex) {
		PlayerRowModel row = getRow(rowIndex);
		if (row == null) {
			row = new PlayerRowModel();
			// A created row gets the next logical index after the last stored row.
			row.setRowIndex(rows.size() + topRowIndex);
		}
		return row;
	}

	public void update(int dtMillis, int topRowIndex, int bottomRowIndex) {
		for (int i=topRowIndex; i<=bottomRowIndex; i++) {
			PlayerRowModel row = getRow(i);
			if (row != null) {
				row.update(dtMillis, animPatternManager);
			}
		}
	}

	/**
	 * Works in two passes: it counts the players in range, picks a uniform index, then walks the
	 * rows to that player. It returns null when the range holds no players.
	 */
	public PlayerModel findRandomPlayerInRowRange(int topRowIndex, int bottomRowIndex) {
		int playerSize = 0;
		for (int i=topRowIndex; i<=bottomRowIndex; i++) {
			PlayerRowModel row = getRow(i);
			if (row != null) {
				playerSize += row.players.size();
			}
		}
		if (playerSize == 0) {
			return null;
		}
		int index = random.nextInt(playerSize);
		
		playerSize = 0;
		for (int i=topRowIndex; i<=bottomRowIndex; i++) {
			PlayerRowModel row = getRow(i);
			if (row != null) {
				for (int j=0; j<row.players.size(); j++) {
					if (playerSize == index) {
						return row.players.get(j);
					}
					playerSize++;
				}
			}
		}
		return null;
	}
	

	public synchronized void addTweets(GetTweetsRespData.TweetData[] tweets, boolean isTopSide) {
		List<PlayerRowModel> newRows = new ArrayList<PlayerRowModel>();
		PlayerRowModel row = null;
		for (int i=0; i<tweets.length; i++) {
			GetTweetsRespData.TweetData tweetData = tweets[i];
			// A commentary becomes its own row followed by a dummy row; both report full, so the
			// next player starts a fresh row.
			if (tweetData.isCommentary()) {
				row = new PlayerRowModel();
				row.setCommentaryData(tweetData.commentaryData);
				newRows.add(row);

				row = new PlayerRowModel();
				row.setDummy();
				newRows.add(row);
			} else {
				AvatarData avatar = tweetData.avatar;
				if (avatar == null) {
					avatar = AvatarUtils.createRandomAvatar(30);
				}

				PlayerModel playerModel = new PlayerModel(avatar, tweetData);
				AnimPattern animPattern = animPatternManager.getDefaultAnimPattern();
				playerModel.setAnimPattern(animPattern, true);

				if (row == null || row.isPlayerFull()) {
					row = new PlayerRowModel();
					newRows.add(row);
				}

				row.addPlayer(playerModel);
				
				// About 42% of players are followed by an empty slot. When the row is already
				// full, the span opens the next row at slot 0, so that row's first player lands in
				// slot 1.
				boolean addingSpan = random.nextFloat() < SPAN_ADDING_RATE;
				
				if (addingSpan) {
					if (row.isPlayerFull()) {
						row = new PlayerRowModel();
						newRows.add(row);
						row.addSpan();
					} else {
						row.addSpan();
					}
				}
			}
		}

		if (!isTopSide) {
			int startIndex = rows.size() + topRowIndex;
			for (int i=0; i<newRows.size(); i++) {
				newRows.get(i).setRowIndex(startIndex + i);
			}
			rows.addAll(newRows);
		} else {
			// For example, topRowIndex 0 and three new rows give indices -3, -2 and -1, inserted
			// at the front in the batch's order.
			topRowIndex -= newRows.size();
			for (int i=0; i<newRows.size(); i++) {
				newRows.get(i).setRowIndex(topRowIndex + i);
			}
			rows.addAll(0, newRows);
		}
	}

	public PlayerRowModel getLastRow() {
		return rows.size() == 0? null : rows.get(rows.size()-1);
	}
}
