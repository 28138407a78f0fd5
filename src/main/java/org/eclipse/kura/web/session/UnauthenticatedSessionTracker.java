/*
 * Caps and counts the HTTP sessions of unauthenticated users with one shared atomic counter.
 * reserveToken raises the counter only while it is below the given limit and returns a
 * TrackingToken. attach stores a copy of that token in the session and moves ownership of the
 * reservation to the copy. When the container unbinds that attribute, for example through release,
 * the copy's close lowers the counter again. The owner flag ensures that each reservation lowers
 * the counter at most once, whichever token is closed.
 */
package org.eclipse.kura.web.session;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.eclipse.kura.KuraErrorCode;
import org.eclipse.kura.KuraException;
import org.eclipse.kura.audit.AuditContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the number of http session associated with unauthenticated user in a thread safe way.
 */
public class UnauthenticatedSessionTracker {

    private final AtomicInteger trackedSessionCount = new AtomicInteger();

    private static final Logger logger = LoggerFactory.getLogger(UnauthenticatedSessionTracker.class);
    private static final Logger auditLogger = LoggerFactory.getLogger("AuditLogger");

    public class TrackingToken implements HttpSessionBindingListener, AutoCloseable {

        private final AtomicBoolean owner;

        /**
         * The compare-and-set loop retries when another thread changes the count between the read
         * and the set. For example, with maxCount 3, a count of 2 becomes 3, while a count of 3
         * ends the loop and throws. A maxCount of zero or less always throws.
         */
        public TrackingToken(final int maxCount) throws KuraException {
            this.owner = new AtomicBoolean(true);
            int current = trackedSessionCount.get();
            while (current < maxCount) {
                if (trackedSessionCount.compareAndSet(current, current + 1)) {
                    logger.debug("session token created {}, token count {}", this, current + 1);
                    return;
                }
                current = trackedSessionCount.get();
            }

            auditLogger.warn("{} UI Session - Failure - Maximum unauthenticated session limit reached",
                    AuditContext.currentOrInternal());
            throw new KuraException(KuraErrorCode.SECURITY_EXCEPTION, "Unauthenticated session limit reached");
        }

        public TrackingToken(final TrackingToken original) {
            // getAndSet moves ownership: the copy owns only if the original did, and the original
            // no longer owns, so closing the original afterwards does not lower the counter.
            this.owner = new AtomicBoolean(original.owner.getAndSet(false));
        }

        public void attach(final HttpSession session) {
            try {
                session.setAttribute(Attributes.UNAUTHENTICATED_SESSION.getValue(), new TrackingToken(this));
                logger.debug("session token attached {}", this);
            } catch (final Exception e) {
                // If storing the copy fails, ownership goes back to this token so that the caller
                // can still release the reservation by closing it.
                this.owner.set(true);
                throw e;
            }
        }

        @Override
        public void valueBound(HttpSessionBindingEvent event) {
            // nothing to do
        }

        @Override
        public void valueUnbound(HttpSessionBindingEvent event) {
            close();
        }

        @Override
        public void close() {
            // getAndSet(false) makes the decrement happen once, even if close and valueUnbound
            // both run or race on the same token.
            if (this.owner.getAndSet(false)) {
                final int newCount = trackedSessionCount.decrementAndGet();
                logger.debug("session token released {}, token count: {}", this, newCount);
            }
        }
    }

    public TrackingToken reserveToken(final int maxCount) throws KuraException {
        return new TrackingToken(maxCount);
    }

    public boolean isTrackedOrAuthenticated(final HttpSession session) {
        // A session counts if it has an authorized user or if its unauthenticated-session
        // attribute holds a TrackingToken.
        return session.getAttribute(Attributes.AUTORIZED_USER.getValue()) != null
                || session.getAttribute(Attributes.UNAUTHENTICATED_SESSION.getValue()) instanceof TrackingToken;
    }

    public void release(final HttpSession session) {
        session.removeAttribute(Attributes.UNAUTHENTICATED_SESSION.getValue());
    }

    public int getTrackedSessionCount() {
        return trackedSessionCount.get();
    }

}
