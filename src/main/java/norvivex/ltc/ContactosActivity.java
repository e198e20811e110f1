/*
 * Hosts the contact list fragment and refreshes the stored contacts in the background. Actualiza
 * checks connectivity and starts ObtieneActualizacionUsuariosTask. That task downloads, page by
 * page, the users changed since the saved date, requesting a new token once if a page is rejected.
 * It then replaces stored entries that have the same guid and lets Utilidades sort and save the
 * list. Back on the main thread, it records the new update time, makes the fragment reload, stops
 * the refresh icon's spin and starts a credentials check.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

// Directorio de contactos fuera de la intranet: aloja ListaContactosFragment (y el detalle en tablet)
public class ContactosActivity extends AppCompatActivity {

    static String TAG = "ContactosActivity";

    Context contexto;
    ListaContactosFragment fraglista;
    DetalleContactoFragment fragdetalle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactos_activity);
        contexto = this;

        String tipo = getString(R.string.screen_type);
        if (tipo.contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            //Cambiamos el ancho al de la lista
            LinearLayout listacontactos = (LinearLayout) findViewById(R.id.LayoutListaContactos);
            // On non-phone screens the list column is sized as a percentage of screen width: 45%
            // for "tab" and 40% for any other value.
            listacontactos.getLayoutParams().width = Utilidades.Porcentaje(Utilidades.anchurapantalla(this), tipo.contentEquals("tab") ? 45 : 40);
        }

        ImageView bAtras = (ImageView) findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilidades.CerrarTeclado(ContactosActivity.this);
                finish();
            }
        });

        fraglista = ListaContactosFragment.newInstance();
        // The list fragment is replaced on every onCreate, including after rotation.
        // commitAllowingStateLoss lets the transaction run even if the activity's state was
        // already saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentlistacontactos, fraglista, "ListaContactosFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Without internet the user only sees a dialog. Nothing is downloaded and the saved date is
     * unchanged.
     */
    void Actualiza(boolean muestracirculo) {
        if (Utilidades.checkConex(contexto) != Utilidades.NOINTERNET) {
            ActualizarLista(muestracirculo);
        } else {
            Utilidades.DialogoInfo(contexto, getString(R.string.atencion), getString(R.string.senecesitaconexionainternetparaactualizar));
        }
    }

    void ActualizarLista(boolean muestracirculo) {
        new ObtieneActualizacionUsuariosTask(muestracirculo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // descarga los usuarios cambiados desde la última actualización, los mezcla con la lista y la ordena
    class ObtieneActualizacionUsuariosTask extends AsyncTask<String, Void, String> {

        /**
         * Stays null if the download is abandoned before the loop ends. onPostExecute reads that
         * as "nothing to update".
         */
        List<Usuario> listausuarios;
        boolean muestracirculo;
        ImageView bActualizar;

        ObtieneActualizacionUsuariosTask(boolean muestracirculo) {
            this.muestracirculo = muestracirculo;
        }

        @Override
        protected void onPreExecute() {
            if (muestracirculo && fraglista.vista != null) {
                bActualizar = (ImageView) fraglista.vista.findViewById(R.id.bActualizar);
                // Runs only when a spinner is requested and the fragment's view exists. It is a
                // long linear rotation (18000 degrees over 50 s) used as a spinning indicator, and
                // onPostExecute cancels it when the task ends.
                bActualizar.animate().rotation(100 * 180.0f).setDuration(50000).setInterpolator(new LinearInterpolator());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SharedPreferences preferencias = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                String token = preferencias.getString("mitoken", "");

                //Fecha de la última actualización, nunca anterior a la del fichero
                String fecha_actualiza_base = Utilidades.LeeFichero(contexto, "fecha_actualiza.txt");
                // Both dates are compared as integers, so a missing, unparsable or older saved
                // value is replaced by the bundled one. Example: saved "1600000000" and file
                // "1700000000" gives 1700000000. If the file value itself can't be parsed, the
                // catch also falls back to it.
                String fecha = preferencias.getString("fechaactualiza", fecha_actualiza_base);
                try {
                    if (!Utilidades.CadenaValida(fecha) || Integer.parseInt(fecha) < Integer.parseInt(fecha_actualiza_base))
                        fecha = fecha_actualiza_base;
                } catch (Exception e) {
                    fecha = fecha_actualiza_base;
                }
                Log.d(TAG, "fechaultimaactualizacion: " + fecha);

                //Paquetes de 200 hasta el total
                int posicion = 0, total = 5000, tam = 200;
                List<Usuario> nuevos = new ArrayList<>();
                // total starts at 5000 as an upper bound until a response reports its own total.
                // Example: with a reported total of 450, the loop requests offsets 0, 200 and 400,
                // then stops at 600.
                while (posicion < total) {
                    Utilidades.RespuestaListaUsuarios respuesta = Utilidades.ActualizaUsuarios(fecha, token, posicion, tam, contexto);

                    //token caducado: pedimos otro y repetimos una vez
                    if (respuesta == null || respuesta.status == -1) {
                        // The new token is requested with the stored email and password. If the
                        // retried page also fails, the whole update is dropped, including pages
                        // already received, and listausuarios stays null.
                        Utilidades.RespuestaToken resutoken = Utilidades.ObtieneToken(contexto, preferencias.getString("email", ""), preferencias.getString("pass", ""), false);
                        if (resutoken != null && resutoken.result != null) {
                            token = resutoken.result.token;
                            respuesta = Utilidades.ActualizaUsuarios(fecha, token, posicion, tam, contexto);
                        }
                        if (respuesta == null || respuesta.status == -1)
                            return null;
                    }

                    // A reported total of 0 keeps the previous bound instead of ending the loop.
                    if (respuesta.total != 0)
                        total = respuesta.total;
                    nuevos.addAll(respuesta.result);
                    posicion = posicion + tam;
                }
                // An empty result means nothing changed. The early return leaves the stored list
                // alone, and onPostExecute skips the date and the refresh because the size is 0.
                listausuarios = nuevos;
                if (listausuarios.size() == 0)
                    return null;

                //Sustituimos los que ya estaban (mismo guid) y añadimos los nuevos
                List<Usuario> lista = Utilidades.RecuperaUsuarios(contexto);
                if (lista == null)
                    lista = new ArrayList<>();
                List<String> guids = new ArrayList<>();
                for (Usuario usuario : listausuarios)
                    guids.add(usuario.guid);
                // The loop runs backwards so that removing index n doesn't shift the indices still
                // to be visited. guids is a List, so each contains call scans it linearly.
                for (int n = lista.size() - 1; n >= 0; n--) {
                    if (guids.contains(lista.get(n).guid))
                        lista.remove(n);
                }
                lista.addAll(listausuarios);
                Utilidades.OrdenaContactos(contexto, lista); // ordena y graba

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String resultado) {
            if (listausuarios != null && listausuarios.size() > 0) {
                Log.d(TAG, "TOTAL tam lista usuarios actualizacion: " + listausuarios.size());

                SharedPreferences.Editor editor = getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit();
                // The update time is stored as Unix seconds in a string, the same form that
                // Integer.parseInt reads on the next run.
                editor.putString("fechaactualiza", String.valueOf(System.currentTimeMillis() / 1000));
                editor.commit();

                fraglista.RefrescaListayOrdena();
            }

            // bActualizar is set only when the spinner was started. The credentials check that
            // follows runs after every update attempt, whether or not anything changed.
            if (bActualizar != null)
                bActualizar.animate().cancel();

            //Comprobamos las credenciales
            new Utilidades.TaskCheckCredenciales(contexto).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
