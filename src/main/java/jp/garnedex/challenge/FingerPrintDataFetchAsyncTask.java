/*
 * Downloads a ZIP archive over HTTP into the app's cache directory and unpacks it into a given
 * directory on a background thread, returning TRUE on success and FALSE on failure. doInBackground
 * drives the work. downloadZipFile saves the response body under the last URL path segment, taken
 * by getFilenameFromURL. extractZipFile then clears the destination and writes each entry below
 * it. An exception from either step passes the destination to CommonUtil.deleteFile before FALSE
 * is returned.
 */
package jp.garnedex.challenge;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

import org.apache.http.HttpException;

/**
 * 指紋データをWEBから取得する．
 *
 */
public class FingerPrintDataFetchAsyncTask
		extends
			AsyncTask<String, Integer, Boolean> {

	/** TAG */
	private static final String TAG = FingerPrintDataFetchAsyncTask.class
			.getSimpleName();

	/** コンテキスト */
	private Context context;

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public FingerPrintDataFetchAsyncTask(Context context) {
		// The context is used only to find the cache directory where the downloaded archive is
		// written.
		this.context = context;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 引数は次のようにする.<br>
	 * 0:取得先ZIPファイルURL<br>
	 * 1:解凍先ディレクトリ
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// Exactly two parameters are needed: the archive URL and the destination path. A wrong
		// count throws instead of returning FALSE, because this check sits outside the try block.
		if (params.length != 2) {
			throw new IllegalArgumentException();
		}

		final String zipFileUrl = params[0];
		final String destDirPath = params[1];
		final File destDir = new File(destDirPath);
		try {
			// ZIPファイルをダウンロードする.
			File zipFile = downloadZipFile(zipFileUrl);
			Logger.d(TAG, "ZIPファイルをダウンロードしました。"
					+ zipFile.getAbsolutePath());
			// ZIPファイルを展開する.
			extractZipFile(zipFile, destDir);
		} catch (final Exception ex) {
			// This runs for failures in both the download and the extraction, including the
			// containment check inside extractZipFile.
			CommonUtil.deleteFile(destDir);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * 指定したZIPファイルを解凍する.
	 * 
	 * @param zipFileToExtract
	 *            解凍するZIPファイル
	 * @param destDir
	 *            解凍先ディレクトリ
	 * @throws IOException
	 *             IO例外
	 */
	private void extractZipFile(File zipFileToExtract, File destDir)
			throws IOException
	{
		Logger.d(TAG, "ZIPファイルを解凍します。[解凍先ディレクトリ: "
				+ destDir.getAbsolutePath() + "]");
		// The destination is passed to CommonUtil.deleteFile before any entry is written, and is
		// recreated if it no longer exists afterward.
		CommonUtil.deleteFile(destDir);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		final String destDirCanonicalPath = destDir.getCanonicalPath();

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipFileToExtract, ZipFile.OPEN_READ);
		} catch (IOException ex) {
			Logger.e(TAG, "ZIPファイルの解凍に失敗しました。", ex);
			throw ex;
		}
		try {
			// ZIPエントリを列挙する.
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				// ZIPエントリを取得する.
				ZipEntry entry = entries.nextElement();
				// 解凍先ディレクトリを決定する.
				File destFile = new File(destDir, entry.getName());
				String destFileCanonicalPath = destFile.getCanonicalPath();
				// An entry is accepted only if its resolved path is the destination itself or lies
				// under it. For destination /d/out, an entry named ../x resolves to /d/x and is
				// rejected. Appending the separator keeps a sibling such as /d/out2 from passing
				// the prefix test.
				if (!destFileCanonicalPath.equals(destDirCanonicalPath)
						&& !destFileCanonicalPath.startsWith(destDirCanonicalPath
								+ File.separator)) {
					throw new IOException("ZIPエントリが解凍先ディレクトリの外を指しています。"
							+ entry.getName());
				}

				// ディレクトリのときは作成して次へ.
				if (entry.isDirectory())
				{
					destFile.mkdirs();
					continue;
				}
				// 親ディレクトリが無い場合は作成する.
				File dir = destFile.getParentFile();
				// Parents are created here because an archive may list a file without a directory
				// entry before it.
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// ファイルを解凍する.
				InputStream is = zipFile.getInputStream(entry);
				FileOutputStream fos = new FileOutputStream(destFile);
				byte[] buffer = new byte[4096];
				while (true) {
					int len = is.read(buffer);
					if (-1 == len) {
						break;
					}
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();
			}
			Logger.d(TAG, "ZIPファイルを解凍しました。[解凍先ディレクトリ: "
					+ destDir.getAbsolutePath() + "]");
		} catch (IOException ie) {
			Logger.e(TAG, "ZIPファイルの解凍に失敗しました。", ie);
			throw ie;
		} finally {
			if (null != zipFile) {
				try {
					zipFile.close();
				} catch (IOException ex) {
					// nop
				}
			}
		}
	}

	/**
	 * 指定したURLからZIPファイルをダウンロードする.
	 * 
	 * @param zipFileUrl
	 *            ZIPファイルURL
	 * @return ダウンロードしたZIPファイル
	 * @throws IOException
	 *             IO例外
	 * @throws HttpException
	 *             HTTPの例外
	 */
	private File downloadZipFile(String zipFileUrl) throws IOException,
			HttpException
	{
		Logger.d(TAG, "ZIPファイルをダウンロードします。" + zipFileUrl);
		// 書き込み先ファイルを準備する.
		File cacheDir = context.getCacheDir();
		File cacheZipFile = new File(cacheDir, getFilenameFromURL(zipFileUrl));
		try {
			URLConnection urlConnection = new URL(zipFileUrl).openConnection();
			HttpURLConnection conn = (HttpURLConnection) urlConnection;
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			conn.connect();
			// Any status other than 200, after redirects are followed, becomes an HttpException
			// and makes the whole task return FALSE.
			int response = conn.getResponseCode();
			if (response != HttpURLConnection.HTTP_OK) {
				throw new HttpException();
			}
			// 読み込むファイルサイズを取得する(プログレスを出すために使う).
			int size = conn.getContentLength();

			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(cacheZipFile);
			DataInputStream dis = new DataInputStream(is);
			DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(fos));

			int total = 0;
			int inc = 0;
			byte[] buffer = new byte[4096];
			while (-1 != (inc = dis.read(buffer))) {
				dos.write(buffer, 0, inc);
				total += inc;
				// プログレスを出す.
				int pro = (int) ((float) total / size * 100);
				onProgressUpdate(pro);
			}

			dis.close();
			dos.close();

		} catch (IOException ie) {
			Logger.e(TAG, "音声認識データファイルの読み込み時にエラー", ie);
			throw ie;
		} catch (HttpException he) {
			Logger.e(TAG, "音声認識データファイルの読み込み時にエラー", he);
			throw he;
		}
		return cacheZipFile;
	}

	/**
	 * URLからファイル名を取り出す.
	 * 
	 * @param url
	 *            URL
	 * @return ファイル名
	 */
	protected String getFilenameFromURL(String url) {
		String[] paths = url.split("/");
		String filenames = paths[paths.length - 1];
		// GETパラメータが存在する場合は除去する.
		if (filenames.indexOf("?") > -1) {
			filenames = filenames.substring(0, filenames.indexOf("?"));
		}
		return filenames;
	}
}
