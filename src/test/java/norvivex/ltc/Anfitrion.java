package norvivex.ltc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import norvivex.servidor.Servidor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the start and the tests: the stand-in server, the system's answers, time and screens. */
public class Anfitrion {

    static { Servidor.arranca(); }

    /** Lets the app run for ms: its background tasks really run, the main looper's clock moves on. */
    public static void espera(long ms) {
        // Each 50 ms step really sleeps, so background threads get wall time, then moves the main
        // looper's fake clock by the same 50 ms so posted callbacks fire; espera(120) runs three
        // steps, 150 ms, and espera(0) runs none.
        for (long t = 0; t < ms; t += 50) {
            // An interrupt ends the wait early, with the looper moved only as far as the steps
            // done.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits (as espera) until the condition holds, at most max ms; whether it holds. */
    public static boolean hasta(BooleanSupplier condicion, long max) {
        // The condition is tested before each 100 ms step and once more after, so with max 250
        // there are at most three steps (300 ms) and the answer reflects the state after the last
        // one.
        for (long t = 0; t < max && !condicion.getAsBoolean(); t += 100) espera(100);
        return condicion.getAsBoolean();
    }

    /** A good password: what LoginActivity's ObtieneTokenTask leaves (token, prefs, user), with the app's own
     *  calls, in the background as it runs. The user, or null if the server refused. */
    public static Usuario entra(String email, String clave) throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        // A one-element array, as the lambda may only capture effectively final locals.
        Usuario[] usuario = new Usuario[1];
        Thread hilo = new Thread(() -> {
            Utilidades.RespuestaToken r = Utilidades.ObtieneToken(ctx, email, clave, true);
            // commit writes synchronously, so the preferences are in place before the thread ends
            // and join returns.
            ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putBoolean("logueado", true)
                    .putBoolean("ultimologinOK", true).putString("email", email).putString("user", r.result.username)
                    .putString("pass", clave).putString("contenidohtml", "").commit();
            usuario[0] = Utilidades.ObtieneUsuario(ctx, r.result.username, r.result.token);
            Utilidades.GrabaUsuario(ctx, usuario[0]);
        });
        hilo.start();
        hilo.join(10000);
        // Null when the thread threw or had not finished within 10 s; join's timeout does not stop
        // the thread.
        return usuario[0];
    }

    /** The system answers the last runtime permission request: granted, or refused. */
    public static void respondePermisos(Activity actividad, boolean concede) {
        // Needs an earlier request: with none, p is null and the next line throws.
        ShadowActivity.PermissionsRequest p = shadowOf(actividad).getLastRequestedPermission();
        int[] r = new int[p.requestedPermissions.length];
        Arrays.fill(r, concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the application too makes later permission checks agree with the result
        // handed to the activity.
        if (concede) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions);
        actividad.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, r);
    }

    /** Starts the activity an intent names, as Android would, and gives it time to load. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T lanza(Intent intent, long ms) throws ClassNotFoundException {
        // Needs an explicit component: an intent without one throws here.
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T actividad = Robolectric.buildActivity(clase, intent).setup().get();
        espera(ms);
        return actividad;
    }

    /** The next activity the app asked to start, or null. */
    public static Intent siguiente() {
        // Each call takes one intent off the queue.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Robolectric gives each test its own folders, but FileProvider keeps the first test's roots in a static cache. */
    public static void carpetasNuevas() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Saves what the activity shows as target/pantallas/<name>.png. */
    public static File pantalla(Activity actividad, String nombre) throws Exception {
        View v = actividad.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, as a view not yet laid out has, so each
        // side is at least 1.
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Relative path, resolved against the test's working directory.
        File f = new File("target/pantallas/" + nombre + ".png");
        f.getParentFile().mkdirs();
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }
}
