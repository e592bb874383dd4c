/*
 * Part of the stand-in server (stubs/): the audio challenge's static files. link.challengeData is
 * a ZIP built at request time from the files in stubs/data/challenge/, each under challenge/ as
 * the app unpacks it; link.challengeHelp is the how-to-play page stubs/data/static/challenge/help.html.
 */
package jp.garnedex.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.garnedex.stub.StubServer.Response;

public class ChallengeApi {

	private final StubServer server;

	ChallengeApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/static/challenge/data.zip", r -> Response.of(200, "application/zip", zip(new File(StubServer.DATA, "challenge"))));
	}

	/** The folder's files as a ZIP, each under challenge/. */
	private static byte[] zip(File dir) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(buf)) {
			for (File f : dir.listFiles()) {
				out.putNextEntry(new ZipEntry("challenge/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
		return buf.toByteArray();
	}
}
