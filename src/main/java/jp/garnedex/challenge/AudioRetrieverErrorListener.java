package jp.garnedex.challenge;

/**
 * This interface should be implemented by objects that want to handle an error which
 * occurred in AudioRetriever in a thread which is not the Main-Thread. 
 *
 */
public interface AudioRetrieverErrorListener {

	/**
	 * This method handles an error which occurred in AudioRetriever in a thread 
	 * which is not the Main-Thread.
	 * 
	 * @param throwable
	 */
	public void onHandleEexception(Throwable throwable);

}
