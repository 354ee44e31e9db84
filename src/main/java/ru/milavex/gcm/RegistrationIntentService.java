/*
 * Subscribes the device to push messages. The static entry point checks Google Play Services,
 * stores the result under "GCM_AVAILABLE_BOOL" and, only if they are available, starts this
 * service. On the service's worker thread, onHandleIntent fetches an instance-ID token for the
 * configured sender id and posts it to the server. The response handler then stores whether the
 * server accepted it under "GCM_TOKEN_SENT_BOOL".
 */
package ru.milavex.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ru.milavex.R;
import ru.milavex.model.api.NewApi;
import ru.milavex.util.Logger;
import ru.milavex.util.PrefsUtils;

public class RegistrationIntentService extends IntentService {

    private static final Logger logger = Logger.getLogger(RegistrationIntentService.class);

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int HTTP_CONNECT_RESPONSE_TIMEOUT = 5000; //ms

    private NewApi newApi = new NewApi();

    /**
     * IntentService requires a worker-thread name, passed here to the superclass.
     */
    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks, which is fine because IntentService runs this off the main thread.
            // If it throws, the catch below logs it and neither token preference is written.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            logger.d("GCM Registration Token received");

            sendRegistrationTokenToMilavexServer(token);
        } catch (Exception e) {
            logger.e("Failed to complete token refresh", e);
        }
    }

    /**
     * Sends the GCM registration token to the server and stores whether it was accepted.
     *
     * @param token The new token.
     */
    private void sendRegistrationTokenToMilavexServer(String token) {
        // The handler runs after the POST and records the outcome, so the flag reflects the latest
        // attempt only.
        newApi.syncPost("https://www.newsportal.example/api/2.0/method/push/token.add.php", new RequestParams("token", token), new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                logger.e("Cannot send GCM token to the server: %s", responseString);

                // A transport or HTTP failure clears the flag, so later code sees the token as not
                // sent.
                PrefsUtils.putBoolean(getApplicationContext(), "GCM_TOKEN_SENT_BOOL", false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                logger.d("GCM Token add response: %s", responseString);
                // The token counts as accepted only when the body contains both substrings
                // anywhere; for example, a body of {"success":true} stores true, while a null body
                // or one missing either word stores false.
                if (responseString != null && responseString.contains("success") && responseString.contains("true")) {
                    logger.d("GCM token was successfully sent: %s", responseString);

                    PrefsUtils.putBoolean(getApplicationContext(), "GCM_TOKEN_SENT_BOOL", true);
                } else {
                    PrefsUtils.putBoolean(getApplicationContext(), "GCM_TOKEN_SENT_BOOL", false);
                }
            }
        });
    }

    /**
     * Register the device for GCM
     */
    public static void tryToSubscribeToPushNotifications(Activity activity) {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices(activity)) {
            // The availability flag is written before the service starts, so it is set even if
            // registration later fails.
            PrefsUtils.putBoolean(activity, "GCM_AVAILABLE_BOOL", true);
            final Intent intent = new Intent(activity, RegistrationIntentService.class);
            activity.startService(intent);
        } else {
            // Without Play Services the service is never started and the token-sent flag is left
            // as it was.
            PrefsUtils.putBoolean(activity, "GCM_AVAILABLE_BOOL", false);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * If it doesn't, the reason is logged.
     */
    private static boolean checkPlayServices(Activity activity) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS makes this return false; whether the error is
        // user-resolvable only changes the log line, and no resolution dialog is shown.
        final int result = googleAPI.isGooglePlayServicesAvailable(activity);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                logger.e("GCM may be resolved by user");
            } else {
                logger.e("GCM is not supported on this device.");
            }
            return false;
        }

        return true;
    }

    /**
     * Does nothing.
     */
    public static void tryToUnsubscribePushes(Activity activity){
    }
}
