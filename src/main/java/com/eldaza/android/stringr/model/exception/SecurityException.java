package com.eldaza.android.stringr.model.exception;

/**
 * Checked exception thrown when a security problem is encountered.
 */
public class SecurityException extends java.lang.Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The simple name matches java.lang.SecurityException, so code using this checked type must
     * import it explicitly.
     */
    public SecurityException(String detailMessage) {
        super(detailMessage);
    }
}
