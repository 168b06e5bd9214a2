package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;

/**
 * Stand-in for Google Play services: GCM. register gives a registration id made from the app's
 * package and the sender ids (the same pair always gives the same id); getMessageType reads the
 * intent's "message_type" extra, which GCM leaves out for a regular message ("gcm").
 */
public class GoogleCloudMessaging {

    private final Context context;

    GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Never touches the network or throws; GCM's register blocks on a server call and throws
     * IOException when that fails.
     */
    public String register(String... senderIds) throws IOException {
        String id = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
        return Base64.encodeToString(id.getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
