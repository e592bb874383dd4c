/*
 * Fetches the scoreboard URL for one event and hands it to a ScoreBoardListener, then keeps it
 * current on a Timer whose tasks are posted to a Handler. After a successful response it either
 * queries the API again after the server's refresh time or, when not periodic, re-sends the same
 * URL to the listener at that rate without further API calls. Failures retry after 15 s, and
 * events without a scoreboard are rechecked every 60 s.
 */
package jp.garnedex.visual.net;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetScoreReqData;
import jp.garnedex.api2.data.response.GetScoreRespData;
import jp.garnedex.config.ConfigPreferences;

/**
 * スコアボードを取得し利用者に通知するクラス
 *
 */
public class ScoreBoardManager {
	private static final int REQUEST_RETRY_INTERVAL_MILLIS = 15*1000;
	private static final int NO_SCORE_RECHECK_INTERVAL_MILLIS = 60*1000;

	private int eventId;
	private ScoreBoardListener listener;
	private Timer timer;
	private Handler handler;
	/**
	 * True re-queries the API on every refresh, while false keeps re-sending the first URL; once
	 * start sees event 0, it stays true for later starts.
	 */
	private boolean requestAPIPeriodical = false ;
	private Context context;

	public ScoreBoardManager(Context con, boolean peri) {
		this.context = con ;
		eventId = -1;
		timer = null;
		handler = new Handler();
		requestAPIPeriodical = peri ;
	}

	public ScoreBoardManager(Context con) {
		this(con, false);
	}

	public void setScoreBoardListener(ScoreBoardListener l) {
		listener = l;
	}

	/**
	 * スコアボードへの非同期接続を開始する
	 */
	public void start(int eventId) {
		this.eventId = eventId;
		stop();
		if (eventId == 0) {
			requestAPIPeriodical = true;
		}
		timer = new Timer();
		requestScore(true);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void requestScore(final boolean first) { 
		final String url = new ConfigPreferences(context).getAPI2Url("getScore");
		// Captures the timer in use when the request is sent; a response arriving after stop or a
		// later start finds a different timer and is ignored, so an old loop cannot restart.
		final Timer requestTimer = timer;
		final API2AsyncTask<GetScoreReqData, GetScoreRespData> task = 
				new API2AsyncTask<GetScoreReqData, GetScoreRespData>(url, GetScoreRespData.class) {
					@Override
					protected void onPostExecute(GetScoreRespData responseData) {
						if (requestTimer != timer) {
							return;
						}
						responseDataLoaded(responseData);
					}
				};

		final GetScoreReqData requestData = new GetScoreReqData(eventId);
		task.execute(requestData);
	}

	private void requestScoreLater(final int millis) {
		if (timer != null) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() { @Override public void run() {
						requestScore(false);
					}});
				}
			}, millis);
		}
	}

	/**
	 * Reschedules itself after each notification, so one URL is re-sent every millis until stop
	 * cancels the timer; e.g. refresh 30 means every 30000 ms.
	 */
	private void callUrlLater(final String url, final int millis) {
		if (timer != null) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() { @Override public void run() {
						callUrl(url, millis);
					}});
				}
			}, millis);		
		}
	}

	private void callUrl(final String url, final int millis) {
		listener.onScoreURLReceived(eventId, url);
		callUrlLater(url, millis);
	}

	private void responseDataLoaded(GetScoreRespData responseData) {
		// サーバーコネクションに失敗
		if (responseData == null ||  
				(responseData.isSucceeded() == false && responseData.hasNoHtml() == false)) {
			requestScoreLater(REQUEST_RETRY_INTERVAL_MILLIS);
			return;
		}
		// Without a listener nothing is scheduled, so polling ends here until start is called
		// again.
		if (listener == null) {
			return;
		}

		// 対象外は定期的に確認している(間隔長め)
		if (responseData.hasNoHtml()) {
			listener.onNoScoreReceived();
			requestScoreLater(NO_SCORE_RECHECK_INTERVAL_MILLIS);	
		}else if (responseData.isSucceeded()) {
			if (requestAPIPeriodical) {
				listener.onScoreURLReceived(responseData.eventid, responseData.url);
				requestScoreLater(responseData.refresh*1000);
			}else {
				listener.onScoreURLReceived(responseData.eventid, responseData.url);
				callUrlLater(responseData.url, responseData.refresh*1000);
			}
		}
	}

	/**
	 * スコアボードの内容の変化を通知する
	 */
	public static interface ScoreBoardListener {
		
		/**
		 * スコアボードの対象外を通知する
		 */
		public void onNoScoreReceived();
		
		/**
		 * スコアボード情報の取得を通知する
		 * @param url スコアボードのURL
		 */
		public void onScoreURLReceived(int eventId, String url);
	}
}
