/*
 * Keeps one account's OAuth state on top of the AppAuth library and writes it back to the Account
 * as JSON after each change. Setup comes first: setConfiguration or discoverConfiguration creates
 * an unauthorized state. requestAuthorization then opens the browser flow.
 * processAuthorizationResponse builds a new state from the returned intent and starts the
 * code-for-token exchange. The shared token callback stores the tokens and notifies the optional
 * TokenResponseCallback. getValidAccessToken starts a refresh when the state says one is needed.
 * Activity and fragment results use request code 24, and dispose releases the AppAuth service.
 */
package at.brirono.android.r2mail2.transport;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.browser.BrowserBlacklist;
import net.openid.appauth.browser.Browsers;
import net.openid.appauth.browser.VersionRange;
import net.openid.appauth.browser.VersionedBrowserMatcher;

import org.json.JSONException;

public class OAuthHelper {

  private final FileLogger LOG = FileLogger.getInstance();
  private final String TAG = OAuthHelper.class.getName();
    /**
     * Redirect targets for the authorization request; useHttpsRedirectUri picks the HTTPS form,
     * otherwise the custom-scheme form is used.
     */
    private static String OAUTH_REDIRECT_URI_HTTPS = "https://oauth.mailapp.example/oauth2redirect";
    private static String OAUTH_REDIRECT_URI_SCHEMA = "at.brirono.android.r2mail2:/oauth2redirect";
    private final Context mContext;
    private final Account mAccount;
    private final AuthorizationService mAuthService;
    /**
     * Optional listener; when null, token results are only logged.
     */
    private TokenResponseCallback mCallback = null;
  /**
   * Null until a state is restored from the account, configured, discovered or built from an
   * authorization response; most methods do nothing but log while it is null.
   */
  private AuthState mAuthState = null;

  public interface TokenResponseCallback {
    void onTokenSuccess();
    void onTokenError(Exception exception);
  }

  /**
   * Shared by the code exchange and by refresh. On success the new tokens are merged into the
   * state, saved to the account, and the listener is told. On error the state is left unchanged
   * and the listener gets the exception.
   */
  private AuthorizationService.TokenResponseCallback tokenResponseCallback = (response, exception) -> {
    if (exception == null) {
      mAuthState.update(response, null);
      persistAuthState();
      LOG.i(TAG, "... token updated successfully.");

      if (mCallback != null) mCallback.onTokenSuccess();
    } else {
      LOG.e(TAG, String.format("Error requesting token: %s", exception.getMessage()), exception);
      if (mCallback != null) mCallback.onTokenError(exception);
    }
  };

  /**
   * Helper without a listener; token results are only logged.
   */
  public OAuthHelper(Context context, Account account) {
    this(context, account, null);
  }

  public OAuthHelper(Context context, Account account, TokenResponseCallback callback) {
    mContext = context;
    mAccount = account;
    mCallback = callback;

    // Keeps AppAuth from choosing the SBrowser package at version 5.3 or lower when it is used as
    // a custom tab.
    AppAuthConfiguration appAuthConfiguration = new AppAuthConfiguration.Builder()
        .setBrowserMatcher(new BrowserBlacklist(
                new VersionedBrowserMatcher(
                        Browsers.SBrowser.PACKAGE_NAME,
                        Browsers.SBrowser.SIGNATURE_SET,
                        true,
                        VersionRange.atMost("5.3"))))
        .build();

    mAuthService = new AuthorizationService(
        context, appAuthConfiguration);

    // A stored state that fails to parse is logged and mAuthState stays null, so isConfigured
    // reports false.
    if (mAccount.getOAuthState() != null) {
      // restore serialized auth state
      try {
        mAuthState = AuthState.jsonDeserialize(mAccount.getOAuthState());
      } catch (JSONException e) {
        LOG.e(TAG, String.format("Error parsing authState: %s", e.getMessage()), e);
      }
    }
  }

  /**
   * Builds an authorization-code request ("code" response type) with the username as login hint.
   * The prompt is set only when non-null, and the extra parameters only when the map is non-null
   * and non-empty.
   */
  public static AuthorizationRequest generateAuthorizationRequest(
          AuthorizationServiceConfiguration serviceConfig,
          String username,
          String oauthClientId,
          ArrayList<String> oauthScopes,
          boolean useHttpsRedirectUri,
          String prompt,
          HashMap<String, String> additionalParameters
  ) {
    Uri redirectUri = useHttpsRedirectUri
            ? Uri.parse(OAUTH_REDIRECT_URI_HTTPS)
            : Uri.parse(OAUTH_REDIRECT_URI_SCHEMA);

    AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
        serviceConfig,
        oauthClientId,
        "code",
        redirectUri);
    builder.setScopes(oauthScopes);
    builder.setLoginHint(username);

    if (prompt != null) {
      builder.setPrompt(prompt);
    }

    if (additionalParameters != null && !additionalParameters.isEmpty()) {
      builder.setAdditionalParameters(additionalParameters);
    }

    return builder.build();
  }

  /**
   * Same request built from two endpoint URLs but returned as JSON, so it can be kept and later
   * passed to one of the String-based requestAuthorization overloads.
   */
  public static String generateAuthorizationRequest(
          String authorizationEndpoint,
          String tokenEndpoint,
          String username,
          String oauthClientId,
          ArrayList<String> oauthScopes,
          boolean useHttpsRedirectUri,
          String prompt,
          HashMap<String, String> additionalParameters) {

    AuthorizationServiceConfiguration serviceConfig =
        new AuthorizationServiceConfiguration(Uri.parse(authorizationEndpoint), Uri.parse(tokenEndpoint));

    AuthorizationRequest result = generateAuthorizationRequest(
        serviceConfig,
        username,
        oauthClientId,
        oauthScopes,
        useHttpsRedirectUri,
        prompt,
        additionalParameters
    );

    return result.jsonSerializeString();
  }

  /**
   * Returns null when no state exists. refreshToken only starts an asynchronous request, so the
   * value returned here is the token held before any refresh completes; the new token is stored
   * when tokenResponseCallback runs.
   */
  public String getValidAccessToken() {

    if (mAuthState != null) {
      if (mAuthState.getNeedsTokenRefresh()) {
        refreshToken();
      }

      // TODO: implement some kind of callback to wait for the token refresh to complete
      return mAuthState.getAccessToken();
    } else {
      return null;
    }
  }

  /**
   * Needs a configured but not yet authorized state; otherwise getServiceConfig returns null and
   * the call only logs. The result comes back through a PendingIntent.
   */
  public void requestAuthorization(String username, String oauthClientId, ArrayList<String> oauthScopes,
                                   boolean useHttpsRedirectUri, String prompt,
                                   HashMap<String, String> additionalParameters) {

    AuthorizationServiceConfiguration serviceConfig = getServiceConfig();
    if (serviceConfig == null) {
      LOG.e(TAG, "Error request authorization, service config is NULL.");
    } else {
      AuthorizationRequest authRequest = generateAuthorizationRequest(
        serviceConfig,
        username,
        oauthClientId,
        oauthScopes,
        useHttpsRedirectUri,
        prompt,
        additionalParameters
      );

      startRequestAuthorization(authRequest);
    }
  }

  /**
   * Same as above, but the result is returned to the activity's onActivityResult under request
   * code 24.
   */
  public void requestAuthorization(String username, String oauthClientId, ArrayList<String> oauthScopes,
                                   boolean useHttpsRedirectUri, String prompt,
                                   HashMap<String, String> additionalParameters, Activity activity) {

    AuthorizationServiceConfiguration serviceConfig = getServiceConfig();
    if (serviceConfig == null) {
      LOG.e(TAG, "Error request authorization, service config is NULL.");
    } else {
      AuthorizationRequest authRequest = generateAuthorizationRequest(
          serviceConfig,
          username,
          oauthClientId,
          oauthScopes,
          useHttpsRedirectUri,
          prompt,
          additionalParameters
      );

      startRequestAuthorization(authRequest, activity);
    }
  }

  /**
   * Fragment variant; the result reaches the fragment's onActivityResult under request code 24.
   */
  public void requestAuthorization(String username, String oauthClientId, ArrayList<String> oauthScopes,
                                   boolean useHttpsRedirectUri, String prompt,
                                   HashMap<String, String> additionalParameters, Fragment fragment) {

      AuthorizationServiceConfiguration serviceConfig = getServiceConfig();
      if (serviceConfig == null) {
          LOG.e(TAG, "Error request authorization, service config is NULL.");
      } else {
          AuthorizationRequest authRequest = generateAuthorizationRequest(
                  serviceConfig,
                  username,
                  oauthClientId,
                  oauthScopes,
                  useHttpsRedirectUri,
                  prompt,
                  additionalParameters
          );

          startRequestAuthorization(authRequest, fragment);
      }
  }

  /**
   * Returns the endpoints only while the state exists and is not yet authorized, which blocks a
   * second authorization over a valid one. Returns null in every other case.
   */
  private AuthorizationServiceConfiguration getServiceConfig() {

      AuthorizationServiceConfiguration serviceConfig = null;

      if (mAuthState != null) {
          if (!mAuthState.isAuthorized()) {
              serviceConfig = mAuthState.getAuthorizationServiceConfiguration();
          } else {
              LOG.e(TAG, "Already authorized, nothing to do.");
          }

      } else {
          LOG.e(TAG, "Unable got get service config - auth state is null.");
      }

      return serviceConfig;
  }

    /**
     * The string must be JSON from the static generateAuthorizationRequest; malformed input throws
     * JSONException before anything starts.
     */
    public void requestAuthorization(String authRequest, Activity activity) throws JSONException {
        startRequestAuthorization(AuthorizationRequest.jsonDeserialize(authRequest), activity);
    }

    public void requestAuthorization(String authRequest, Fragment fragment) throws JSONException {
        startRequestAuthorization(AuthorizationRequest.jsonDeserialize(authRequest), fragment);
    }

    public void requestAuthorization(String authRequest) throws JSONException {
      startRequestAuthorization(AuthorizationRequest.jsonDeserialize(authRequest));
    }

    private void startRequestAuthorization(AuthorizationRequest authRequest) {
      LOG.d(TAG, "Request authorization with: " + authRequest.jsonSerializeString());
      LOG.d(TAG, "... deliver result to pending intent");
      Intent authorizationIntent = mAuthService.getAuthorizationRequestIntent(authRequest);
      // performAuthorizationRequest launches this PendingIntent (request code 24, no flags) when
      // the flow completes.
      PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 24, authorizationIntent, 0);
      mAuthService.performAuthorizationRequest(authRequest, pendingIntent);
    }

    private void startRequestAuthorization(AuthorizationRequest authRequest, Activity fromActivity) {
      LOG.d(TAG, "Request authorization with: " + authRequest.jsonSerializeString());
      LOG.d(TAG, "... deliver result to " + fromActivity.getClass().getName());

        // The caller must pass the returned data Intent to processAuthorizationResponse, or no
        // token is ever requested.
        fromActivity.startActivityForResult(
                mAuthService.getAuthorizationRequestIntent(authRequest),
                24);
    }

    private void startRequestAuthorization(AuthorizationRequest authRequest, Fragment fromFragment) {
        LOG.d(TAG, "Request authorization with: " + authRequest.jsonSerializeString());
        LOG.d(TAG, "... deliver result to " + fromFragment.getClass().getName());

        fromFragment.startActivityForResult(
                mAuthService.getAuthorizationRequestIntent(authRequest),
                24);
    }

    /**
     * When the intent holds neither a response nor an error, nothing changes. Otherwise the old
     * state is replaced by one built from the result and saved, and the code-for-token exchange
     * starts only when a response is present.
     */
    public void processAuthorizationResponse(Intent intent) {
    AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(intent);
    AuthorizationException authorizationException = AuthorizationException.fromIntent(intent);

    LOG.i(TAG, "Processing Authorization Response ...");

    if (authorizationResponse == null && authorizationException == null) {
      LOG.e(TAG, "... response and error is null, unable to process response.");
    } else {
      mAuthState = new AuthState(authorizationResponse, authorizationException);
      persistAuthState();

      if (authorizationResponse != null) {
        exchangeToken();
      }
    }
  }

  /**
   * Uses the last authorization response kept in the state; the result arrives later in
   * tokenResponseCallback.
   */
  private void exchangeToken() {
    if (mAuthState != null) {
      if (mAuthState.isAuthorized()) {
        LOG.e(TAG, "Unable to generate access token, already authorized.");
      }

      LOG.i(TAG, String.format("Generating access token for account %s ...", mAccount.getAccountName()));

      final AuthorizationResponse authorizationResponse = mAuthState.getLastAuthorizationResponse();

      if (authorizationResponse == null) {
        LOG.e(TAG, "Error exchanging token, last authorization response is NULL.");
      } else {
        // With a client secret on the account, it is sent as a POST body parameter; without one,
        // the request carries no client authentication.
        if (mAccount.getOAuthClientSecret() != null) {
          final ClientSecretPost clientAuth = new ClientSecretPost(mAccount.getOAuthClientSecret());
          mAuthService.performTokenRequest(
              authorizationResponse.createTokenExchangeRequest(),
              clientAuth,
              tokenResponseCallback);
        } else {
          mAuthService.performTokenRequest(
              authorizationResponse.createTokenExchangeRequest(),
              tokenResponseCallback);
        }
      }
    }
  }

  /**
   * Asynchronous: the refreshed token is merged and saved in tokenResponseCallback, not before
   * this method returns. Client authentication is chosen as in exchangeToken.
   */
  public void refreshToken() {
    if (mAuthState != null) {

      // A state that was never authorized holds no refresh token, so no refresh request is made.
      if (!mAuthState.isAuthorized()) {
        LOG.e(TAG, "Unable to refresh access token, not authorized.");
        return;
      }

      LOG.i(TAG, String.format("Refreshing access token for account %s ...", mAccount.getAccountName()));

      if (mAccount.getOAuthClientSecret() != null) {
        final ClientSecretPost clientAuth = new ClientSecretPost(mAccount.getOAuthClientSecret());

        mAuthService.performTokenRequest(
            mAuthState.createTokenRefreshRequest(),
            clientAuth,
            tokenResponseCallback);
      } else {
        mAuthService.performTokenRequest(
            mAuthState.createTokenRefreshRequest(),
            tokenResponseCallback);
      }
    }
  }

  /**
   * True as soon as any state exists, authorized or not.
   */
  public boolean isConfigured() {
    return mAuthState != null;
  }

  /**
   * Replaces any existing state, and with it all tokens, by an unauthorized one for the given
   * endpoints, then saves it.
   */
  public void setConfiguration(String authorizationEndpoint, String tokeEndpoint) {
    AuthorizationServiceConfiguration serviceConfiguration =
        new AuthorizationServiceConfiguration(
            Uri.parse(authorizationEndpoint), // authorization endpoint
            Uri.parse(tokeEndpoint)
        );

    mAuthState = new AuthState(serviceConfiguration);

    persistAuthState();
  }

  /**
   * Fetches the issuer's discovery document asynchronously. On success the state is replaced and
   * saved; on failure only a log entry is written and the old state stays. The
   * TokenResponseCallback is not called in either case.
   */
  public void discoverConfiguration(String issuer) {

    LOG.i(TAG, String.format("Trying to fetch oauth config for %s ...", issuer));
    AuthorizationServiceConfiguration.fetchFromIssuer(
        Uri.parse(issuer),
        new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
          @Override
          public void onFetchConfigurationCompleted(
              AuthorizationServiceConfiguration serviceConfiguration,
              AuthorizationException ex) {

            if (ex == null && serviceConfiguration != null) {
              LOG.d(TAG, "... found configuration:");
              LOG.d(TAG, serviceConfiguration.toJsonString());

              mAuthState = new AuthState(serviceConfiguration);
              persistAuthState();

            } else {
              LOG.e(TAG, ".. failed to fetch configuration.", ex);
            }
          }
        });
  }

  /**
   * Requires a non-null mAuthState; every caller sets it first. Saves the whole account, not just
   * the OAuth field.
   */
  private void persistAuthState() {
    mAccount.setOAuthState(mAuthState.jsonSerializeString());
    mAccount.save();
  }

  /**
   * Releases the AppAuth service; it is also called from finalize.
   */
  public void dispose() {
    if (mAuthService != null) {
      mAuthService.dispose();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }
}
