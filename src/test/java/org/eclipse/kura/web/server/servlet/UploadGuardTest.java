/*
 * Probes the single upload permit of a fresh UploadGuard: assertAccepted proves it free by running
 * a handler, and tryUpload with assertRejected proves it taken through a 429 answer. handle must
 * hold the permit until its handler returns or throws, and handleAsync until the supplied future
 * completes either way, or not at all when the supplier returns null. Rejected and oversized
 * uploads must have their body drained and get an answer that FileUploadErrors can read back.
 */
package org.eclipse.kura.web.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;

import org.eclipse.kura.web.shared.FileUploadErrors;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Drives {@link UploadGuard} with container-like requests and reads its answers back through
 * {@link FileUploadErrors}.
 */
public class UploadGuardTest {

    /**
     * JUnit builds a new instance per test, so each test starts with the permit free.
     */
    private final UploadGuard guard = new UploadGuard();

    @Test
    public void handleHoldsThePermitWhileTheHandlerRuns() throws Exception {
        // The handler itself tries a second upload while the first still holds the permit, so that
        // one must be rejected.
        this.guard.handle(upload(), new MockHttpServletResponse(), () -> assertRejected(tryUpload()));
        assertAccepted();

        final IOException failure = new IOException("disk full");
        // The same exception instance must come out unwrapped, and the permit must be free
        // afterwards.
        assertSame(failure, assertThrows(IOException.class,
                () -> this.guard.handle(upload(), new MockHttpServletResponse(), () -> {
                    throw failure;
                })));
        assertAccepted();
    }

    @Test
    public void handleAsyncHoldsThePermitUntilTheFutureCompletes() throws Exception {
        final CompletableFuture<Void> install = new CompletableFuture<>();
        // handleAsync returns while the future is pending, so the permit stays held until install
        // completes.
        this.guard.handleAsync(upload(), new MockHttpServletResponse(), () -> install);
        assertRejected(tryUpload());
        install.complete(null);
        assertAccepted();

        final CompletableFuture<Void> failing = new CompletableFuture<>();
        this.guard.handleAsync(upload(), new MockHttpServletResponse(), () -> failing);
        // An exceptional completion frees the permit too.
        failing.completeExceptionally(new IllegalStateException());
        assertAccepted();

        // A null future means nothing to wait for, so the permit is freed at once.
        this.guard.handleAsync(upload(), new MockHttpServletResponse(), () -> null);
        assertAccepted();
    }

    @Test
    public void concurrentUploadIsDrainedAndAnsweredWith429() throws Exception {
        // A future that never completes keeps the permit held for the rest of this test.
        this.guard.handleAsync(upload(), new MockHttpServletResponse(), CompletableFuture::new);
        final MockHttpServletRequest request = upload();
        final MockHttpServletResponse response = new MockHttpServletResponse();
        this.guard.handle(request, response, () -> {
            throw new AssertionError("must not run");
        });

        assertEquals(UploadGuard.SC_TOO_MANY_REQUESTS, response.getStatus());
        assertEquals(StandardCharsets.UTF_8.name(), response.getCharacterEncoding());
        assertTrue(FileUploadErrors.isUploadAlreadyInProgress(response.getContentAsString()));
        // The request body was consumed, not left unread.
        assertTrue(request.getInputStream().isFinished());
    }

    @Test
    public void oversizedUploadIsDrainedAndAnsweredWith413() throws Exception {
        final MockHttpServletRequest request = upload();
        final MockHttpServletResponse response = new MockHttpServletResponse();
        this.guard.handle(request, response, () -> {
            // The handler reports a limit of 1048576 bytes, which must come back as 413 with that
            // number in the body.
            throw new UploadSizeLimitExceededException(1048576, new IOException());
        });

        assertEquals(413, response.getStatus());
        assertEquals(1048576, FileUploadErrors.parseSizeLimitExceeded(response.getContentAsString()));
        assertTrue(request.getInputStream().isFinished());
        assertAccepted();
    }

    private static MockHttpServletRequest upload() {
        final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        // A non-empty body, so a drained request can be told apart from an untouched one.
        request.setContent("package bytes".getBytes(StandardCharsets.UTF_8));
        return request;
    }

    private MockHttpServletResponse tryUpload() throws ServletException, IOException {
        final MockHttpServletResponse response = new MockHttpServletResponse();
        this.guard.handle(upload(), response, () -> {
            // accepted, nothing to store
        });
        return response;
    }

    private static void assertRejected(final MockHttpServletResponse response) {
        assertEquals(UploadGuard.SC_TOO_MANY_REQUESTS, response.getStatus());
    }

    private void assertAccepted() throws Exception {
        final AtomicBoolean ran = new AtomicBoolean();
        this.guard.handle(upload(), new MockHttpServletResponse(), () -> ran.set(true));
        // The flag is set only if the guard ran the handler, which proves the permit was free.
        assertTrue(ran.get());
    }
}
