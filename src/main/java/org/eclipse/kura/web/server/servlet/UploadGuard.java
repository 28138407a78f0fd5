package org.eclipse.kura.web.server.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.kura.web.shared.FileUploadErrors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protects upload handlers against concurrent and oversized uploads. A single permit makes only one upload through
 * this guard possible at a time. The permit can optionally be held until a follow up operation completes.
 */
final class UploadGuard {

    private static final Logger logger = LoggerFactory.getLogger(UploadGuard.class);

    /**
     * HttpServletResponse has no constant for this status.
     */
    static final int SC_TOO_MANY_REQUESTS = 429;

    /**
     * Shared by every request that goes through this guard instance, so at most one handler runs
     * at a time.
     */
    private final Semaphore permit = new Semaphore(1);

    /**
     * Runs an {@code handler} synchronously if the permit can be acquired, rejects the upload otherwise.
     *
     * @param request
     *            the incoming upload request
     * @param response
     *            the response used to report an already in progress or oversized upload
     * @param handler
     *            the actual upload handling
     */
    void handle(final HttpServletRequest request, final HttpServletResponse response,
            final UploadHandler handler) throws ServletException, IOException {
        // The future is already completed, so the permit is released as soon as the handler
        // returns.
        handleAsync(request, response, () -> {
            handler.handle();
            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Runs an {@code handler} asynchronously if the permit can be acquired, rejects the upload otherwise. The permit is
     * released only when the future returned by the handler completes.
     *
     * @param request
     *            the incoming upload request
     * @param response
     *            the response used to report an already in progress or oversized upload
     * @param handler
     *            the actual upload handling, returning the future to complete before releasing the permit
     */
    void handleAsync(final HttpServletRequest request, final HttpServletResponse response,
            final AsyncUploadHandler handler) throws ServletException, IOException {
        // Never blocks: a concurrent upload is rejected at once with 429 instead of queuing.
        if (!this.permit.tryAcquire()) {
            reportUploadAlreadyInProgress(request, response);
            return;
        }

        try {
            // The permit is released on every path inside, including when the handler throws.
            runHoldingPermit(handler);
        } catch (final UploadSizeLimitExceededException e) {
            // The permit is already released here, since the handler threw before returning a
            // future. Other exceptions propagate to the caller.
            reportUploadSizeLimitExceeded(request, response, e.getPermittedSize());
        }
    }

    private void runHoldingPermit(final AsyncUploadHandler handler) throws ServletException, IOException {
        CompletableFuture<Void> completion = null;
        try {
            // A throw or a null return leaves completion null and frees the permit now. A returned
            // future must complete, normally or exceptionally, or every later upload is rejected.
            completion = handler.handle();
        } finally {
            if (completion == null) {
                this.permit.release();
            } else {
                // the permit is returned only when the whole follow up operation completes
                completion.whenComplete((r, e) -> this.permit.release());
            }
        }
    }

    private static void reportUploadAlreadyInProgress(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        logger.warn("Upload rejected, another file upload is already in progress");
        // Drains the body before the error is written, so the client can finish sending and then
        // read the response.
        discardRequestBody(request);
        response.setStatus(SC_TOO_MANY_REQUESTS);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // A fixed token that clients detect with FileUploadErrors.isUploadAlreadyInProgress.
        response.getWriter().write(FileUploadErrors.uploadAlreadyInProgress());
    }

    private static void reportUploadSizeLimitExceeded(final HttpServletRequest request,
            final HttpServletResponse response, final long permitted) throws IOException {
        logger.warn("Upload rejected, the request exceeds the maximum allowed size of {} bytes", permitted);
        discardRequestBody(request);
        response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The prefix plus the limit, for example 1048576, is read back by
        // FileUploadErrors.parseSizeLimitExceeded.
        response.getWriter().write(FileUploadErrors.sizeLimitExceeded(permitted));
    }

    // drains the rejected request body
    private static void discardRequestBody(final HttpServletRequest request) {
        try {
            // A failure while draining is only logged; the error response is still written.
            IOUtils.consume(request.getInputStream());
        } catch (final IOException e) {
            logger.debug("Error discarding the rejected upload", e);
        }
    }

    /**
     * The upload handling to run while holding the permit.
     */
    @FunctionalInterface
    interface UploadHandler {

        /**
         * Performs the upload handling.
         *
         * @throws ServletException
         *             on a servlet failure
         * @throws IOException
         *             on an I/O failure
         */
        void handle() throws ServletException, IOException;
    }

    /**
     * The asynchronous upload handling to run while holding the permit.
     */
    @FunctionalInterface
    interface AsyncUploadHandler {

        /**
         * Performs the upload handling, the permit is held until the returned future completes.
         *
         * @return the future of the follow up operation
         * @throws ServletException
         *             on a servlet failure
         * @throws IOException
         *             on an I/O failure
         */
        CompletableFuture<Void> handle() throws ServletException, IOException;
    }
}
