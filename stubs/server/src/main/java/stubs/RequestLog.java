package stubs;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** One line per request of the HTTP/HTTPS stand-ins, in stubs/server/target/requests.log (new each start). */
class RequestLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private final Writer out;

    RequestLog(Path file) throws IOException {
        out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    synchronized void log(String scheme, String host, String method, String uri, int status, int bytes) {
        try {
            out.write(LocalDateTime.now().format(TIME) + " " + scheme + " " + host + " " + method + " " + uri
                    + " -> " + status + " (" + bytes + " bytes)\n");
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
