package com.dalnonex.common.repository.webservice;

/**
 * A fault reported by the repository service, identified by its message id (for example
 * "Repository.Service.InvalidCredentials"). Hessian carries it from the server to the client.
 */
public class RepositoryFault extends Exception {
    private static final long serialVersionUID = 1L;

    private String messageID;
    private String faultMessage;

    public RepositoryFault() {
    }

    public RepositoryFault(String messageID, String message) {
        super(message);
        this.messageID = messageID;
        this.faultMessage = message;
    }

    public String getMessageID() {
        return messageID;
    }

    /** The message travels in a field of its own, since Throwable's fields may not be settable. */
    @Override
    public String getMessage() {
        return faultMessage != null ? faultMessage : super.getMessage();
    }
}
