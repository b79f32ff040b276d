/*
 * Stand-in for the CloudTest repository server and its error-report receiver, on 127.0.0.1:
 * serves RepositoryService over Hessian 1 and 2 at /concerto/services/hessian/RepositoryService
 * (see RepositoryStub) and stores each error report posted to /errorreport as a folder.
 *
 * Start: java -cp <classes and dependencies> stubs.repository.RepositoryStubServer
 *            PORT USER PASSWORD MAX_IMAGE_BYTES REPORT_DIR
 * PORT 0 picks a free port. When ready it prints "Listening on http://127.0.0.1:<port>".
 */
package stubs.repository;

import com.caucho.hessian.server.HessianSkeleton;
import com.dalnonex.common.repository.webservice.RepositoryService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each error report becomes REPORT_DIR/report-N (the next free N from 1): report.txt holds the "report"
 * part (details and text), every file part is saved under its file name. The folder is complete
 * before the sender gets its answer.
 */
public class RepositoryStubServer {
    public static final String SERVICE_PATH = "/concerto/services/hessian/RepositoryService";
    public static final String REPORT_PATH = "/errorreport";

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final HessianSkeleton skeleton;
    private final File reportDir;
    private int reportCount;

    public RepositoryStubServer(int port, String userName, String password, long maxImageSize, File reportDir)
            throws IOException {
        this.reportDir = reportDir;
        skeleton = new HessianSkeleton(new RepositoryStub(userName, password, maxImageSize), RepositoryService.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SERVICE_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleHessian(exchange);
            }
        });
        server.createContext(REPORT_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleReport(exchange);
            }
        });
    }

    /** Starts serving and returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("Usage: RepositoryStubServer PORT USER PASSWORD MAX_IMAGE_BYTES REPORT_DIR");
            System.exit(1);
        }
        RepositoryStubServer s = new RepositoryStubServer(Integer.parseInt(args[0]), args[1], args[2],
                Long.parseLong(args[3]), new File(args[4]));
        int port = s.start();
        System.out.println("Listening on http://127.0.0.1:" + port);
    }

    private void handleHessian(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, "text/plain", "Hessian requires POST".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            byte[] request = exchange.getRequestBody().readAllBytes();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // The skeleton reads Hessian 1 and Hessian 2 calls and answers in the caller's version.
            skeleton.invoke(new ByteArrayInputStream(request), response);
            reply(exchange, 200, "application/x-hessian", response.toByteArray());
        }
        catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleReport(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!exchange.getRequestMethod().equals("POST") || !boundary.find()) {
            reply(exchange, 400, "text/plain", "multipart/form-data POST expected".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        File dir;
        synchronized (this) {
            do {
                dir = new File(reportDir, "report-" + (++reportCount));
            } while (dir.exists());
            dir.mkdirs();
        }

        // Every part starts after CRLF "--boundary"; a leading CRLF makes the first one alike.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.US_ASCII);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-')
                break;
            start += 2;
            int next = indexOf(data, delimiter, start);
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next)
                break;
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher fileName = FILE_NAME.matcher(headers);
            Matcher name = NAME.matcher(headers);
            String target;
            if (fileName.find())
                target = new File(fileName.group(1)).getName();
            else
                target = (name.find() ? name.group(1) : "part") + ".txt";
            Files.write(new File(dir, target).toPath(), Arrays.copyOfRange(data, headerEnd + 4, next));
            pos = next;
        }
        reply(exchange, 200, "text/plain", ("Stored as " + dir.getName()).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }
}
