package jp.lorletra.rms.android.client.app;

import android.content.res.AssetManager;

import java.io.InputStream;

import jp.lorletra.rms.android.client.AudioRetriever;
import jp.lorletra.rms.android.client.SearchResult;
import jp.lorletra.rms.android.client.SearchTimestamp;
import jp.lorletra.rms.android.client.impl.SearchApplicationLogicImpl;

/**
 * Callers subclass this and override the empty callbacks below. SearchApplicationLogicImpl
 * forwards each library event to this object.
 */
public class SearchApplicationLogic {
    public SearchApplicationLogic() {
        // The impl keeps a reference back to this object, so callbacks reach the subclass
        // overrides.
        impl = new SearchApplicationLogicImpl(this);
    }

	/**
	 * 音声ソースを設定する。
	 * @param audioRetriever 音声データを提供するAudioRetriever
	 */
	public void setAudioRetriever(AudioRetriever audioRetriever) {
		impl.setAudioRetriever(audioRetriever);
	}

	public void setAssetManager(AssetManager assetManager) {
		impl.setAssetManager(assetManager);
	}

	/**
	 * ログレベルを設定する。
	 * @param logLevel ログレベル
	 */
	public void setLogLevel(int logLevel) {
		impl.setLogLevel(logLevel);
	}

	/**
	 * configの情報をもとにクライアントを動作させる。
	 * @param configInputStream クライアントの設定を記述したINIファイル
	 * @param basePath 基準となるパス
	 */
	public void run(InputStream configInputStream, String basePath) {
		// Per stop(), this call can still be running while stop() is invoked to cancel it.
		impl.run(configInputStream, basePath);
	}

	/**
	 * 作動中のSearchApplicationLogic.run()の処理を中止する。
	 */
	public void stop() {
		impl.stop();
	}

	/**
     * 検索結果が得られた場合にライブラリ側からコールされる。
     * @param timestamp 発見された結果のメディアストリーム内でのタイムスタンプ
     * @param results 発見された検索結果配列
     */
    public void searchResultReceived(SearchTimestamp timestamp, SearchResult[] results) {
    }

    /**
     * 進捗状態が更新された場合にライブラリ側からコールされる。
     * @param timestamp 現在のメディアストリーム内でのタイムスタンプ
     */
    public void searchProgress(SearchTimestamp timestamp) {
    }

    /**
     * 検索セッションが開始された場合にライブラリ側からコールされる。
     */
    public void sessionStarted() {
    }
    
    /**
     * 検索セッションが終了した場合にライブラリ側からコールされる。
     */
    public void sessionFinished() {
    }

    /**
     * 検索処理中にエラーが発生した場合にライブラリ側からコールされる。
     * @param timestamp エラー発生タイムスタンプ
     * @param errorCode エラーコード
     * @param tag エラーを発行したコンポーネント名
     * @param message エラーメッセージ
     */
    public void errorOccurred(SearchTimestamp timestamp, int errorCode, String tag, String message) {
    }

    /**
     * Assigned once in the constructor and never replaced.
     */
    private SearchApplicationLogicImpl impl;
}
