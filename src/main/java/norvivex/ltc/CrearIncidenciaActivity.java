/*
 * Lets the user pick a helpdesk ticket type, for either an incident or a request, and opens
 * EntrarIncidenciaActivity with the chosen one. onCreate reads both mode flags from the intent,
 * sets the titles and starts a background task. The task fetches the types with a ticketing token,
 * retrying once on null. When ExisteTicketingIntranet returns true for a fixed category id, that
 * category is appended and possibly reordered for requests, or removed for incidents. A one-column
 * RecyclerView then shows the shared listatipos, and a preference flag checked in onResume closes
 * the screen.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrearIncidenciaActivity extends AppCompatActivity {

    static String TAG = "CrearIncidenciaActivity";

    Context contexto;
    RecyclerView ListaIncidencias;
    /**
     * Written by the background task and read by the adapter on the main thread; null means
     * loading failed.
     */
    List<Utilidades.TiposTicketing> listatipos;
    boolean esincidencia = true;
    boolean enintranet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crear_incidencia);

        contexto = this;
        if (getString(R.string.screen_type).contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Missing extras default to true, so enintranet ends up true even though its field starts
        // false. Both flags are forwarded to the next screen.
        enintranet = getIntent().getBooleanExtra("esintranet", true);
        esincidencia = getIntent().getBooleanExtra("esincidencia", true);
        // esincidencia picks the statistics label, the titles and which type list is fetched.
        if (esincidencia) {
            Utilidades.Estadisticas(contexto, "Entrada Incidencia HelpDesk", null);
        } else {
            Utilidades.Estadisticas(contexto, "Entrada Solicitud HelpDesk", null);
        }

        Utilidades.TextoBarraEstado(this, false);

        ImageView bAtras = (ImageView) findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        TextView textotitulo = (TextView) findViewById(R.id.textotitulo);
        TextView titulocrear = (TextView) findViewById(R.id.titulocrearincidencia);
        String titulo = getString(R.string.crearincidencia);
        String titulocrearinc = getString(R.string.seleccionatipoincidencia);
        if (!esincidencia) {
            titulo = getString(R.string.crearsolicitud);
            titulocrearinc = getString(R.string.seleccionatiposolicitud);

        }
        textotitulo.setText(titulo);
        titulocrear.setText(titulocrearinc);

        TaskObtieneDatosTicketing task = new TaskObtieneDatosTicketing();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    @Override
    protected void onResume() {
        super.onResume();
        //Comprobamos si se ha enviado la orden de cerrar ticketing
        SharedPreferences prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // The flag is read but not cleared here, so while it stays true this screen finishes on
        // every resume.
        boolean cerrarticketing = prefs.getBoolean("cerrarincidencia", false);
        if(cerrarticketing){
            finish();
        }
    }

    class TaskObtieneDatosTicketing extends AsyncTask<String, Void, String> {

        /**
         * Looked up when the task is constructed in onCreate, after setContentView, so the view
         * already exists.
         */
        ProgressBar progressincidencias = (ProgressBar) findViewById(R.id.progressincidencias);

        TaskObtieneDatosTicketing() {
        }

        @Override
        protected void onPreExecute() {
            progressincidencias.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            String token = Utilidades.ObtieneTokenTicketing();
            listatipos = Utilidades.ObtieneTiposTicketing(token, esincidencia, contexto);

            // A null list is treated as a failed token or request, and both the token and the list
            // are fetched once more; a second null reaches onPostExecute as an error dialog.
            if (listatipos ==null) {
                token = Utilidades.ObtieneTokenTicketing();
                listatipos = Utilidades.ObtieneTiposTicketing(token, esincidencia, contexto);
            }
            //  Ahora, buscamos en la lista para ese usuario si hay categorias asociadas a la categoria INTRANET

            if (listatipos != null) {
                if (Utilidades.ExisteTicketingIntranet(contexto, "a83aa6ac-d92c-41c6-9787-838c5d173ae3")){
                    if(!esincidencia) {
                        //añadimos la categoria intranet
                        List<Utilidades.TiposTicketing> listasolicitudes = Utilidades.ObtieneTiposTicketing(token, true, contexto);
                        Utilidades.TiposTicketing tipointranet = null;
                        // The loop starts at -1 when the incident list is null, so nothing runs
                        // and tipointranet stays null. It scans from the end and breaks on the
                        // first match, so at most one copy is added.
                        for (int i = listasolicitudes == null ? -1 : listasolicitudes.size() - 1; i >= 0; i--) {
                            if (listasolicitudes.get(i).Id.contentEquals("a83aa6ac-d92c-41c6-9787-838c5d173ae3")) {
                                tipointranet = listasolicitudes.get(i);
                                listatipos.add(tipointranet);
                                break;
                            }
                        }

                        //Comprobamos si hay orden para ella
                        int orden = Utilidades.OrdenTicketingIntranet(contexto, "a83aa6ac-d92c-41c6-9787-838c5d173ae3");
                        // With an order other than -1, that order becomes the appended type's Sort
                        // and the whole list is re-sorted by Sort as text. A Sort of "10"
                        // therefore comes before "9".
                        if (orden != -1 && tipointranet != null) {
                            //Asignamos la orden al sort para ordenar mas adelante con Collections
                            tipointranet.Sort = String.valueOf(orden);
                            Comparator<Utilidades.TiposTicketing> comparador = new Comparator<Utilidades.TiposTicketing>() {
                                @Override
                                public int compare(Utilidades.TiposTicketing tipo1, Utilidades.TiposTicketing tipo2) {
                                    String sort1 = tipo1.Sort;
                                    String sort2 = tipo2.Sort;

                                    return String.CASE_INSENSITIVE_ORDER.compare(sort1, sort2);
                                }
                            };
                            Collections.sort(listatipos, comparador);

                        }
                    }
                    else{
                        // en incidencia hay que eliminar la categoria de intranet
                        for (int i= listatipos.size() - 1; i>= 0; i--){
                        if (listatipos.get(i).Id.contentEquals("a83aa6ac-d92c-41c6-9787-838c5d173ae3")) {
                            listatipos.remove(i);
                        }
                    }
                    }
                }
            }
           return null;
        }


        @Override
        protected void onPostExecute(String resultado) {
            progressincidencias.setVisibility(View.GONE);
            if (listatipos == null) {
                // Connectivity is checked only after the failure, to choose between the
                // no-connection message and the generic failure message.
                if (Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
                    Utilidades.DialogoInfo(contexto, getString(R.string.info), getString(R.string.sinconexionainternet));
                }
                else {
                    Utilidades.DialogoInfo(contexto, getString(R.string.info), getString(R.string.nohasidoposiblerealizarpeticion));
                }
            }
            else {

                // lista en una sola columna
                ListaIncidencias = (RecyclerView) findViewById(R.id.ListaIncidencias);
                ListaIncidencias.setHasFixedSize(true);

                // A GridLayoutManager with one span lays the types out as a single vertical
                // column.
                ListaIncidencias.setLayoutManager(new GridLayoutManager(contexto, 1));

                TiposAdapter tiposAdapter = new TiposAdapter();
                ListaIncidencias.setAdapter(tiposAdapter);

            }
        }
    }

    /**
     * The adapter reads the outer listatipos directly; it is created only after the list has
     * loaded.
     */
    public class TiposAdapter extends RecyclerView.Adapter<TiposAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_tipo_ticketing, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The display text comes from getNameIncidencia applied to the type's Name, and the
            // icon is looked up by the type's Id.
            String tipotraducido = Utilidades.getNameIncidencia(listatipos.get(position).Name);

            holder.textoboton.setText(tipotraducido);

            Bitmap imagen = Utilidades.ObtieneImagenTicketing(contexto, listatipos.get(position).Id);
            if (imagen != null) {
                holder.imagenboton.setImageBitmap(imagen);
            }
            else {
                // Clearing the image when there is no bitmap keeps a recycled row from showing the
                // previous type's icon.
                holder.imagenboton.setImageDrawable(null);
            }

            holder.LayoutBoton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Intent intent = new Intent(contexto, EntrarIncidenciaActivity.class);
                    // The type goes to the next screen as Gson JSON under "tipoticketing", so the
                    // next screen gets a serialized copy rather than the list entry. The position
                    // used is the one captured at bind time.
                    intent.putExtra("tipoticketing", new Gson().toJson(listatipos.get(position)));
                    intent.putExtra("esincidencia", esincidencia);
                    intent.putExtra("esintranet", enintranet);
                    contexto.startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Returns 0 while listatipos is null.
            if(listatipos !=null){
                return listatipos.size();
            }
            else {
                return 0;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout LayoutBoton;
            TextView textoboton;
            ImageView imagenboton;

            public ViewHolder(View itemView) {
                super(itemView);
                LayoutBoton = (LinearLayout) itemView.findViewById(R.id.LayoutBoton);
                textoboton = (TextView) itemView.findViewById(R.id.textoboton);
                imagenboton = (ImageView) itemView.findViewById(R.id.imagenboton);
            }
        }
    }
}
