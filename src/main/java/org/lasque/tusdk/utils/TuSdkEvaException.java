/*
 * Checked exception that carries a long error code, with an optional message passed to Exception.
 */
package org.lasque.tusdk.utils;

public class TuSdkEvaException extends Exception {
    /**
     * Not final, so setErrorCode can replace the code given at construction.
     */
    private long errorCode;

    public TuSdkEvaException(long errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public TuSdkEvaException(long errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public void setErrorCode(long code) {
        this.errorCode = code;
    }

    public long getErrorCode() {
        return this.errorCode;
    }
}
