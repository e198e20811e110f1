package norvivex.ltc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android's launcher would (README: start command), with the stand-in server.
 * SplashActivity, the permissions the system grants, then every activity the app moves on to by itself;
 * each is printed and its screen saved under target/pantallas/ (with its drawer menu open, where it has one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arranca() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("norvivex.ltc", SplashActivity.class.getName());
        Activity actividad = Anfitrion.lanza(intent, 500);
        // At most nine screens (n from 1 to 9), so two activities that start each other still end
        // the walk.
        for (int n = 1; actividad != null && n < 10; n++) {
            System.out.println("Actividad: " + actividad.getClass().getSimpleName());
            System.out.println("Pantalla: " + Anfitrion.pantalla(actividad, n + "-" + actividad.getClass().getSimpleName()));
            // Granting here is what lets SplashActivity move on.
            if (actividad instanceof SplashActivity) Anfitrion.respondePermisos(actividad, true);
            View menu = actividad.findViewById(R.id.bMenu);
            if (menu != null) { // the drawer menu, as the menu button opens it
                menu.performClick();
                Anfitrion.espera(1000);
                System.out.println("Pantalla: " + Anfitrion.pantalla(actividad, n + "-" + actividad.getClass().getSimpleName() + "-menu"));
            }
            // Three seconds on both clocks for the app to start its next activity by itself.
            Anfitrion.espera(3000);
            Intent siguiente = Anfitrion.siguiente();
            // An intent with no component leaves the app (lanza needs a class name); it is printed
            // and the queue is read on.
            while (siguiente != null && siguiente.getComponent() == null) {
                System.out.println("Intent fuera de la app: " + siguiente);
                siguiente = Anfitrion.siguiente();
            }
            actividad = siguiente == null ? null : Anfitrion.lanza(siguiente, 3000);
        }
    }
}
