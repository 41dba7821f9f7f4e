/*
 * A Request that holds one string and, when executed, passes it to ChatApi.loginWithFacebook and
 * returns the resulting LoginConfig.
 */
package unnamed;

public class StringHolder implements Request {
    private String value;
    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() { return value; }

    @Override
    public LoginConfig execute() {
        return ChatApi.loginWithFacebook(value);
    }
}
