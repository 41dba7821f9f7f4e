/*
 * Keeps a user name and password and, on execute, logs in through ChatApi.loginWithPassword,
 * returning its LoginConfig.
 */
package unnamed;

/**
 * User name and password login request.
 */
public class PasswordLoginRequest implements Request {

  private String username;

  private String password;

  public PasswordLoginRequest(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public LoginConfig execute() {
    return ChatApi.loginWithPassword(username, password);
  }

}
