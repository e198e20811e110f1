package norvivex.ltc;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android's launcher would (README: start command), with the stand-in server.
 * SplashActivity, the permissions the system grants, then every activity the app moves on to by itself;
 * each is printed and its screen saved under target/pantallas/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arranca() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("norvivex.ltc", SplashActivity.class.getName());
        Activity actividad = Anfitrion.lanza(intent, 500);
        for (int n = 1; actividad != null && n < 10; n++) {
            System.out.println("Actividad: " + actividad.getClass().getSimpleName());
            System.out.println("Pantalla: " + Anfitrion.pantalla(actividad, n + "-" + actividad.getClass().getSimpleName()));
            if (actividad instanceof SplashActivity) Anfitrion.respondePermisos(actividad, true);
            Anfitrion.espera(3000);
            Intent siguiente = Anfitrion.siguiente();
            while (siguiente != null && siguiente.getComponent() == null) {
                System.out.println("Intent fuera de la app: " + siguiente);
                siguiente = Anfitrion.siguiente();
            }
            actividad = siguiente == null ? null : Anfitrion.lanza(siguiente, 3000);
        }
    }
}
