/*
 * An immutable name and value pair that can be serialized along with the objects holding it.
 */
package app.upload;

import java.io.Serializable;

/**
 * One header of a server-given request: its name and value.
 */
public class HttpHeader implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For example, name "Accept" and value "text/plain" give "Accept: text/plain".
        return name + ": " + value;
    }
}
