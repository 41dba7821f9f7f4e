/*
 * Carries a host, user name, password and connected flag, and on execute sends them to ChatApi's
 * phone-code login, returning its LoginConfig.
 */
package unnamed;

/**
 * Login request object.
 */
public class LoginRequest implements Request {

  private String host;

  private String userName;

  private String password;

  private String channelName;

  /**
   * Defaults to false, but the only constructor always overwrites it.
   */
  private boolean connected = false;

  public LoginRequest(String host, String userName, boolean connected, String password) {
    this.host = host;
    this.userName = userName;
    this.connected = connected;
    this.password = password;
  }

  public String getHost() {
    return host;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public boolean isConnected() {
    return connected;
  }

  public String getChannelName() {
    return channelName;
  }

  @Override
  public LoginConfig execute() {
    // isConnected() goes in the third slot, the same argument order the constructor takes.
    return ChatApi.loginWithPhoneCode(host, userName, isConnected(), password);
  }

}
