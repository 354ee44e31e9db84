// Stand-in for Google Cloud Messaging's GoogleCloudMessaging, which no package registry here
// serves: only the scope constant the app passes to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
