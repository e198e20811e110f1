/*
 * Hosts the contact list as a child fragment, sizes its pane on wider screens, and refreshes
 * contacts from the server in a background task. The task downloads users changed since a stored
 * date in pages of 200, logging in again once when a page fails. Back on the main thread it stores
 * a new date, drops existing entries that share a guid with downloaded users, merges and sorts the
 * adapter's list by surname, saves it and redraws. Refreshes, onResume and configuration changes
 * all reach into the child list fragment, so onCreateView must have run first.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactosFragment extends Fragment {

    static String TAG = "ContactosFragment";

    IntranetActivity fragmentactivity;
    /**
     * Child list fragment created in onCreateView; the refresh task reads its view and mutates its
     * adapter's list directly.
     */
    ListaContactosFragment fraglista;
    /**
     * Only read here, to forward configuration changes when non-null; this class never assigns it.
     */
    DetalleContactoFragment fragdetalle;
    View vista = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentactivity = (IntranetActivity) super.getActivity();
        vista = inflater.inflate(R.layout.contactos, container, false);

        // screen_type is a resource string: on "phone" the list keeps its layout width, on "tab"
        // Porcentaje gets the screen width and 45, and any other value gets 40.
        String tipo = getString(R.string.screen_type);
        if (!tipo.contentEquals("phone")) {
            //Cambiamos el ancho al de la lista
            LinearLayout listacontactos = (LinearLayout) vista.findViewById(R.id.LayoutListaContactos);
            if (tipo.contentEquals("tab")) {
                listacontactos.getLayoutParams().width = Utilidades.Porcentaje(Utilidades.anchurapantalla(fragmentactivity), 45);

            } else {
                listacontactos.getLayoutParams().width = Utilidades.Porcentaje(Utilidades.anchurapantalla(fragmentactivity), 40);

            }
        }

        // The result is discarded here; Actualiza uses the same call to decide whether a refresh
        // may start.
        Utilidades.checkConex(fragmentactivity);


        fraglista = ListaContactosFragment.newInstance();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Replacing by tag in the child manager puts a fresh list fragment in the container on
        // each view creation; commitAllowingStateLoss lets the commit go through even after state
        // has been saved.
        ft.replace(R.id.fragmentlistacontactos, fraglista, "ListaContactosFragment");
        ft.commitAllowingStateLoss();

        ImageView bAtras = (ImageView) vista.findViewById(R.id.bAtras);

        // True only when the host class is exactly IntranetActivity, not a subclass, although the
        // cast above accepts subclasses; only then does the back button show the menu icon and its
        // label.
        if(fragmentactivity.getClass().getSimpleName().contentEquals("IntranetActivity")){
            bAtras.setImageResource(R.drawable.menu_azul);
            vista.findViewById(R.id.textobotonmenu).setVisibility(View.VISIBLE);
        }

        // The button hides the keyboard and opens the host's left drawer; it never pops the back
        // stack.
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Atras contactos");
                Utilidades.CerrarTeclado(fragmentactivity);
                DrawerLayout mydrawer = (DrawerLayout) fragmentactivity.findViewById(R.id.drawer_layout);
                mydrawer.openDrawer(Gravity.LEFT);
            }
        });
        return vista;

    }

    /**
     * Starts the refresh only when there is a connection, otherwise shows a dialog;
     * ActualizarLista starts the same task with no check. muestracirculo decides whether the
     * refresh button spins.
     */
    void Actualiza(boolean muestracirculo){
        int respuesta = Utilidades.checkConex(fragmentactivity);
        if (respuesta != Utilidades.NOINTERNET) {
            ObtieneActualizacionUsuariosTask task = new ObtieneActualizacionUsuariosTask(muestracirculo);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            Utilidades.DialogoInfo(fragmentactivity, getString(R.string.atencion), getString(R.string.senecesitaconexionainternetparaactualizar));
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String tipo = getString(R.string.screen_type);

        // Same width rule as onCreateView, recomputed so the pane follows the new screen width;
        // relies on vista kept from onCreateView.
        if (!tipo.contentEquals("phone")) {
            //Cambiamos el ancho al de la lista
            LinearLayout listacontactos = (LinearLayout) vista.findViewById(R.id.LayoutListaContactos);
            if (tipo.contentEquals("tab")) {
                listacontactos.getLayoutParams().width = Utilidades.Porcentaje(Utilidades.anchurapantalla(fragmentactivity), 45);

            } else {
                listacontactos.getLayoutParams().width = Utilidades.Porcentaje(Utilidades.anchurapantalla(fragmentactivity), 40);

            }
        }

        if (fragdetalle != null) {
            fragdetalle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls the child's onResume directly; fraglista must already have been set by
        // onCreateView.
        fraglista.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void ActualizarLista(boolean muestracirculo) {
        ObtieneActualizacionUsuariosTask task = new ObtieneActualizacionUsuariosTask(muestracirculo);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Eliminamos de la lista los usuarios nuevos que ya existen para actualizarlos
    void RefrescaUsuariosNuevos(List<Usuario> listanuevos){
        // Matches by guid with contentEquals; called from onPostExecute before the downloaded
        // users are appended, so the downloaded copy of a matching user is the one that ends up in
        // the list.
        for (int i=0; i<listanuevos.size(); i++){
            for (int n=0; n< fraglista.contactosAdapter.listacontactos.size(); n++){
                if (fraglista.contactosAdapter.listacontactos.get(n).guid.contentEquals(listanuevos.get(i).guid)){
                    fraglista.contactosAdapter.listacontactos.remove(n);
                }
            }
        }
    }

    /**
     * One run is one incremental sync. listausuarios carries the result from the background thread
     * to onPostExecute: null means failure, an empty list means nothing changed.
     */
    class ObtieneActualizacionUsuariosTask extends AsyncTask<String, Void, String> {

        List<Usuario> listausuarios;
        boolean muestracirculo;
        ImageView bActualizar;

        ObtieneActualizacionUsuariosTask(boolean muestracirculo) {
            this.muestracirculo = muestracirculo;
        }

        @Override
        protected void onPreExecute() {
            // 100 half-turns, 18000 degrees, over 50 seconds with a linear rate, make the refresh
            // icon spin until onPostExecute cancels it. bActualizar is only looked up here, under
            // this flag.
            if (muestracirculo) {
                bActualizar = (ImageView) fraglista.vista.findViewById(R.id.bActualizar);
                bActualizar.animate().rotation(100 * 180.0f).setDuration(50000)
                        .setInterpolator(new LinearInterpolator());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SharedPreferences preferencias = fragmentactivity.getSharedPreferences("preferencias",Context.MODE_PRIVATE);

                String token = preferencias.getString("mitoken", "");
                // An invalid stored token becomes an empty string, so later calls receive a string
                // rather than null.
                if (!Utilidades.CadenaValida(token)) {
                    token = "";
                }

                //Obtenemos la fecha de ultima actualizacion del fichero.
                String fecha_actualiza_base = Utilidades.LeeFichero(fragmentactivity, "fecha_actualiza.txt");
                //Ahora comprobamos la fecha almacenada en preferencias
                String fecha_ultima_actualizacion = preferencias.getString("fechaactualiza", fecha_actualiza_base);
                try {
                    // The stored date is kept only when it is valid, parses as an integer and is
                    // not older than the file's date. Stored 1700 with file 1600 keeps 1700;
                    // stored 1500 becomes 1600. A parse failure on either value also falls back to
                    // the file's date.
                    if (!Utilidades.CadenaValida(fecha_ultima_actualizacion) || Integer.parseInt(fecha_ultima_actualizacion) < Integer.parseInt(fecha_actualiza_base)) {
                        fecha_ultima_actualizacion = fecha_actualiza_base;
                    }
                } catch (Exception e) {
                    fecha_ultima_actualizacion = fecha_actualiza_base;
                    e.printStackTrace();
                }
                Log.d(TAG, "fechaultimaactualizacion: " + fecha_ultima_actualizacion);
                Log.d(TAG, "fechabase: " + fecha_actualiza_base);

                if (token != null) {

                    //Limitamos por paquetes de 200
                    int posicionusuarios = 0;
                    // totalusuarios starts as an upper bound of 5000 and is replaced by each
                    // non-zero server total. A total of 450 gives requests at offsets 0, 200 and
                    // 400, then the loop stops at 600. If every total is zero, it requests offsets
                    // 0 to 4800, 25 pages.
                    int totalusuarios = 5000;
                    int tamusuarios = 200;
                    Utilidades.RespuestaListaUsuarios resuactualiza = null;

                    //Obtenemos la lista con todos los usuarios actualizados en función de su fecha.
                    listausuarios = new ArrayList<>();

                    while (posicionusuarios < totalusuarios) {

                        resuactualiza = Utilidades.ActualizaUsuarios(fecha_ultima_actualizacion, token, posicionusuarios, tamusuarios, fragmentactivity);

                        //Control de que el token de acceso no ha caducado
                        if (resuactualiza == null || resuactualiza.status == -1) {
                            //Obtenemos el nuevo token por si ha caducado
                            String email = preferencias.getString("email", "");
                            String pass = preferencias.getString("pass", "");
                            // A null response or status -1 is treated as an expired token. It logs
                            // in with the saved email and password and retries the same page once.
                            // If the retry also fails, the whole sync ends with listausuarios null
                            // and earlier pages are discarded.
                            Utilidades.RespuestaToken resutoken = Utilidades.ObtieneToken(fragmentactivity, email, pass, false);
                            if (resutoken != null) {
                                token = resutoken.result.token;
                                //Volvemos a pedir los usuarios con el nuevo token
                                resuactualiza = Utilidades.ActualizaUsuarios(fecha_ultima_actualizacion, token, posicionusuarios, tamusuarios, fragmentactivity);
                            }
                            if (resuactualiza == null || resuactualiza.status == -1) {
                                listausuarios = null;
                                return null;
                            }
                        }

                        List<Usuario> lista = resuactualiza.result;

                        // A zero total leaves the previous bound in place.
                        if (resuactualiza.total != 0) {
                            totalusuarios = resuactualiza.total;
                        }

                        //Añadimos los usuarios a nuestra lista
                        listausuarios.addAll(lista);
                        // Clearing the page only empties the response's list; listausuarios
                        // already holds its own references to the users.
                        lista.clear();

                        Log.d("Descarga correcta", "Descarga correcta - total users: " + totalusuarios + " - paquete usuarios: " + posicionusuarios);
                        posicionusuarios = posicionusuarios + tamusuarios;
                    }

                }
            } catch (Exception ex) {
                // Any exception, network or parsing, discards everything downloaded so far.
                ex.printStackTrace();
                listausuarios = null;
            }
            return null;
        }


        @Override
        protected void onPostExecute(String resultado) {
            // A failed sync or an empty download saves nothing and leaves the stored date
            // unchanged.
            if (listausuarios !=null && listausuarios.size() > 0) {

                Log.d(TAG, "TOTAL tam lista usuarios actualizacion: " + listausuarios.size());

                //Nos quedamos con la fecha actual y la grabamos en preferencias.
                SharedPreferences preferencias = fragmentactivity.getSharedPreferences("preferencias",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                // Current time in whole seconds since the epoch, stored as a string so the next
                // run can read it back with Integer.parseInt.
                String nuevafecha = String.valueOf(System.currentTimeMillis()/1000);
                editor.putString("fechaactualiza", nuevafecha);
                Log.d(TAG, "nueva fecha: "+nuevafecha);
                // commit writes synchronously, so the new date is on disk before the list is
                // merged and saved.
                editor.commit();

                //Eliminamos los usuarios que ya estan en la lista para no repetirlos
                RefrescaUsuariosNuevos(listausuarios);

                fraglista.contactosAdapter.listacontactos.addAll(listausuarios);

                try {
                    //La ordenamos alfabeticamente en la thread principal
                    Comparator<Usuario> comparador = new Comparator<Usuario>() {
                        @Override
                        public int compare(Usuario usuario1, Usuario usuario2) {
                            // The sort key is the last name, or the first name when the last name
                            // is not a valid string. Only the five uppercase acute vowels are
                            // mapped to plain letters before a case-insensitive compare. "Álvarez"
                            // therefore sorts next to "alvarez", but a lowercase "ángel" sorts
                            // after "zapata".
                            String lastname1 = usuario1.lastname;
                            if (!Utilidades.CadenaValida(usuario1.lastname)) {
                                lastname1 = usuario1.firstname;
                            }

                            String lastname2 = usuario2.lastname;
                            if (!Utilidades.CadenaValida(usuario2.lastname)) {
                                lastname2 = usuario2.firstname;
                            }

                            lastname1 = lastname1.replace("Á", "A");
                            lastname1 = lastname1.replace("É", "E");
                            lastname1 = lastname1.replace("Í", "I");
                            lastname1 = lastname1.replace("Ó", "O");
                            lastname1 = lastname1.replace("Ú", "U");

                            lastname2 = lastname2.replace("Á", "A");
                            lastname2 = lastname2.replace("É", "E");
                            lastname2 = lastname2.replace("Í", "I");
                            lastname2 = lastname2.replace("Ó", "O");
                            lastname2 = lastname2.replace("Ú", "U");

                            return String.CASE_INSENSITIVE_ORDER.compare(lastname1, lastname2);
                        }
                    };
                    // If the comparator throws, the exception is caught and the merged list is
                    // still saved and shown, possibly unsorted.
                    Collections.sort(fraglista.contactosAdapter.listacontactos, comparador);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Saves the whole merged list, not only the new users, then redraws the adapter
                // and has the list fragment refresh and reorder.
                Utilidades.GrabaListaUsuarios(fragmentactivity, fraglista.contactosAdapter.listacontactos);

                fraglista.contactosAdapter.notifyDataSetChanged();
                fraglista.RefrescaListayOrdena();
            }

            if (muestracirculo) {
                // Guarded by the same flag as onPreExecute, because bActualizar is null when the
                // spinner was not started.
                bActualizar.animate().cancel();
            }

            //Comprobamos las credenciales
            Utilidades.TaskCheckCredenciales checkCredenciales = new Utilidades.TaskCheckCredenciales(fragmentactivity);
            // Runs after every sync, whether or not it succeeded.
            checkCredenciales.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }



}
