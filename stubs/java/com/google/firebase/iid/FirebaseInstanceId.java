// Stand-in for Firebase Instance ID (firebase-iid): this install's push token, made once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instancia;
    private final Context contexto;

    private FirebaseInstanceId(Context contexto) {
        this.contexto = contexto;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instancia == null) {
            try {
                // Como FirebaseApp, toma el contexto de la aplicacion en marcha
                instancia = new FirebaseInstanceId((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instancia;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = contexto.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
