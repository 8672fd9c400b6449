/*
 * Runs a Google OAuth2 authorization-code login with PKCE and returns the resulting access token
 * to the activity that started it. A caller starts it through requestToken. The first button opens
 * the authorization URL in a browser, and the second button sends the code typed into the edit
 * field to the token endpoint in a background task. The code verifier made in onCreate is shared
 * by the authorization request and the code exchange. Once the server returns a refresh token, the
 * second button sends refresh requests instead, and a successful task finishes the activity with
 * the token as a result extra.
 */
package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.brirono.android.r2mail2.BuildConfig;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.CryptoUtil;
import at.brirono.android.r2mail2.tasks.BasicAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2LoginActivity extends BasicFragmentActivity {
	private static String TAG = "at.brirono.android.r2mail2.activity.OAuth2LoginActivity";

	private static String GOOGLE_API_ANDROID_CLIENT_ID = "<GOOGLE_API_ANDROID_CLIENT_ID>";
	//OAuth client id for Debug Builds
	private static String GOOGLE_API_ANDROID_CLIENT_DEBUG_ID = "<GOOGLE_API_ANDROID_CLIENT_DEBUG_ID>";
	private static String GOOGLE_AUTHORIZATION_SERVER_URL = "https://accounts.google.com/o/oauth2/auth";
	private static String GOOGLE_AUTHORIZATION_SERVER_URL_V2 = "https://accounts.google.com/o/oauth2/v2/auth";
	private static String GOOGLE_TOKEN_SERVER_URL = "https://accounts.google.com/o/oauth2/token";
	private static String GOOGLE_TOKEN_SERVER_URL_V4 = "https://www.googleapis.com/oauth2/v4/token";
	private static String GOOGLE_MAIL_SCOPE = "https://mail.google.com/";
	private static String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob:/oauth2redirect";
	private static String OAUTH_REDIRECT_URI = "com.example.android.oauth2:/oauth2redirect";

	private static String REDIRECT_URI_ROOT = "urn:ietf:wg:oauth:2.0:oob";
	private static String OAUTH_REDIRECT_URI_ROOT = "com.example.android.oauth2";

	/**
	 * Extra key under which exit_ok stores the access token in the RESULT_OK intent.
	 */
	public static String RETURN_KEY_TOKEN = "at.brirono.android.outh2.token";
	private Intent returnIntent = new Intent();

	/**
	 * Sent as code_challenge in the browser request and again as code_verifier in the exchange, so
	 * both must see the same value.
	 */
	private String codeVerifier = null;
	/**
	 * Stays null until a token response carries one. It is written on the task's background thread
	 * and read by the refresh button's click handler on the UI thread.
	 */
	private String refreshToken = null;

	private EditText accessTokenEdit;
	private TextView refreshTokenResult;

	public static void requestToken(final Activity activity) {
		final Intent intent = new Intent();
		intent.setClass(activity, OAuth2LoginActivity.class);
		// The caller receives the outcome in its onActivityResult under request code 24.
		activity.startActivityForResult(intent, 24);
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R2Mail2.THEME_ID);
		setContentView(R.layout.dialog_oauth2_login);

		// One verifier per login. The authorization request and the code exchange must send the same
		// value, so a recreated screen takes it over from its saved state.
		codeVerifier = savedInstanceState != null ? savedInstanceState.getString("codeVerifier")
				: CryptoUtil.getPasswordAlphaNumeric(128);

		Button requestTokenBtn = (Button) findViewById(R.id.oauth2_login_request_button);
		requestTokenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGoogleOAuth2Request();
			}
		});
		accessTokenEdit = (EditText) findViewById(R.id.oauth2_login_access_token_edit);
		Button refreshTokenBtn = (Button) findViewById(R.id.oauth2_login_refresh_token_button);
		refreshTokenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a stored refresh token, the field's text is treated as an authorization
				// code. After the first successful exchange stores one, every click refreshes
				// instead and ignores the field.
				if (refreshToken == null) {
					getGoogleOAuth2AccessToken(accessTokenEdit.getText().toString());
				} else {
					refreshGoogleOAuth2Token(refreshToken);
				}
			}
		});
		refreshTokenResult = (TextView) findViewById(R.id.oauth2_login_access_token_textview);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("codeVerifier", codeVerifier);
	}

	/**
	 * Reached only from onPostExecute after a successful task; it hands the token back and closes
	 * the screen.
	 */
	private void exit_ok(final String token) {
		returnIntent.putExtra(RETURN_KEY_TOKEN, token);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void exit_error() {
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}


	private void startGoogleOAuth2Request() {
		Uri uri = Uri.parse(GOOGLE_AUTHORIZATION_SERVER_URL_V2);

		// With method plain the challenge is the verifier itself. The redirect_uri here must equal
		// the one sent in the exchange, or the token server rejects the code.
		uri = uri.buildUpon()
		         .appendQueryParameter("client_id", BuildConfig.DEBUG ? GOOGLE_API_ANDROID_CLIENT_DEBUG_ID : GOOGLE_API_ANDROID_CLIENT_ID)
		         .appendQueryParameter("scope", GOOGLE_MAIL_SCOPE)
		         .appendQueryParameter("redirect_uri", REDIRECT_URI_ROOT)
		         .appendQueryParameter("response_type", "code")
		         .appendQueryParameter("code_challenge", codeVerifier)
		         .appendQueryParameter("code_challenge_method", "plain")
		         .build();

		// Only a browser is opened; the code comes back to the user out of band and reaches this
		// screen only by being typed in.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
	}

	private void getGoogleOAuth2AccessToken(String authCode) {
		// The true flag makes the task send the text as an authorization code rather than a
		// refresh token.
		final RefreshOAuth2TokenTask task = new RefreshOAuth2TokenTask(this, -1, authCode, true);
		task.execute();
	}

	private void refreshGoogleOAuth2Token(String refreshCode) {
		final RefreshOAuth2TokenTask task = new RefreshOAuth2TokenTask(this, -1, refreshCode, false);
		task.execute();
	}

	/**
	 * Declared as an inner class so it can read codeVerifier, store refreshToken and call exit_ok
	 * on the enclosing activity.
	 */
	class RefreshOAuth2TokenTask extends BasicAsyncTask {

		/**
		 * Holds either the authorization code or the refresh token, as chosen by isInitialAuth.
		 */
		private final String accessToken;
		private final boolean isInitialAuth;
		private String oauthToken;

		public RefreshOAuth2TokenTask(final Context context, final int initialMessage, final String accessToken, final boolean isInitialAuth) {
			super(context, initialMessage);
			this.accessToken = accessToken;
			this.isInitialAuth = isInitialAuth;
		}

		@Override
		protected BasicAsyncTaskResult doInBackground(final Void... voids) {
			BasicAsyncTaskResult result = new BasicAsyncTaskResult();

			// A null or empty input fails at once, without opening a connection.
			if (accessToken != null && accessToken.length() > 0) {

				try {
					URL url = new URL(GOOGLE_TOKEN_SERVER_URL_V4);
					final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.connect();

					//TODO Verify Authcode
					HashMap<String, String> params = new HashMap<String, String>();
					// Uses the same client id as the authorization request, which the token server
					// requires for the exchange.
					params.put("client_id", BuildConfig.DEBUG ? GOOGLE_API_ANDROID_CLIENT_DEBUG_ID : GOOGLE_API_ANDROID_CLIENT_ID);

					//We received the authCode on the initial OAuth Request
					if (isInitialAuth) {
						params.put("code", accessToken);
						params.put("redirect_uri", REDIRECT_URI_ROOT);
						params.put("grant_type", "authorization_code");
						params.put("code_verifier", codeVerifier);
						//Refresh the token
					} else {
						params.put("refresh_token", accessToken);
						params.put("grant_type", "refresh_token");
					}

					// For a refresh, this yields a body such as
					// grant_type=refresh_token&refresh_token=abc, with pairs in HashMap order.
					String payload = getPostDataString(params);

					final OutputStreamWriter streamWriter = new OutputStreamWriter(conn.getOutputStream());
					streamWriter.write(payload);
					streamWriter.flush();
					streamWriter.close();

					// Reading the status completes the request. Any status other than 200 fails
					// the task and records the code and message.
					int statusCode = conn.getResponseCode();

					switch (statusCode) {
						case HttpURLConnection.HTTP_OK:
							JSONObject response = new JSONObject(readResponse(conn.getInputStream()));
							// Refresh responses may omit this field; in that case the stored
							// refresh token is kept.
							if (response.has("refresh_token")) {
								refreshToken = response.getString("refresh_token");
							}
							// A missing access_token, expires_in or token_type throws
							// JSONException before setSuccess(true) is reached, so the task then
							// counts as failed.
							oauthToken = response.getString("access_token");
							int expiresInSeconds = response.getInt("expires_in");
							String tokenType = response.getString("token_type");
							result.setSuccess(true);
							break;
						default:
							result.setSuccess(false);
							result.setError("HTTP Error " + statusCode + ": " + conn.getResponseMessage());
							break;
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					result.setError(e.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					result.setError(e.toString());
				} catch (ProtocolException e) {
					e.printStackTrace();
					result.setError(e.toString());
				} catch (IOException e) {
					e.printStackTrace();
					result.setError(e.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					result.setError(e.toString());
				}
			} else {
				result.setSuccess(false);
				result.setError("Empty access token!");
			}


			return result;
		}

		@Override
		protected void onPostExecute(BasicAsyncTaskResult result) {
			super.onPostExecute(result);
			// On failure the activity stays open, so the user can try again.
			if (result.finishedSuccessful()) {
				exit_ok(oauthToken);
			}
		}

		private String readResponse(InputStream is) throws IOException {
			// An empty string makes the JSONObject constructor throw JSONException, which the
			// caller then reports as an error.
			if (is == null) {
				return "";
			}
			final BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			final StringBuilder sb = new StringBuilder();
			String inputLine;
			// readLine drops line breaks, so the lines are joined directly; JSON parsing does not
			// need them.
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
			return sb.toString();
		}

		// Builds an application/x-www-form-urlencoded body from the map
		private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder();
			boolean first = true;
			// HashMap order is unspecified, but the order of pairs in a form body has no meaning.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (first)
					first = false;
				else
					result.append("&");

				String encoding = "UTF-8";

				// URLEncoder applies form encoding, so "a b/c" becomes "a+b%2Fc".
				result.append(URLEncoder.encode(entry.getKey(), encoding));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue(), encoding));
			}

			return result.toString();
		}
	}
}
