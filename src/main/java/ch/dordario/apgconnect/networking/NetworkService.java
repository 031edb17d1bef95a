/*
 * Handles each queued intent on JobIntentService's background thread and skips it when the user is
 * opted out. Otherwise it builds one JSON body from the SDK's token, app instance ID and session
 * ID plus the event's values. It POSTs that body to the apg_server_url resource and saves any
 * "keywords" in the JSON answer for AdManager. A failed call is logged and the event is dropped.
 */
package ch.dordario.apgconnect.networking;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ch.dordario.apgconnect.APGSDKManager;
import ch.dordario.apgconnect.R;
import ch.dordario.apgconnect.ad.AdManager;
import ch.dordario.apgconnect.logging.Logger;
import ch.dordario.apgconnect.logging.Logger.LogCategory;
import ch.dordario.apgconnect.optout.OptOutHelper;

/** POSTs each enqueued event as one JSON object to the SDK's server, unless the user opted out. */
public class NetworkService extends JobIntentService {

	@Override
	@SuppressWarnings("deprecation") // getSerializableExtra(String, Class) needs API 33
	protected void onHandleWork(Intent intent) {
		Context context = getApplicationContext();
		// This check may block on Google Play services, which is allowed here off the main thread.
		if (OptOutHelper.isOptedOut(context)) {
			Logger.log(LogCategory.NETWORK, "Opted out, event not sent");
			return;
		}
		HttpURLConnection connection = null;
		try {
			JSONObject json = new JSONObject();
			if (intent.hasExtra("networkCallType")) {
				json.put("type", intent.getIntExtra("networkCallType", 0));
			}
			json.put("token", APGSDKManager.getAPIToken());
			json.put("app_instance_id", AppInstanceStore.getAppInstanceId(context));
			json.put("session_id", APGSDKManager.getSessionID());
			// Event values are added last, so an event key such as "session_id" replaces the SDK's
			// own value.
			NetworkCallEvent event = (NetworkCallEvent) intent.getSerializableExtra("networkCallEventPayload");
			if (event != null) {
				for (Map.Entry<String, String> value : event.getValues().entrySet()) {
					json.put(value.getKey(), value.getValue());
				}
			}

			URL url = new URL(getString(R.string.apg_server_url));
			Logger.log(LogCategory.NETWORK, "POST " + url + ": " + json);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}

			StringBuilder body = new StringBuilder();
			// getInputStream throws IOException for an HTTP error status, so error answers end in
			// the catch below and are never parsed.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					body.append(line);
				}
			}
			Logger.log(LogCategory.NETWORK, "Response " + connection.getResponseCode() + ": " + body);
			// An empty or non-JSON answer throws JSONException. The event was still delivered;
			// only the keywords stay unchanged.
			JSONObject answer = new JSONObject(body.toString());
			if (answer.has("keywords")) {
				AdManager.setKeywords(context, answer.getString("keywords"));
			}
		} catch (IOException | JSONException e) {
			Logger.warn(LogCategory.NETWORK, "Network call failed: " + e);
		} finally {
			if (connection != null) {
				// Runs after success and failure alike and releases the connection.
				connection.disconnect();
			}
		}
	}
}
