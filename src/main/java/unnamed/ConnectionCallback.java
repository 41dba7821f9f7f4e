package unnamed;

/**
 * Hooks around a login request: onRequest before it is issued, then either onResponse or
 * onFailure.
 */
public interface ConnectionCallback {

  /**
   * Called before the request is issued.
   * 
   * @param request
   *          the request object.
   */
  void onRequest(Request request);

  /**
   * Called when response is received.
   * 
   * @param request
   *          the request object.
   * @param response
   *          the connection results.
   * @param orgSession
   *          the original session.
   */
  void onResponse(Request request, LoginConfig response, TalkBoxSession orgSession);

  /**
   * Called when request fails.
   * 
   * @param request
   *          the request object.
   */
  void onFailure(Request request);

}
