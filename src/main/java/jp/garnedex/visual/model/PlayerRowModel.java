/*
 * Lays out one row of up to six horizontal slots. addPlayer places a player in the next slot and
 * addSpan skips a slot; both advance lastPos, so players stay in ascending slot order. A row that
 * holds commentary or is marked dummy counts as full. update forwards the frame time to the
 * commentary and to every player.
 */
package jp.garnedex.visual.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.visual.anim.AnimPatternManager;

public class PlayerRowModel {
	public static final int MAX_PLAYER_SIZE_IN_ROW = 6;

	public int rowIndex;
	public boolean dummy = false;
	public CommentaryModel commentary;
	public List<PlayerModel> players = new ArrayList<PlayerModel>();
	private int lastPos = 0;

	public Date getTopTweetDate() {
		Date result = null;
		if (!players.isEmpty()) {
			// Scans backwards from the last-added player, so the result is the date of the
			// rightmost player that has a tweet, or null when none has one.
			for (int i=players.size()-1; i>=0;i--) {
				PlayerModel player = players.get(i);
				if (player.tweet != null) {
					result = player.tweet.getCreatedAt();
					break;
				}
			}
		}
		return result;
	}

	public void setPlayerAtCenter(PlayerModel player) {
		replacePlayerAt(player, 2);
	}
	
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setDummy() {
		this.dummy  = true;
	}

	public void setCommentaryData(GetTweetsRespData.CommentaryData commentaryData) {
		commentary = new CommentaryModel(commentaryData);
	}
	
	public boolean isCommentary() {
		return commentary != null;
	}

	public void addPlayer(PlayerModel playerModel) {
		playerModel.setPos(lastPos);
		players.add(playerModel);
		lastPos += 1;
	}
	
	public void addSpan() {
		lastPos += 1;
	}
	
	public void update(int dtMillis, AnimPatternManager animPatternManager) {
		if (commentary != null) {
			commentary.update(dtMillis);
		}
		
		for (PlayerModel playerModel: players) {
			playerModel.update(dtMillis, animPatternManager);
		}
	}

	public boolean isPlayerFull() {
		// lastPos counts players and spans alike, so four players and two spans make six, which
		// fills the row.
		return dummy || isCommentary() || lastPos >= MAX_PLAYER_SIZE_IN_ROW;
	}

	/**
	 * Replaces the player already at posX; otherwise it inserts after the last player left of
	 * posX, keeping slot order. For example, players in slots 0, 1 and 3 with posX 2 put the new
	 * player at list index 2. If no player is left of posX, the list stays unchanged.
	 */
	public void replacePlayerAt(PlayerModel playerModel, int posX) {
		for (int i=0; i<players.size(); i++) {
			PlayerModel p = players.get(i);
			if (p.getPosX() == posX) {
				players.set(i, playerModel);
				playerModel.setPos(posX);
				return;
			}
		}

		for (int i=players.size()-1; i>=0; i--) {
			PlayerModel p = players.get(i);
			if (p.getPosX() < posX) {
				players.add(i+1, playerModel);
				playerModel.setPos(posX);
				return;
			}
		}
	}

	public void clearAllTweets() {
		for (PlayerModel playerModel: players) {
			playerModel.stopTweetShowing();
		}
	}
}
