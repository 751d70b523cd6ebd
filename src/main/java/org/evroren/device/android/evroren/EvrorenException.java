package org.evroren.device.android.evroren;

/**
 * Evroren exception.
 */
public class EvrorenException extends Exception {
    private static final long serialVersionUID = -8811263794355817040L;
    private ErrorCode mErrorCode;

    /**
     * The error code is kept apart from the message so callers can branch on it without parsing
     * text.
     */
    public enum ErrorCode {
        /**
         * The operation has been canceled.
         */
        CANCELED_OPERATION,

        /**
         * No network connectivity.
         */
        NO_NETWORK_CONNECTIVITY,

        /**
         * The service is not available.
         */
        NO_SERVICE,

        /**
         * Generic authorization error.
         */
        NOT_AUTHORIZED_OPERATION,

        /**
         * Generic not implemented feature.
         */
        NOT_IMPLEMENTED,

        /**
         * The operation could not be executed because evroren is not connected.
         */
        NOT_CONNECTED,

        /**
         * The operation could not be executed because the user is not signed in.
         */
        NOT_SIGNED_IN,

        /**
         * The operation could not be executed.
         */
        OPERATION_FAILURE,

        /**
         * The server did not respond and there was a timeout.
         */
        SERVER_TIMEOUT,

        /**
         * WebRTC has detected a problem.
         */
        WEBRTC_FAILURE,

        /**
         * The library is not properly configured.
         */
        WRONG_CONFIGURATION,
    }

    public EvrorenException(ErrorCode errorCode, String message) {
        super(message);

        mErrorCode = errorCode;
    }

    /**
     * The message is null in this case.
     */
    public EvrorenException(ErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * A wrapped EvrorenException passes on its own code. For any other throwable the code comes
     * from its message, and throwable must not be null because getMessage() is called on it.
     */
    public EvrorenException(Throwable throwable) {
        super(throwable);

        if (throwable instanceof EvrorenException) {
            mErrorCode = ((EvrorenException)throwable).mErrorCode;

        } else {
            String message = throwable.getMessage();
            if (message != null) {
                // Matching is on the whole message text and is case-sensitive. Any added text, a
                // different text or a null message falls through to OPERATION_FAILURE.
                if (message.equals("SASL authentication DIGEST-MD5 failed: not-authorized")
                        || message.equals("SASL authentication failed")) {
                    mErrorCode = ErrorCode.NOT_AUTHORIZED_OPERATION;

                    return;

                } else if (message.equals("No response from the server.")) {

                    mErrorCode = ErrorCode.SERVER_TIMEOUT;

                    return;
                }
            }

            mErrorCode = ErrorCode.OPERATION_FAILURE;
        }
    }

    public ErrorCode getErrorCode() {

        return mErrorCode;
    }
}
