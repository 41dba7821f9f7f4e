/*
 * Holds one token and, on execute, hands it to ChatApi's token login, returning that call's
 * LoginConfig.
 */
package unnamed;

/**
 * Token login request.
 */
public class TokenRequest implements Request {

  private String token;

  public TokenRequest(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }

  @Override
  public LoginConfig execute() {
    return ChatApi.loginWithRenren(token);
  }

}
