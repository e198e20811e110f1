// Stand-in for Firebase Cloud Messaging (firebase-messaging): a received push message, built from the FCM Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    final Bundle bundle;

    // Claves como las entrega FCM: "from", "google.message_id", "gcm.notification.title/body"; el resto son datos
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    /**
     * Unlike FCM, which also leaves out collapse_key and message_type, this stub keeps those keys
     * in the data map.
     */
    public Map<String, String> getData() {
        Map<String, String> datos = new HashMap<>();
        for (String clave : bundle.keySet()) {
            if (!clave.equals("from") && !clave.startsWith("google.") && !clave.startsWith("gcm.") && bundle.get(clave) instanceof String)
                datos.put(clave, bundle.getString(clave));
        }
        return datos;
    }

    public Notification getNotification() {
        if (bundle.getString("gcm.notification.title") == null && bundle.getString("gcm.notification.body") == null) return null;
        return new Notification();
    }

    public class Notification {

        public String getTitle() {
            return bundle.getString("gcm.notification.title");
        }

        public String getBody() {
            return bundle.getString("gcm.notification.body");
        }
    }
}
