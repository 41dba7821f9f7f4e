/*
 * A checked exception that carries an ErrorInfo, so a handler can read the code and message of the
 * failure.
 */
package unnamed;

public class ErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private ErrorInfo errorInfo;

    public ErrorException(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public ErrorException(String msg, ErrorInfo errorInfo) {
        super(msg);
        this.errorInfo = errorInfo;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
