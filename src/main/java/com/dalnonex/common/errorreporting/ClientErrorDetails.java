package com.dalnonex.common.errorreporting;

/** What the client saw of an error: its kind and the exception message. */
public class ClientErrorDetails {
    private String errorType;
    private String serverExceptionMessage;

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getServerExceptionMessage() {
        return serverExceptionMessage;
    }

    public void setServerExceptionMessage(String serverExceptionMessage) {
        this.serverExceptionMessage = serverExceptionMessage;
    }
}
