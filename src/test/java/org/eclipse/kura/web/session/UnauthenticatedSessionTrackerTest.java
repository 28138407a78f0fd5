/*
 * Checks the counting of unauthenticated sessions: reserveToken(limit) takes a slot or throws once
 * the count has reached the limit, and a token frees its slot once, either on close while
 * unattached or when the session it is attached to drops it. MockHttpSession calls unbinding
 * listeners on attribute removal, replacement and invalidation, which lets each way of dropping a
 * token be traced. The audit line is captured through a logback ListAppender on the AuditLogger
 * logger.
 */
package org.eclipse.kura.web.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.eclipse.kura.KuraException;
import org.eclipse.kura.audit.AuditContext;
import org.eclipse.kura.web.session.UnauthenticatedSessionTracker.TrackingToken;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpSession;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Drives {@link UnauthenticatedSessionTracker} with a session that unbinds attributes as a
 * container does.
 */
public class UnauthenticatedSessionTrackerTest {

    private final UnauthenticatedSessionTracker tracker = new UnauthenticatedSessionTracker();

    @Test
    public void reserveTokenStopsAtTheLimitWithAnAuditLine() throws Exception {
        final ListAppender<ILoggingEvent> audit = new ListAppender<>();
        // A logback appender ignores events until it is started.
        audit.start();
        ((Logger) LoggerFactory.getLogger("AuditLogger")).addAppender(audit);

        // With limit 2, two reservations succeed; the third throws and the count stays at 2.
        this.tracker.reserveToken(2);
        this.tracker.reserveToken(2);
        assertEquals(2, this.tracker.getTrackedSessionCount());

        final KuraException e = assertThrows(KuraException.class, () -> this.tracker.reserveToken(2));
        // KuraException puts the error code in front of its message, so the code is found there.
        assertTrue(e.getMessage().contains("SECURITY_EXCEPTION"));
        assertEquals(2, this.tracker.getTrackedSessionCount());
        assertEquals(AuditContext.currentOrInternal()
                + " UI Session - Failure - Maximum unauthenticated session limit reached",
                audit.list.get(0).getFormattedMessage());
    }

    @Test
    public void attachedTokenIsFreedOnceWhenTheSessionDropsIt() throws Exception {
        final MockHttpSession released = new MockHttpSession();
        final MockHttpSession replaced = new MockHttpSession();
        final MockHttpSession invalidated = new MockHttpSession();
        for (final MockHttpSession session : new MockHttpSession[] { released, replaced, invalidated }) {
            // Closing an attached token must not free its slot: after the loop all three are still
            // counted, and the session stores something other than the token itself.
            try (TrackingToken token = this.tracker.reserveToken(3)) {
                token.attach(session);
                assertNotSame(token, session.getAttribute(Attributes.UNAUTHENTICATED_SESSION.getValue()));
            }
        }
        assertEquals(3, this.tracker.getTrackedSessionCount());

        this.tracker.release(released);
        // A second release of the same session frees nothing more, so the count drops from 3 to 2
        // only.
        this.tracker.release(released);
        assertEquals(2, this.tracker.getTrackedSessionCount());
        // Overwriting the attribute unbinds the old value, which frees that session's slot.
        replaced.setAttribute(Attributes.UNAUTHENTICATED_SESSION.getValue(), "other");
        assertEquals(1, this.tracker.getTrackedSessionCount());
        // Invalidation unbinds every attribute, freeing the last slot.
        invalidated.invalidate();
        assertEquals(0, this.tracker.getTrackedSessionCount());
    }

    @Test
    public void unattachedTokenIsFreedOnceOnClose() throws Exception {
        final TrackingToken token = this.tracker.reserveToken(1);
        token.close();
        // The second close is a no-op, so the count ends at 0 and not below.
        token.close();
        assertEquals(0, this.tracker.getTrackedSessionCount());
    }

    @Test
    public void sessionIsTrackedWithATokenOrAnAuthorizedUser() throws Exception {
        final MockHttpSession session = new MockHttpSession();
        assertFalse(this.tracker.isTrackedOrAuthenticated(session));

        this.tracker.reserveToken(1).attach(session);
        assertTrue(this.tracker.isTrackedOrAuthenticated(session));

        final MockHttpSession authorized = new MockHttpSession();
        // An authorized user attribute alone is enough, without any token.
        authorized.setAttribute(Attributes.AUTORIZED_USER.getValue(), "admin");
        assertTrue(this.tracker.isTrackedOrAuthenticated(authorized));
    }
}
