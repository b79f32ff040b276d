/*
 * Collects a report's details, free text and attachments, then builds and sends one HTTP POST.
 * submit first assembles the whole multipart body in memory: reportText for the first part,
 * writePart for each part, and the closing boundary last. It then opens the connection, sends the
 * body with its exact length, checks the status and drains the answer. Attachments must be added
 * before submit, and a later submit sends the same report again.
 */
package com.dalnonex.common.errorreporting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An error report: details, text and attachments. submit() posts it as multipart/form-data to the
 * address in the system property com.dalnonex.errorreport.url (default
 * http://127.0.0.1:8080/errorreport): a "report" part with the details and the text, then one
 * file part for each attachment.
 */
public class ErrorReport {
    public static final String URL_PROPERTY = "com.dalnonex.errorreport.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8080/errorreport";

    private static final Log log = LogFactory.getLog(ErrorReport.class);

    /**
     * Either may be null, and reportText then leaves out the details or the text.
     */
    private final ErrorReportBean bean;
    private final String text;
    private final List<Attachment> attachments = new ArrayList<Attachment>();

    public ErrorReport(ErrorReportBean bean, String text) {
        this.bean = bean;
        this.text = text;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    /** Sends the report; an answer other than 2xx is an IOException. */
    public void submit() throws IOException {
        String address = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        // A fresh boundary per call, e.g. ----ErrorReport1f4a9c when the clock reads 0x1f4a9c
        // nanoseconds.
        String boundary = "----ErrorReport" + Long.toHexString(System.nanoTime());

        // Buffering the whole body first gives the exact byte count that fixed-length streaming
        // needs below.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writePart(body, boundary, "report", null, "text/plain; charset=UTF-8",
                reportText().getBytes(StandardCharsets.UTF_8));
        for (Attachment a : attachments)
            writePart(body, boundary, "attachment", a.getName(), a.getMimeType(), a.getData());
        // The boundary followed by two dashes closes the multipart body, as the multipart format
        // requires.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));

        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Fixed-length mode sends a Content-Length header and streams the body without
            // HttpURLConnection buffering it again.
            conn.setFixedLengthStreamingMode(body.size());
            OutputStream out = conn.getOutputStream();
            body.writeTo(out);
            out.close();

            int status = conn.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 204 pass, and 302 and 500 throw.
            // -1, which getResponseCode returns for an answer that is not valid HTTP, gives 0 and
            // throws too.
            if (status / 100 != 2)
                throw new IOException("Error report server at " + address + " answered " + status + " "
                        + conn.getResponseMessage());
            InputStream in = conn.getInputStream();
            while (in.read() >= 0) {
            }
            in.close();
            log.info("Error report sent to " + address + ".");
        }
        finally {
            // Runs on failure too, so a thrown status or write error still releases the
            // connection.
            conn.disconnect();
        }
    }

    /**
     * Writes only the detail groups that are present, one CRLF-terminated line per field, then
     * appends the text as is. With a null bean and null text the report part is empty.
     */
    private String reportText() {
        StringBuilder sb = new StringBuilder();
        if (bean != null) {
            if (bean.getUserComment() != null)
                sb.append("User comment: ").append(bean.getUserComment()).append("\r\n");
            ClientErrorDetails client = bean.getClient();
            if (client != null) {
                sb.append("Error type: ").append(client.getErrorType()).append("\r\n");
                sb.append("Exception message: ").append(client.getServerExceptionMessage()).append("\r\n");
            }
            ServerErrorDetails server = bean.getServer();
            if (server != null) {
                sb.append("Build: ").append(server.getConcertoBuild()).append("\r\n");
                sb.append("Host name: ").append(server.getHostname()).append("\r\n");
                sb.append("User name: ").append(server.getUsername()).append("\r\n");
                sb.append("Tenant: ").append(server.getTenant()).append("\r\n");
            }
        }
        if (text != null)
            sb.append(text);
        return sb.toString();
    }

    private static void writePart(OutputStream out, String boundary, String field, String fileName,
            String contentType, byte[] data) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"").append(field).append('"');
        if (fileName != null)
            head.append("; filename=\"").append(fileName.replace("\"", "%22")).append('"');
        head.append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }
}
