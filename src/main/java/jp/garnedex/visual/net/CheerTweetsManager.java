/*
 * Polls the tweets API for one event and passes the results to a TweetsListener. start sends a
 * request for the newest tweets. Each successful response updates the newest and oldest known
 * tweet ids and schedules the next newest-tweets request after the interval the server returned.
 * requestPastTweets asks for tweets older than the oldest id. A RequestQueue holds at most one
 * newest and one past request, only its head is in flight, and each response is handled as the
 * answer to that head. Failed responses resend the head after a fixed delay, and Timer callbacks
 * are posted to a Handler so they run on the thread that built the manager.
 */
package jp.garnedex.visual.net;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetTweetsReqData;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.api2.data.response.GetTweetsRespData.ActionData;
import jp.garnedex.api2.data.response.GetTweetsRespData.ActionResultData;
import jp.garnedex.api2.data.response.GetTweetsRespData.TweetData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.Logger;

/**
 * 声援画面のTweetを逐次取得し {@link TweetsListener} を介して利用先に通知するクラス
 *
 */
public class CheerTweetsManager {

	/**
	 * Delay before resending a failed newest-tweets request; past requests retry sooner, after 5
	 * s.
	 */
	private static final int REQUEST_RETRY_INTERVAL_MILLIS = 15*1000;
	private static final int REQUEST_RETRY_INTERVAL_MILLIS_FOR_PAST = 5*1000;

	private int eventId;
	/**
	 * Oldest non-commentary tweet id seen so far, or -1 until a response sets it; past requests
	 * ask for tweets before it.
	 */
	private long beforeTweetId;
	/**
	 * Newest non-commentary tweet id seen so far; while it is -1, the next newest request asks for
	 * the latest tweets.
	 */
	private long sinceTweetId;
	private TweetsListener listener;
	private Timer timer;
	private Handler handler;
	private Context context;
	private RequestQueue requestQueue;

	private boolean useMiniStatus ;

	public CheerTweetsManager(Context con, boolean useMiniSatus) {
		eventId = -1;
		beforeTweetId = -1;
		sinceTweetId = -1;
		timer = null;
		// Handler() binds to the calling thread's Looper, so the manager must be built on a thread
		// that has one; polled requests run there.
		handler = new Handler();
		requestQueue = new RequestQueue();
		context = con;
		this.useMiniStatus = useMiniSatus;
	}

	public CheerTweetsManager(Context con) {
		this(con, false);
	}

	public void setTweetsListener(TweetsListener l) {
		listener = l;
	}

	/**
	 * Forgets both ids but leaves the queue alone; until a response sets them again, newest
	 * requests fetch the latest tweets and past requests are dropped unsent.
	 */
	public void reset() {
		beforeTweetId = -1;
		sinceTweetId = -1;
	}

	/**
	 * stop cancels any earlier timer so the old polling ends, and the newest request is sent at
	 * once whatever addRequest returns. The listener must be set first, because responses use it
	 * without a null check.
	 */
	public void start(int eventId) {
		this.eventId = eventId;
		stop();
		timer = new Timer();
		requestQueue.addRequest(true);
		requestTweets(true);
	}

	/**
	 * Cancelling drops scheduled polls and retries, and requestTweetsLater then schedules nothing;
	 * a request already sent still reaches the listener.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Adds a past request unless one is already queued; if a newest request is in flight, the past
	 * one waits and is sent when that response arrives.
	 */
	public void requestPastTweets() {
		Request req = requestQueue.addRequest(false);
		if (req != null) {
			// キューの先頭に追加されたときだけリクエストを出す
			requestTweets(false);
		}
	}

	/**
	 * future=true asks for tweets newer than sinceTweetId, or the latest when none is known; false
	 * asks for tweets older than beforeTweetId; while no id is known it sends nothing, drops that
	 * request from the queue and sends the next queued one.
	 */
	private void requestTweets(final boolean future) {
		final String url = new ConfigPreferences(context).getAPI2Url("api2.getTweetsForVisualMode");
		final API2AsyncTask<GetTweetsReqData, GetTweetsRespData> task = 
				new API2AsyncTask<GetTweetsReqData, GetTweetsRespData>(url, GetTweetsRespData.class) {
					@Override
					protected void onPostExecute(GetTweetsRespData responseData) {
						responseDataLoaded(responseData);
					}
				};

		Long sinceId = null;
		Long beforeId = null;
		if (future) {
			if (sinceTweetId != -1) {
				sinceId = sinceTweetId;
			}
		}else {
			if (beforeTweetId < 0) {
				Request nextReq = requestQueue.requestReceived();
				if (nextReq != null) {
					requestTweets(nextReq.isForFuture());
				}
				return;
			}
			beforeId = beforeTweetId;
		}
		
		if(!future){
			// Fired only when a past request actually goes out; onPastTweetRequestEnded follows
			// once a successful response answers it.
			listener.onPastTweetRequestStarted();
		}
		
		// At most one of sinceId and beforeId is non-null; when both are null, the request asks
		// for the newest tweets.
		GetTweetsReqData requestData = new GetTweetsReqData(eventId, sinceId, beforeId, null);
		task.execute(requestData);
	}

	/**
	 * retrying=true resends the request already at the head of the queue; false queues a new one
	 * first and sends it only when it heads the queue. The timer thread hands the work to the handler, so requests and queue changes run on
	 * the thread that created this manager. With the timer stopped nothing is scheduled, which
	 * ends the polling loop.
	 */
	private void requestTweetsLater(final boolean future, final int millis, final boolean retrying) {
		if (timer != null) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() { @Override public void run() {
						if (!retrying) {
							if (requestQueue.addRequest(future) == null) {
								return;
							}
						}
						requestTweets(future);
					}});				
				}
			}, millis);
		}
	}

	private void responseDataLoaded(GetTweetsRespData responseData) {
		// A null or failed response leaves the queue untouched and resends its head, after 15 s
		// for newest or 5 s for past, without adding a new entry.
		if (responseData == null || responseData.isSucceeded() == false) {
			Request req = requestQueue.getLastRequest();
			if (req != null) {
				if (req.isForFuture()) {
					requestTweetsLater(req.isForFuture(), REQUEST_RETRY_INTERVAL_MILLIS, true);
				}else {
					requestTweetsLater(req.isForFuture(), REQUEST_RETRY_INTERVAL_MILLIS_FOR_PAST, true);
				}
			}
			return;
		}

		boolean pastFlag = false;
		// Past tweets count only when an oldest id existed before this response; the first batch
		// sets beforeTweetId but never sets pastFlag.
		boolean pastChecing = (beforeTweetId >= 0);

		TweetData[] tweets = responseData.tweets;

		// 次のリクエスト間隔を一時的に保持しておく
		int intervalMillis = responseData.interval * 1000;
		// Example: sinceTweetId 120 and beforeTweetId 100, with tweets 95 and 130, give
		// sinceTweetId 130, beforeTweetId 95 and pastFlag true. Commentary tweets and id -1 leave
		// both ids unchanged.
		for (TweetData tweet : tweets != null ? tweets : new TweetData[0]) {
			tweet.setup(useMiniStatus);

			if (tweet.isCommentary() == false) { // 絵名言はストックしない
				if (tweet.getId() != -1) {
					long id = tweet.getId();
					if (sinceTweetId < 0 || id > sinceTweetId) {
						sinceTweetId = id;
					}
					if (beforeTweetId < 0 || id < beforeTweetId) {
						if (pastChecing) {
							pastFlag = true;
						}
						beforeTweetId = id;
					}
				}
			}
		}

		Logger.i("responseDataLoaded: past=" + pastFlag + " length=" + (tweets != null ? tweets.length : 0) + " interval=" + responseData.interval) ;

		//アクションがあればアクション表示
		ActionData action = responseData.action;
		// Listener callbacks run before the queue advances, so for each response the action, the
		// action result and the tweets arrive in that order.
		if(action != null) listener.onActionReceived(action);
		// アクションの実施結果あれば実施結果表示
		ActionResultData actionResult = responseData.actionResult;
		if(actionResult != null) listener.onActionResultReceived(actionResult);
		// ツイートがあればツイート表示
		if(tweets != null) listener.onTweetsLoaded(tweets, pastFlag);

		// The head is the request this response answers; if the queue is empty here, nothing more
		// is scheduled and polling stops.
		Request lastReq = requestQueue.getLastRequest();
		if (lastReq == null) {
			Logger.i("bad request queue pattern") ;
			return;
		}
		
		if (!lastReq.isForFuture()) {
			listener.onPastTweetRequestEnded();
		}

		// Removes the answered request and sends at once any request queued meanwhile. The next
		// newest request is then scheduled after the server's interval (e.g. interval 10 gives
		// 10000 ms) and joins the queue only if no newest request is pending.
		Request nextReq = requestQueue.requestReceived();
		if (nextReq != null) {
			boolean future = nextReq.isForFuture();
			requestTweets(future);
		}
		requestTweetsLater(true, intervalMillis, false);
	}


	private static class Request {
		public boolean future;
		Request(boolean fut) { future = fut; }
		boolean isForFuture() { return future; }
	}

	/*
	 * API2へのリクエストを追跡するキュー
	 * ひとつが返ってから次を呼び出す
	 */
	private static class RequestQueue {
		/**
		 * The head is the request in flight; since each kind can appear once, the list never holds
		 * more than two entries.
		 */
		private List<Request> queue;
		RequestQueue() {
			queue = new ArrayList<Request>();
		}
		// 同じ種類の要求がなければ追加する
		// 追加した要求がキューの先頭になった場合だけその要求を返し、それ以外はnullを返す
		Request addRequest(boolean future) {
			Request request = null;
			for (Request req : queue) {
				if (req.future == future) {
					return request;
				}
			}
			Request req = new Request(future);
			queue.add(req);
			if (queue.size() == 1) {
				request = req;
			}

			return request;
		}

		// 直前にバックエンドに行っているリクエストを取得する
		Request getLastRequest() {
			return (!queue.isEmpty() ? queue.get(0) : null);
		}

		// 要求が終わったので、次の動作を取得する
		Request requestReceived() {
			// 今終わったリクエストを取り除く
			if (!queue.isEmpty()) {
				queue.remove(0);
			}

			return (!queue.isEmpty() ? queue.get(0) : null);
		}
	}

	/**
	 * onTweetsLoaded gets the whole array, commentary tweets included, each already passed through
	 * setup; isPastLoaded is true when the batch extended the oldest known id.
	 */
	public static interface TweetsListener {
		// 過去ツイートの取得を開始したことを通知する
		public void onPastTweetRequestStarted();
		// 過去ツイートの取得を終了したことを通知する
		public void onPastTweetRequestEnded();
		// ツイートが取得されたことを通知する
		public void onTweetsLoaded(TweetData[] tweets, boolean isPastLoaded);
		// アクションが発生したことを通知する
		public void onActionReceived(ActionData action);
		// アクションの結果を通知する
		public void onActionResultReceived(ActionResultData actionResult);
	}
}
