package norvivex.ltc;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Firebase - Refreshed token");

        // Send the Instance ID token to the app server.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the token and registers it for push, as guest or for the logged-in user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
        String pushtoken = prefs.getString("pushtoken", "");

        if ((Utilidades.CadenaValida(token)) && (!pushtoken.contentEquals(token))) {
            // guardo token para compobacion
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pushtoken", token);
            editor.apply();

            boolean logueado = prefs.getBoolean("logueado", false);
            if (!logueado) {
                Utilidades.RegistroPush(this, "guest", token);
                Log.v(TAG, "Firebase - Registro Invitado");
            } else {
				Usuario usuario = Utilidades.RecuperaUsuario(this);
                if (usuario != null)
                	Utilidades.RegistroPushUsuario(this, usuario, token);
			}
        }
    }
}
