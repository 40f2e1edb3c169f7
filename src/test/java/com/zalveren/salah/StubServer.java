/*
 * Runs a separate Java process as an HTTP server over a temporary folder, so tests publish
 * responses by writing files into it. The path of the server program, the keystore and its
 * password come from the stub.server, stub.keystore and stub.pass system properties. As a class
 * rule, one server and one folder last for a whole test class.
 */
package com.zalveren.salah;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** Runs stubs/server/StubServer.java (the stand-in for the app's servers) on a folder of the test's files. */
final class StubServer extends ExternalResource {
  private final TemporaryFolder folder = new TemporaryFolder();
  private Process process;

  @Override protected void before() throws Throwable {
    // The folder must exist before the process starts, because its path is the server's first
    // argument.
    folder.create();
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", System.getProperty("stub.server"),
        folder.getRoot().getPath(), System.getProperty("stub.keystore"), System.getProperty("stub.pass"))
        .redirectErrorStream(true).start();
    // Standard error is merged into this stream, so whatever the server prints first, even an
    // error, ends up in the exception message. If the process exits without printing anything, the
    // message reads "stub server: null".
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    if (!"ready".equals(line)) throw new IllegalStateException("stub server: " + line);
  }

  @Override protected void after() {
    process.destroy();
    try { process.waitFor(); } catch (InterruptedException ignored) {}
    folder.delete();
  }

  /** Serves body at path (e.g. "/api/app/ads") from now on; null removes it (404). */
  void put(String path, Object body) throws Exception {
    // Drops the leading slash, so "/api/app/ads" becomes the file api/app/ads under the folder
    // root.
    File f = new File(folder.getRoot(), path.substring(1));
    if (body == null) { f.delete(); return; }
    f.getParentFile().mkdirs();
    // Byte arrays are written as they are; anything else is written as its toString() text in
    // UTF-8, so a JSONObject is served as its JSON text.
    Files.write(f.toPath(), body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
  }
}
