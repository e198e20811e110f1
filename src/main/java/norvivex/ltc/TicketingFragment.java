/*
 * Offers the same help-desk menu as TicketingActivity, but as a fragment that takes its context
 * and its intranet flag from the hosting activity. onCreateView inflates the shared layout, sets
 * enintranet by checking whether the host's simple class name is IntranetActivity, and wires the
 * back arrow to the host's home navigation. The three entries check connectivity on each tap, then
 * either show an info dialog or start CrearIncidenciaActivity or ListaIncidenciasActivity with the
 * esintranet extra. onResume resets cerrarincidencia to false.
 */
package norvivex.ltc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class TicketingFragment extends Fragment {
    /**
     * Host activity captured in onCreateView and used as the context for every dialog, intent and
     * preferences call; onResume relies on it, which works because onCreateView runs before
     * onResume.
     */
    Activity fragmentactivity;
    View view;

    static String TAG = "TicketingFragment";
    boolean enintranet = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentactivity = super.getActivity();

        view = inflater.inflate(R.layout.incidencia_opciones, container, false);
        try {
            // Reset before detection so a recreated view never keeps a stale true; if the host is
            // null, getClass throws, the catch logs it, and the flag stays false.
            enintranet = false;
            String clase = fragmentactivity.getClass().getSimpleName();
            // Compared by simple name: a host named IntranetActivity gives true, while
            // MainActivity or any other host leaves false.
            if (clase.contentEquals("IntranetActivity")) {
                enintranet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ImageView btAtras = view.findViewById(R.id.bAtras);
        btAtras.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the intranet host first; if the host is not an IntranetActivity the cast
                // throws ClassCastException and the catch sends the user to MainActivity's home
                // instead.
                try {
                    ((IntranetActivity) fragmentactivity).LanzaHome();
                } catch (Exception e) {
                    e.printStackTrace();
                    ((MainActivity) fragmentactivity).RetornaHome();
                }
            }
        });
        Utilidades.Estadisticas(fragmentactivity, "Entrada HelpDesk", null);
        RelativeLayout btCrearIncidencia = view.findViewById(R.id.LayoutCrearIncidencia);
        btCrearIncidencia.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                int estadoconex = Utilidades.checkConex(fragmentactivity);
                if (estadoconex == Utilidades.NOINTERNET) {
                    String ATENCION = getString(R.string.info);
                    String msg = getString(R.string.sinconexionainternet);
                    Utilidades.DialogoInfo(fragmentactivity, ATENCION, msg);
                } else {
                    Intent donde = new Intent(fragmentactivity, CrearIncidenciaActivity.class);
                    // true selects the incident form; the request entry below sends false to the
                    // same activity.
                    donde.putExtra("esincidencia", true);
                    donde.putExtra("esintranet", enintranet);
                    fragmentactivity.startActivity(donde);
                }
            }
        });

        RelativeLayout btCrearSolicitud = view.findViewById(R.id.LayoutCrearSolicitud);
        btCrearSolicitud.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                int estadoconex = Utilidades.checkConex(fragmentactivity);
                if (estadoconex == Utilidades.NOINTERNET) {
                    String ATENCION = getString(R.string.info);
                    String msg = getString(R.string.sinconexionainternet);
                    Utilidades.DialogoInfo(fragmentactivity, ATENCION, msg);
                } else {
                    Intent donde = new Intent(fragmentactivity, CrearIncidenciaActivity.class);
                    // false selects the request form in the activity the incident entry also uses.
                    donde.putExtra("esincidencia", false);
                    donde.putExtra("esintranet", enintranet);
                    fragmentactivity.startActivity(donde);
                }
            }
        });
        RelativeLayout btListaPeticiones = view.findViewById(R.id.LayoutListaPeticiones);
        btListaPeticiones.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                int estadoconex = Utilidades.checkConex(fragmentactivity);
                if (estadoconex == Utilidades.NOINTERNET) {
                    String ATENCION = getString(R.string.info);
                    String msg = getString(R.string.sinconexionainternet);
                    Utilidades.DialogoInfo(fragmentactivity, ATENCION, msg);
                } else {
                    Intent donde = new Intent(fragmentactivity, ListaIncidenciasActivity.class);
                    donde.putExtra("esintranet", enintranet);
                    fragmentactivity.startActivity(donde);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the activity, this writes on every resume without checking; the outcome is the
        // same, with cerrarincidencia false afterwards.
        fragmentactivity.getSharedPreferences("preferencias", Activity.MODE_PRIVATE).edit().putBoolean("cerrarincidencia", false).apply();
    }
}
