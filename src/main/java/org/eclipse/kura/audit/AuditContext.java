package org.eclipse.kura.audit;

/**
 * Describes where an audited action comes from. No request opens a context of its own here, so
 * the current context is always the internal one.
 */
public final class AuditContext {

    private static final AuditContext INTERNAL = new AuditContext("Internal");

    private final String entryPoint;

    private AuditContext(final String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public static AuditContext currentOrInternal() {
        return INTERNAL;
    }

    @Override
    public String toString() {
        return "{entrypoint=" + this.entryPoint + "}";
    }
}
