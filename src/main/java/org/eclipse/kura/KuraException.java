package org.eclipse.kura;

/**
 * A checked exception whose message carries its {@link KuraErrorCode} and a text.
 */
public class KuraException extends Exception {

    private static final long serialVersionUID = -2577356112764862353L;

    public KuraException(final KuraErrorCode code, final String message) {
        super(code + ": " + message);
    }
}
