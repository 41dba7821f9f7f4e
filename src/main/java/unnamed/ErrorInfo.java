/*
 * Holds a mutable integer error code with an optional message. toString joins them; for example,
 * code 3 with message "x" gives "3 - x", and code 3 alone gives "3".
 */
package unnamed;

public class ErrorInfo {

    public static final int CATEGORY_0 = 0;

    public static final int CATEGORY_1 = 1;

    public static final int CATEGORY_2 = 2;

    public static final int CATEGORY_3 = 3;

    public static final int CATEGORY_4 = 4;

    public static final int CATEGORY_5 = 5;

    private int code;

    private String message;

    public ErrorInfo(int code) {
        this(code, null);
    }

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return code + (message != null ? " - " + message : "");
    }

}
