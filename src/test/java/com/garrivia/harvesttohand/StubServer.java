package com.garrivia.harvesttohand;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs stubs/server/DataServer.java, as the README starts it, once per test JVM on the port of the
 * app's DATA_SOURCE_URL. It serves target/stub-data/data.tsv, which it reads on every request, so
 * a test hands it other data by rewriting that file; the server's output goes to
 * target/stub-data/server.log.
 */
final class StubServer {

	static final File DATA = new File("target/stub-data/data.tsv");
	static final File LOG = new File("target/stub-data/server.log");
	private static Process process;

	/** The shipped data file, its photo paths pointing back into stubs/server. */
	static String shippedData() throws IOException {
		String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.tsv")), StandardCharsets.UTF_8);
		// Only photos/ prefixes right after a tab change, so a field "photos/a.jpg" becomes the
		// absolute path of stubs/server/photos followed by "/a.jpg".
		return data.replace("\tphotos/", "\t" + new File("stubs/server/photos").getAbsolutePath() + "/");
	}

	static void serve(String data, String dataSourceUrl) throws Exception {
		DATA.getParentFile().mkdirs();
		Files.write(DATA.toPath(), data.getBytes(StandardCharsets.UTF_8));
		// Writing first means a live server returns the new data on its next request; the URL's
		// port matters only for the first start.
		if (process != null && process.isAlive()) {
			return;
		}
		int port = Uri.parse(dataSourceUrl).getPort();
		String java = System.getProperty("java.home") + "/bin/java";
		process = new ProcessBuilder(java, "stubs/server/DataServer.java", Integer.toString(port), DATA.getPath())
				.redirectErrorStream(true).redirectOutput(LOG).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				process.destroy();
			}
		});
		// The wait lasts up to 30 s in 100 ms steps; if the process exits early or time runs out,
		// this throws with the log so far.
		long deadline = System.currentTimeMillis() + 30000;
		while (!log().contains("listening on")) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("stub server did not start: " + log());
			}
			Thread.sleep(100);
		}
	}

	static String log() throws IOException {
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
	}
}
