/*
 * Logs current memory figures in kilobytes at info level: the Java heap limit and use from
 * Runtime, and native heap allocated and free from Debug.
 */
package jp.garnedex.util;

import android.os.Debug;

/**
 * メモリの利用状況
 */
public class MemoryUtils {
	private static final String TAG = "MemoryUtils";
	
	private MemoryUtils() {}

	public static void checkMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();		
		int max = (int) (runtime.maxMemory() / 1024);		
		// Used Java heap is total minus free, the part of the reserved heap holding objects.
		int used = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
		int malloced = (int) (Debug.getNativeHeapAllocatedSize() / 1024) ;
		int nfree = (int) (Debug.getNativeHeapFreeSize() / 1024);
		
		Logger.i(TAG, "memory usage: max   =" + max + " Kbyte");		
		Logger.i(TAG, "memory usage: native=" + malloced + " Kbyte");
		Logger.i(TAG, "memory usage: nfree =" + nfree + " Kbyte");
		Logger.i(TAG, "memory usage: java  =" + used + " Kbyte");		
	}	
}
