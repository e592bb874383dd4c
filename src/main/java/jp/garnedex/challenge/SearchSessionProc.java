package jp.garnedex.challenge;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.garnedex.util.Logger;
import jp.lorletra.rms.android.client.AudioRetriever;
import jp.lorletra.rms.android.client.app.SearchApplicationLogic;
import jp.lorletra.rms.android.client.sample.audioretriever.MicAudioRetriever;

/**
 * Defines the search session.
 *
 */
public class SearchSessionProc implements Runnable{
	
	private final String TAG = getClass().getSimpleName();	
	
	/**
	 * Define the main Behavior.
	 */
	private SearchApplicationLogic application;

	/**
	 * Defines the reference to main-activity.
	 */
	private Context context;
	
	/**
	 * Defines the object obtained from the mic.
	 */
	private AudioRetriever audioRetriever;

	/**
	 * 停止要求フラグ.
	 */
	private boolean requestStop = false;
	
	/**
	 * Constructor receiving the search logic and the listener for errors
	 * which occur in the AudioRetriever.
	 * 
	 * @param context
	 * @param application
	 * @param error
	 */
	public SearchSessionProc(Context context, SearchApplicationLogic application, AudioRetrieverErrorListener error) {
	    this.context = context;
	    this.application = application;

	    // Set the AudioRetriever.
    	audioRetriever = new MicAudioRetriever(error);
    	if(audioRetriever instanceof MicAudioRetriever){
    		// Enable the volume warning only on instances of MicAudioRetriever.
    		((MicAudioRetriever)audioRetriever).setVolumeCalc(true);
    	}
	}

	/**
	 * Starts the threads (session) of search
	 * 
	 */
	@Override
	public void run() {

        boolean isFileExists = true;
        InputStream configInputStream;

        File targetXmlFile = ChallengeUtils.getConfigFile(context);

        // The downloaded config is used when present, otherwise the bundled asset; the data
        // directory passed to run below follows the same choice.
        isFileExists = targetXmlFile.exists();
        try{           
            try {
                if (isFileExists) {
                    Logger.i(TAG, "ダウンロードしたデータを使用します");
                    configInputStream = new FileInputStream(targetXmlFile);
                } else {
                    Logger.i(TAG, "Assetsのデータを使用します");
                    // Assetsからconfig取得
                    configInputStream = context.getResources().getAssets().open("challenge/targets.xml");
                }
            } catch (IOException e) {
                // Failure to open the config is rethrown unchecked; the finally block still closes
                // the retriever.
                throw new RuntimeException(e);
            }

            application.setAudioRetriever(audioRetriever);
            application.setAssetManager(context.getApplicationContext().getAssets());
            if (isFileExists) {
                // ダウンロードしたデータを使用する
                application.run(configInputStream,
                        ChallengeUtils.getDatabaseDir(context).getAbsolutePath());
            } else {
                application.run(configInputStream, "challenge");
            }

            // Finish is reported only when the session ended without requestStopSession.
            if (!requestStop) {
                application.errorOccurred(null, 0, "", "Finish");
            }
        } finally {
        	try {
        		
        		// Runs even when run() throws, so the retriever is always closed; errors from
        		// closing are only printed.
        		audioRetriever.closeRetrieval();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * セッションの停止を要求する.
	 */
	public void requestStopSession() {
	    Logger.d(TAG, "chkthread into requestStopSession");
	    // Set before stop() so that run() skips the Finish report once the session returns.
	    requestStop = true;
	    application.stop();
	}
	
}
