package org.eclipse.kura.web.session;

/**
 * The names of the HTTP session attributes that the web console sets.
 */
public enum Attributes {

    AUTORIZED_USER("authorized.user"),
    UNAUTHENTICATED_SESSION("unauthenticated.session");

    private final String value;

    Attributes(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
