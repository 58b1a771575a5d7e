package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The stand-in servers of the app (see stubs/), one process:
 * a real Solr 9.10.1 on 127.0.0.1:8983 loaded with stubs/catalogue.xml, and plain HTTP (port 80)
 * and HTTPS (port 443) on 127.0.0.1 for the fixed *.example hosts of stubs/hosts. It runs in the
 * foreground until killed; "stub servers ready" is printed once everything answers.
 * The hosts are served by Jetty (which Solr brings), not the JDK's com.sun.net.httpserver: that
 * one refuses request paths starting with "//", and Pusher posts to "//api/v1/...".
 *
 * Usage: java -cp ... stubs.StubServer <stubs dir>
 */
public class StubServer {

    static final String SOLR_CORE_URL = "http://127.0.0.1:8983/solr/brandgarden";
    static final String STORE_PASSWORD = "changeit";
    /** Jersey (inside Solr) warns on the console through java.util.logging; kept quiet. */
    static final java.util.logging.Logger JERSEY = java.util.logging.Logger.getLogger("org.glassfish");

    public static void main(String[] args) {
        try {
            start(args);
        } catch (Throwable e) {
            // Jetty's threads would keep a half-started process alive.
            e.printStackTrace();
            System.err.println("stub servers failed to start");
            System.exit(1);
        }
    }

    static void start(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        // Lets selfCheck set the Host header (read once, when HttpURLConnection is first loaded).
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        JERSEY.setLevel(java.util.logging.Level.SEVERE);
        Path stubs = Paths.get(args.length > 0 ? args[0] : "stubs").toAbsolutePath().normalize();
        Path target = stubs.resolve("server/target");
        Files.createDirectories(target);
        // Before touching target/: a running copy uses its solr-home and tls files.
        for (int port : new int[] {8983, 80, 443}) {
            try {
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
            } catch (IOException e) {
                throw new IOException("127.0.0.1:" + port + " is in use (stub servers already running?)", e);
            }
        }

        // Solr starts in the background while TLS and the HTTP servers come up.
        CompletableFuture<JettySolrRunner> solr = CompletableFuture.supplyAsync(() -> {
            try {
                return startSolr(stubs, target);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        List<String> hosts = readHosts(stubs.resolve("hosts"));
        Path tls = target.resolve("tls");
        makeCertificate(tls, hosts);

        RequestLog log = new RequestLog(target.resolve("requests.log"));
        Server hostServer = hostServer(new Hosts(stubs, log), tls.resolve("server.p12"));
        hostServer.start();

        JettySolrRunner jetty = solr.get();
        postCatalogue(stubs.resolve("catalogue.xml"));

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                hostServer.stop();
                jetty.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        selfCheck();
        System.out.println("stub servers ready (" + (System.currentTimeMillis() - t0) + " ms): solr "
                + SOLR_CORE_URL + ", http :80, https :443, log " + target.resolve("requests.log"));
        System.out.flush();
    }

    /** Copies stubs/solr to target/solr-home (so index files stay out of the tree) and starts it. */
    static JettySolrRunner startSolr(Path stubs, Path target) throws Exception {
        Path home = target.resolve("solr-home");
        deleteTree(home);
        copyTree(stubs.resolve("solr"), home);
        JettyConfig config = JettyConfig.builder()
                .setPort(8983)
                .setContext("/solr")
                .useOnlyHttp1(true)
                .stopAtShutdown(true)
                .build();
        JettySolrRunner jetty = new JettySolrRunner(home.toString(), new Properties(), config);
        jetty.start();
        if (jetty.getCoreContainer() == null
                || jetty.getCoreContainer().getCore("brandgarden") == null) {
            throw new IllegalStateException("Solr core brandgarden did not load: see " + target.resolve("solr.log"));
        }
        jetty.getCoreContainer().getCore("brandgarden").close();
        return jetty;
    }

    static void postCatalogue(Path catalogue) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SOLR_CORE_URL + "/update?commit=true").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            Files.copy(catalogue, out);
        }
        int status = c.getResponseCode();
        if (status != 200) {
            InputStream err = c.getErrorStream();
            String body = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
            throw new IOException("posting " + catalogue + " to Solr failed: " + status + " " + body);
        }
        c.getInputStream().readAllBytes();
    }

    /** One Solr search and one HTTP request through the host router, before saying ready. */
    static void selfCheck() throws IOException {
        String solr = get(SOLR_CORE_URL + "/select?q=MODEL_CD:9B2951", null);
        if (!solr.contains("numFound=\"1\"")) {
            throw new IOException("Solr does not find the catalogue: " + solr);
        }
        String feed = get("http://127.0.0.1/library/sp/app/info/app_info_a01.xml", "info-server.example");
        if (!feed.contains("<ticker>")) {
            throw new IOException("HTTP stand-in does not answer: " + feed);
        }
    }

    static String get(String url, String host) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (host != null) {
            c.setRequestProperty("Host", host);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Host names of the hosts file ("127.0.0.1 name1 name2 ...", # comments). */
    static List<String> readHosts(Path file) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            String[] parts = line.trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                names.add(parts[i].toLowerCase());
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Makes target/tls/server.p12 (key and self-signed certificate, subjectAltName = every host
     * name and 127.0.0.1) and target/tls/truststore.jks (that certificate; password changeit) with
     * keytool, unless the ones there were made for the same names.
     */
    static void makeCertificate(Path tls, List<String> hosts) throws IOException, InterruptedException {
        StringBuilder san = new StringBuilder();
        for (String h : hosts) {
            san.append("dns:").append(h).append(',');
        }
        san.append("ip:127.0.0.1");
        Path sanFile = tls.resolve("san.txt");
        Path keyStore = tls.resolve("server.p12");
        Path trustStore = tls.resolve("truststore.jks");
        if (Files.exists(keyStore) && Files.exists(trustStore) && Files.exists(sanFile)
                && Files.readString(sanFile).equals(san.toString())) {
            return;
        }
        deleteTree(tls);
        Files.createDirectories(tls);
        Path cert = tls.resolve("server.crt");
        keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stub servers", "-ext", "SAN=" + san,
                "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "stubs", "-file", cert.toString(),
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", cert.toString(),
                "-keystore", trustStore.toString(), "-storetype", "JKS", "-storepass", STORE_PASSWORD);
        Files.writeString(sanFile, san.toString());
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    /** Jetty with HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, both answered by hosts. */
    static Server hostServer(Hosts hosts, Path keyStore) {
        Server server = new Server();
        HttpConfiguration config = new HttpConfiguration();
        // Allows the empty segment of "//api/v1/..." (refused by the default compliance).
        config.setUriCompliance(UriCompliance.LEGACY);
        config.setSendServerVersion(false);
        ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(config));
        http.setHost("127.0.0.1");
        http.setPort(80);

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore.toString());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(STORE_PASSWORD);
        HttpConfiguration httpsConfig = new HttpConfiguration(config);
        httpsConfig.addCustomizer(new SecureRequestCustomizer());
        ServerConnector https = new ServerConnector(server,
                new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(httpsConfig));
        https.setHost("127.0.0.1");
        https.setPort(443);

        server.addConnector(http);
        server.addConnector(https);
        server.setHandler(hosts);
        server.setStopAtShutdown(false);
        return server;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest);
                }
            }
        }
    }
}
