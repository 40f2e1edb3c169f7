/*
 * Stand-in for the app's servers (ads config, adhkar config and content, update info and APK at the
 * https://*.example hosts), which can't be had here; not those servers. An HTTPS server on
 * 127.0.0.1 that serves the files of one folder by request path (https://any-host/a/b -> FOLDER/a/b)
 * and answers 404 for the rest. The app reaches it through the run's hosts file and trust store
 * (README: "Stand-in server").
 *
 *   java stubs/server/StubServer.java FOLDER KEYSTORE.p12 PASSWORD [PORT]
 *
 * Prints "ready" once it listens; stops when its standard input closes.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        char[] pass = args[2].toCharArray();
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            String name = String.valueOf(file.getFileName());
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json; charset=utf-8"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() >= 0) { }
        server.stop(0);
    }
}
