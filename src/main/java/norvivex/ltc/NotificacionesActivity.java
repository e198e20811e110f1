/*
 * Shows the notifications list by hosting a notifications fragment, and clears the "new" flag on
 * every stored push message when the screen is destroyed. On first creation, onCreate adds the
 * fragment under the tag "fragNotificaciones". When the activity is recreated, it looks that
 * fragment up by the same tag, so a second copy is never added. The stored list is read and
 * written back through Utilidades.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class NotificacionesActivity extends AppCompatActivity {

    static String TAG = "NotificacionesActivity";

    Context contexto;

    NotificacionesFragment fragNotificaciones;

    boolean esintranet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String valordim = getString(R.string.screen_type);

        setContentView(R.layout.notificaciones);

        contexto = this;

        Utilidades.TextoBarraEstado(this,false);

        // If the launching intent has no "esintranet" extra, the value defaults to false.
        esintranet = getIntent().getBooleanExtra("esintranet", false);

        // Impone orientación según tipo de pantalla
        if (valordim.contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }


        if (savedInstanceState == null) {

            fragNotificaciones = new NotificacionesFragment();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentNotificaciones, fragNotificaciones,"fragNotificaciones")
                    .commitAllowingStateLoss();

        } else {
            fragNotificaciones = (NotificacionesFragment) getSupportFragmentManager().findFragmentByTag("fragNotificaciones");
        }


    }



    @Override
    public void onDestroy(){
        super.onDestroy();
        // onDestroy also runs when the activity is recreated for a configuration change, so the
        // flags are cleared then too, not only when the user leaves.
        CambioNuevasNotificaciones();
    }


    // Marca todas las notificaciones como no nuevas y graba la lista
    void CambioNuevasNotificaciones(){
        ArrayList<DataFirebase> lista = Utilidades.RecuperaListaPush(contexto);
        // A null or empty list leaves storage untouched, because nothing is written back.
        if (lista!=null&&lista.size()!=0){
            for (int i = 0; i < lista.size(); i++) {
                DataFirebase unmensaje = lista.get(i);
                unmensaje.nueva = false;
                lista.set(i,unmensaje);
            }
            Utilidades.GrabaListaPush(contexto,lista);
        }
    }

}
