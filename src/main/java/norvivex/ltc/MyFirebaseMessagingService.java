/*
 * Receives Firebase Cloud Messaging pushes and logs the sender, the data map and any notification
 * fields, then wraps the data map in a DataFirebase stamped with the arrival time and hands it to
 * Utilidades.GestionMensajePush.
 */
package norvivex.ltc;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingServ";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification fields are read only inside this null check, because data-only messages
            // carry no notification payload.
            Log.d(TAG, "Message Notification ID: " + remoteMessage.getMessageId());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
        }

        // Convierto los datos del mensaje y los gestiono
        Log.d(TAG, "MSG getData: " + remoteMessage.getData().toString());
        DataFirebase datafirebase = new DataFirebase(remoteMessage.getData());
        // Arrival time is in epoch milliseconds from the device clock, taken when this callback
        // runs rather than when the message was sent.
        datafirebase.tiempo_recepcion= Calendar.getInstance().getTimeInMillis();
        Log.d(TAG, "URL imagen: " + datafirebase.imagen);

        // Passes this service as the context for handling the message.
        Utilidades.GestionMensajePush(this, datafirebase);
    }

}
