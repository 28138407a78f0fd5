package org.eclipse.kura;

/**
 * The error codes carried by a {@link KuraException}.
 */
public enum KuraErrorCode {
    SECURITY_EXCEPTION
}
