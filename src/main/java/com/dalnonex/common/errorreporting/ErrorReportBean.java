package com.dalnonex.common.errorreporting;

/** The details of an error report: the user's comment (may be null), client and server details. */
public class ErrorReportBean {
    private final String userComment;
    private final ClientErrorDetails client;
    private final ServerErrorDetails server;

    public ErrorReportBean(String userComment, ClientErrorDetails client, ServerErrorDetails server) {
        this.userComment = userComment;
        this.client = client;
        this.server = server;
    }

    public String getUserComment() {
        return userComment;
    }

    public ClientErrorDetails getClient() {
        return client;
    }

    public ServerErrorDetails getServer() {
        return server;
    }
}
