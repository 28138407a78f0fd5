package org.eclipse.kura.web.server.servlet;

import javax.servlet.ServletException;

/**
 * Signals that an incoming upload exceeds the configured maximum request size.
 */
class UploadSizeLimitExceededException extends ServletException {

    private static final long serialVersionUID = 4286412163851428263L;

    /**
     * Carried separately so UploadGuard can log the limit and put it in the 413 body without
     * parsing the message.
     */
    private final long permittedSize;

    UploadSizeLimitExceededException(final long permittedSize, final Throwable cause) {
        super("The request exceeds the maximum allowed size of " + permittedSize + " bytes", cause);
        this.permittedSize = permittedSize;
    }

    /**
     * @return the maximum allowed request size in bytes
     */
    long getPermittedSize() {
        return this.permittedSize;
    }
}
