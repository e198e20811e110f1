/*
 * Shows the user's helpdesk incidents in a list that can be searched and sorted, and opens the
 * detail screen for a tapped incident. onCreate wires up the search bar, the sort selector and the
 * refresh button, then starts TaskObtieneListaIncidencias. That task fetches the list off the UI
 * thread, sorts it in the order chosen through SelectorOrdenacion and installs a new
 * ListaIncidenciasAdapter. The adapter keeps the full list in lista and the visible rows in
 * listafiltrada; its Filtrador rebuilds listafiltrada from lista whenever the search text changes,
 * and the sort buttons reorder both lists in place. adapter stays null until a load returns at
 * least one incident, so the search and sort handlers check it for null before using it.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListaIncidenciasActivity extends AppCompatActivity {

    /**
     * Log tag shared by every Log.d call in this file, including those in the inner task and
     * adapter classes.
     */
    static String TAG = "ListaIncidenciasActivity";
    Context contexto;

    EditText editBuscarIncidencia;

    ListaIncidenciasAdapter adapter=null;
    ListView ListaIncidencias;

    List<Utilidades.DatosIncidencia> listaincidencias=null;
    /**
     * Replaced by each successful load with a new ArrayList that holds the incidents in the order
     * the service returned them.
     */
    List<Utilidades.DatosIncidencia> listaincidencias_original;

    boolean enintranet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_incidencias);
        contexto = ListaIncidenciasActivity.this;

        // Obliga a establecer modo retrato en el móvil
        if (getString(R.string.screen_type).contentEquals("phone"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Defaults to true when the caller did not set the extra; the value is forwarded unchanged
        // to the detail screen.
        enintranet = getIntent().getBooleanExtra("esintranet", true);

        Utilidades.Estadisticas(contexto, "Entrada Listado HelpDesk", null);

        // AJUSTA EL TEXTO DE LA BARRA DE ESTADO
        Utilidades.TextoBarraEstado(ListaIncidenciasActivity.this, false);


        ImageView bAtras = findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The header has two states: LayoutLupa shows the magnifier and LayoutFiltro holds the
        // search box. Every handler below shows one and hides the other, and the screen starts on
        // the magnifier.
        final RelativeLayout LayoutLupa = findViewById(R.id.LayoutLupa);
        LayoutLupa.setVisibility(View.VISIBLE);
        final LinearLayout LayoutFiltro = findViewById(R.id.LayoutFiltro);
        LayoutFiltro.setVisibility(View.GONE);

        final ImageView bBorrarCaja = findViewById(R.id.bBorrarCaja);

        editBuscarIncidencia = findViewById(R.id.editBuscarIncidencia);
        editBuscarIncidencia.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Runs on every edit, including setText("") from the clear and filter buttons, so
            // those paths refilter the list too. Filter.filter works asynchronously, so the list
            // updates a moment later. Before the first successful load adapter is null and the
            // text is only kept; onPostExecute applies it once the adapter exists.
            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged");
                if (Utilidades.CadenaValida(editBuscarIncidencia.getText().toString()))
                {
                    bBorrarCaja.setVisibility(View.VISIBLE);
                }
                else
                {
                    bBorrarCaja.setVisibility(View.GONE);
                }
                try {
                    if (adapter != null)
                        adapter.getFilter().filter(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView bFiltrar = findViewById(R.id.bFiltrar);
        bFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box collapses the search bar back to the magnifier and hides the
                // keyboard; when the box has text, the same filter is simply applied again.
                if (!Utilidades.CadenaValida(editBuscarIncidencia.getText().toString())) {
                    bBorrarCaja.setVisibility(View.GONE);
                    editBuscarIncidencia.setText("");
                    LayoutFiltro.setVisibility(View.GONE);
                    LayoutLupa.setVisibility(View.VISIBLE);
                    Utilidades.CerrarTeclado(contexto);
                } else {
                    try {
                        if (adapter != null)
                            adapter.getFilter().filter(editBuscarIncidencia.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout LayoutTapaLupa = findViewById(R.id.LayoutTapaLupa);
        LayoutTapaLupa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutFiltro.setVisibility(View.VISIBLE);
                LayoutLupa.setVisibility(View.GONE);
                // Focus must be on the box before showSoftInput, and SHOW_IMPLICIT is only a
                // request that the system may decline.
                editBuscarIncidencia.requestFocus();
                InputMethodManager imm = (InputMethodManager) contexto.getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editBuscarIncidencia, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        bBorrarCaja.setVisibility(View.GONE);
        bBorrarCaja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") also fires the watcher, which filters with an empty string; because
                // every title contains "", listafiltrada becomes a copy of the whole list again.
                bBorrarCaja.setVisibility(View.GONE);
                editBuscarIncidencia.setText("");
                LayoutFiltro.setVisibility(View.GONE);
                LayoutLupa.setVisibility(View.VISIBLE);
                Utilidades.CerrarTeclado(contexto);
            }
        });



        ImageView bActualizar = findViewById(R.id.bActualizar);
        bActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current ordenseleccionado so that a reload keeps the order the user
                // chose instead of going back to date order. Each tap starts another task on the
                // thread pool, and each task that gets a non-empty list installs its own adapter,
                // so the last one to finish wins.
                TaskObtieneListaIncidencias task = new TaskObtieneListaIncidencias(ordenseleccionado);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });



        //ESTE ES EL TIPO DE ORDENACIÓN ESCOGIDO 0=POR FECHA, 1=TITULO, 2=ESTADO
        //SE RESETEA CADA VEZ QUE LA APP SE ENTRA DE NUEVO EN LA LISTA

        final LinearLayout LayoutSelectorOrdenacion = findViewById(R.id.LayoutSelectorOrdenacion);
        // The sort selector starts hidden; bOrdenar toggles it, and isShown also reports false
        // when an ancestor view is hidden.
        LayoutSelectorOrdenacion.setVisibility(View.GONE);
        ImageView bOrdenar = findViewById(R.id.bOrdenar);
        bOrdenar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LayoutSelectorOrdenacion.isShown())
                    LayoutSelectorOrdenacion.setVisibility(View.GONE);
                else
                    LayoutSelectorOrdenacion.setVisibility(View.VISIBLE);
            }
        });

        // La primera vez ordena por fecha, dejamos el boton fecha seleccionado por defecto:
        SelectorOrdenacion(0);

        TextView bFecha = findViewById(R.id.bFecha);
        bFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Does nothing until a load has produced an adapter, so before that the
                    // highlighted button does not change either.
                    if (adapter==null)
                        return;
                    SelectorOrdenacion(0);
                    try {
                        Comparator<Utilidades.DatosIncidencia> FechaModificacionComparator = new Comparator<Utilidades.DatosIncidencia>() {
                            public int compare(Utilidades.DatosIncidencia one, Utilidades.DatosIncidencia other) {
                                String string1 = one.CreationDate;
                                String string2 = other.CreationDate;

                                // The arguments are swapped, which gives descending order. With
                                // one="ab" and other="AC", compare("AC","ab") is positive, so "AC"
                                // sorts first. This is newest first only if the CreationDate
                                // strings compare the same way as the dates they hold.
                                return String.CASE_INSENSITIVE_ORDER.compare(string2, string1);
                            }
                        };
                        // Both lists are sorted in place so that the visible rows and any later
                        // filter results keep this order. Until the first filter runs,
                        // listafiltrada is the same object as lista, so the second call sorts a
                        // list that is already in order.
                        Collections.sort(adapter.lista, FechaModificacionComparator);
                        Collections.sort(adapter.listafiltrada, FechaModificacionComparator);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView bTitulo = findViewById(R.id.bTitulo);
        bTitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (adapter==null)
                        return;
                    SelectorOrdenacion(1);
                    try {
                        Comparator<Utilidades.DatosIncidencia> CodigoComparator = new Comparator<Utilidades.DatosIncidencia>() {
                            public int compare(Utilidades.DatosIncidencia one, Utilidades.DatosIncidencia other) {
                                String string1 = one.Code;
                                String string2 = other.Code;

                                // Sorts ascending by Code, ignoring case. The comparison is
                                // character by character, not numeric, so "a10" sorts before "A9"
                                // because '1' comes before '9'.
                                return String.CASE_INSENSITIVE_ORDER.compare(string1, string2);
                            }
                        };
                        Collections.sort(adapter.lista, CodigoComparator);
                        Collections.sort(adapter.listafiltrada, CodigoComparator);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView bEstado = findViewById(R.id.bEstado);
        bEstado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (adapter==null)
                        return;
                    SelectorOrdenacion(2);
                    try {
                        Comparator<Utilidades.DatosIncidencia> EstadoComparator = new Comparator<Utilidades.DatosIncidencia>() {
                            public int compare(Utilidades.DatosIncidencia one, Utilidades.DatosIncidencia other) {
                                String string1 = one.Status;
                                String string2 = other.Status;

                                // Sorts ascending by Status text, ignoring case; Collections.sort
                                // is stable, so incidents with the same status keep their previous
                                // relative order.
                                return String.CASE_INSENSITIVE_ORDER.compare(string1, string2);
                            }
                        };
                        Collections.sort(adapter.lista, EstadoComparator);
                        Collections.sort(adapter.listafiltrada, EstadoComparator);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        TaskObtieneListaIncidencias task = new TaskObtieneListaIncidencias(0);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    int ordenseleccionado = 0;
    /**
     * Resets all three sort buttons to the unselected look, highlights the one for tipo and stores
     * tipo in ordenseleccionado: 0 is date, 1 is Code, 2 is Status. A tipo outside 0–2 highlights
     * nothing but is still stored, and a task started with it skips sorting entirely.
     */
    void SelectorOrdenacion(int tipo)
    {
        try {
            TextView bFecha = findViewById(R.id.bFecha);
            TextView bTitulo = findViewById(R.id.bTitulo);
            TextView bEstado = findViewById(R.id.bEstado);

            bFecha.setBackgroundResource(0);
            bTitulo.setBackgroundResource(0);
            bEstado.setBackgroundResource(0);

            bFecha.setTextColor(Color.parseColor("#9b9cab"));
            bTitulo.setTextColor(Color.parseColor("#9b9cab"));
            bEstado.setTextColor(Color.parseColor("#9b9cab"));

            switch (tipo) {
                case 0:
                    bFecha.setBackgroundResource(R.drawable.caja_boton_selector_verde);
                    bFecha.setTextColor(Color.parseColor("#ffffff"));
                    break;
                case 1:
                    bTitulo.setBackgroundResource(R.drawable.caja_boton_selector_verde);
                    bTitulo.setTextColor(Color.parseColor("#ffffff"));
                    break;
                case 2:
                    bEstado.setBackgroundResource(R.drawable.caja_boton_selector_verde);
                    bEstado.setTextColor(Color.parseColor("#ffffff"));
                    break;
            }
            ordenseleccionado = tipo;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult - requestCode == " + requestCode);
        // Only request code 555 is handled. RESULT_OK opens AutenticadorActivity marked as outside
        // the intranet, and any other result shows the authentication-failure toast.
        switch (requestCode) {

            case 555:
                switch (resultCode) {
                    case RESULT_OK:
                        Intent nextScreen = new Intent(contexto, AutenticadorActivity.class);
                        nextScreen.putExtra("esintranet", false);   // Sabemos que estamos fuera intranet
                        contexto.startActivity(nextScreen);
                        break;
                    default:
                        Toast.makeText(this, getString(R.string.falloautenticacion), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;

            default:
                break;
        }
    }



    /**
     * doInBackground makes the service calls off the UI thread, and onPostExecute, which runs on
     * the UI thread, either reports a failure or builds the adapter. The outcome travels through
     * the task's own listaincidencias field, not through the String result.
     */
    class TaskObtieneListaIncidencias extends AsyncTask<String, Void, String>
    {
        ProgressBar progressincidencias;

        // La lista de esta carga: otra carga a la vez (bActualizar) no la pisa
        List<Utilidades.DatosIncidencia> listaincidencias;

        /**
         * The sort to apply after loading, using the same 0–2 codes as SelectorOrdenacion.
         */
        int tipo_orden = 0;
        /**
         * Runs on the thread that creates the task, the UI thread in both places it is used, so
         * the view lookup here is allowed.
         */
        TaskObtieneListaIncidencias(int tipo_orden) {
            progressincidencias = findViewById(R.id.progressincidencias);
            this.tipo_orden = tipo_orden;
        }

        @Override
        protected void onPreExecute() {
            progressincidencias.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... datas)
        {
            String token = Utilidades.ObtieneTokenTicketing();

            // Runs on a worker thread, so both calls may block on the network without freezing the
            // screen.
            listaincidencias = Utilidades.ObtieneListaIncidencias(contexto, token);

            if (listaincidencias==null) { // Si devuelve null, se pide el token de nuevo y se vuelve a intentar:
                token = Utilidades.ObtieneTokenTicketing();
                listaincidencias = Utilidades.ObtieneListaIncidencias(contexto, token);
            }

            // Always returns null; onPostExecute reads listaincidencias instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // With a null list, the message depends on connectivity: no internet, or a failed
            // request. The failure and empty paths both return before touching adapter, so
            // whatever list was shown before stays on screen.
            if (listaincidencias==null)
            {

                if (Utilidades.checkConex(contexto)==Utilidades.NOINTERNET)
                {
                    Utilidades.DialogoInfo(contexto, getString(R.string.info), getString(R.string.sinconexionainternet));
                }
                else {
                    Utilidades.DialogoInfo(contexto, getString(R.string.info), getString(R.string.nohasidoposiblerealizarpeticion));
                }
                progressincidencias.setVisibility(View.GONE);
                return;
            }
            else
            if (listaincidencias != null && listaincidencias.size()==0)
            {
                Utilidades.DialogoInfo(contexto, getString(R.string.info), getString(R.string.sinpeticiones));
                progressincidencias.setVisibility(View.GONE);
                return;
            }


            // This copy is taken before the sort below, so it keeps the order the service
            // returned.
            listaincidencias_original = new ArrayList<Utilidades.DatosIncidencia>();
            listaincidencias_original.addAll(listaincidencias);

            // Highlights the matching button and resets ordenseleccionado to this task's order,
            // which can override a sort button pressed on the old list while the task was running.
            SelectorOrdenacion(tipo_orden);

            // Ordena según se haya dejado en la vez anterior que se consultó se ordenó:
            switch (tipo_orden) {
                case 0:
                    try {
                        Comparator<Utilidades.DatosIncidencia> FechaModificacionComparator = new Comparator<Utilidades.DatosIncidencia>() {
                            public int compare(Utilidades.DatosIncidencia one, Utilidades.DatosIncidencia other) {
                                String string1 = one.CreationDate;
                                String string2 = other.CreationDate;

                                // Same descending CreationDate rule as the date button, applied to
                                // the raw list here because the new adapter does not exist yet.
                                return String.CASE_INSENSITIVE_ORDER.compare(string2, string1);
                            }
                        };
                        Collections.sort(listaincidencias, FechaModificacionComparator);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        Comparator<Utilidades.DatosIncidencia> CodigoComparator = new Comparator<Utilidades.DatosIncidencia>() {
                            public int compare(Utilidades.DatosIncidencia one, Utilidades.DatosIncidencia other) {
                                String string1 = one.Code;
                                String string2 = other.Code;

                                return String.CASE_INSENSITIVE_ORDER.compare(string1, string2);
                            }
                        };
                        Collections.sort(listaincidencias, CodigoComparator);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        Comparator<Utilidades.DatosIncidencia> EstadoComparator = new Comparator<Utilidades.DatosIncidencia>() {
                            public int compare(Utilidades.DatosIncidencia one, Utilidades.DatosIncidencia other) {
                                String string1 = one.Status;
                                String string2 = other.Status;

                                return String.CASE_INSENSITIVE_ORDER.compare(string1, string2);
                            }
                        };
                        Collections.sort(listaincidencias, EstadoComparator);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }


            ListaIncidencias = findViewById(R.id.ListaIncidencias);

            // A new adapter for each load; lista and listafiltrada both start as this task's list,
            // so the rows appear in the order just sorted.
            adapter = new ListaIncidenciasAdapter(listaincidencias);


            ListaIncidencias.setAdapter(adapter);
            // Reapplies search text typed before or during the load; without this, the new adapter
            // would show every incident while the box still holds a filter.
            if (Utilidades.CadenaValida(editBuscarIncidencia.getText().toString()))
                adapter.getFilter().filter(editBuscarIncidencia.getText().toString());

            // position counts rows of the filtered list, because getCount and getView read
            // listafiltrada. The lookup must therefore use listafiltrada; using lista would open
            // the wrong incident while a filter is active.
            ListaIncidencias.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, final View elementolista, int position, long id)
                {
                    Log.d(TAG, "");

                    // Abre el detalle de la incidencia pulsada
                    Intent nextScreen = new Intent(contexto, DetalleIncidenciaActivity.class);
                    nextScreen.putExtra("esintranet", enintranet);
                    //Incidencia a consultar, serializada en JSON:
                    Gson gson = new Gson();
                    // The tapped incident is passed as a Gson JSON string in the incidencia extra,
                    // together with the intranet flag.
                    String incidencia = gson.toJson(adapter.listafiltrada.get(position));
                    nextScreen.putExtra("incidencia", incidencia);
                    contexto.startActivity(nextScreen);

                }
            });



            progressincidencias.setVisibility(View.GONE);
        }
    }



    /**
     * Backs the ListView. lista is the full set that the filter searches, and listafiltrada is
     * what the rows show. Both start as the same object until publishResults replaces
     * listafiltrada with a new list, which is why the sort buttons sort both.
     */
    public class ListaIncidenciasAdapter extends BaseAdapter implements Filterable
    {
        List<Utilidades.DatosIncidencia> lista;
        List<Utilidades.DatosIncidencia> listafiltrada;

        private Filtrador mFilter;
        public ListaIncidenciasAdapter(List<Utilidades.DatosIncidencia> lista) {
            this.mFilter = new Filtrador();
            this.lista = lista;
            listafiltrada = lista;
        }

        /**
         * Replaces only lista and refreshes; the rows still come from listafiltrada until the next
         * filter run rebuilds it from the new lista.
         */
        public void setData(List<Utilidades.DatosIncidencia> lista) {
            this.lista = lista;
            notifyDataSetChanged();
        }

        /**
         * Created when the adapter is constructed, from the activity's contexto.
         */
        LayoutInflater layoutInflater = LayoutInflater.from(contexto);
        public int getCount() {
            return listafiltrada.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Inflates a new row on every call without reusing convertView, then fills the title,
         * Code, formatted creation date and Status from listafiltrada at position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vista;

            vista = layoutInflater.inflate(R.layout.elemento_incidencia, null);

            TextView textonombre = vista.findViewById(R.id.textonombre);
            textonombre.setText(listafiltrada.get(position).Title);

            TextView textoid = vista.findViewById(R.id.textoid);
            textoid.setText(listafiltrada.get(position).Code);

            TextView textofecha = vista.findViewById(R.id.textofecha);

            String str_fecha = Utilidades.ConvertirFechaServicio(listafiltrada.get(position).CreationDate);

            textofecha.setText(str_fecha);

            TextView textoasignada = vista.findViewById(R.id.textoasignada);
            textoasignada.setText(listafiltrada.get(position).Status);

            // The estimated date is written only when both the raw value and its converted form
            // pass CadenaValida; otherwise textofechaestimada keeps whatever text the layout
            // defines.
            if (Utilidades.CadenaValida(listafiltrada.get(position).EstimatedDate)) {
                String feha_planificacion = Utilidades.ConvertirFechaServicio(listafiltrada.get(position).EstimatedDate);
                if (Utilidades.CadenaValida(feha_planificacion)) {
                    TextView textofechaplanificacion = vista.findViewById(R.id.textofechaestimada);
                    textofechaplanificacion.setText(feha_planificacion);
                }
            }

            return vista;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }


        /**
         * performFiltering runs on a worker thread and publishResults on the UI thread, so the
         * search reads lista in the background and only the swap of listafiltrada touches the
         * view.
         */
        private class Filtrador extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d(TAG, "Cambio filtro");
                // Normalizes the query: uppercase in the default locale, then acute vowels folded
                // to plain ones, so "camión" becomes "CAMION" and matches a title "Camión roto".
                String filtro = constraint.toString().toUpperCase();
                filtro = filtro.replace("Á", "A");
                filtro = filtro.replace("É", "E");
                filtro = filtro.replace("Í", "I");
                filtro = filtro.replace("Ó", "O");
                filtro = filtro.replace("Ú", "U");

                FilterResults result = new FilterResults();


                    // Walking lista in index order keeps its current sort, so the filtered rows
                    // appear in the same order as the full list.
                    List<Utilidades.DatosIncidencia> entrada = lista;
                    int count = entrada.size();
                    ArrayList<Utilidades.DatosIncidencia> res = new ArrayList<Utilidades.DatosIncidencia>(count);

                    for (int i = 0; i < count; i++) {
                        Utilidades.DatosIncidencia item = entrada.get(i);

                        // A title that fails CadenaValida is searched as an empty string, so such
                        // an item can match only through its Code.
                        String titulo = "";
                        if (Utilidades.CadenaValida(item.Title))
                            titulo = item.Title.toUpperCase();

                        titulo = titulo.replace("Á", "A");
                        titulo = titulo.replace("É", "E");
                        titulo = titulo.replace("Í", "I");
                        titulo = titulo.replace("Ó", "O");
                        titulo = titulo.replace("Ú", "U");

                        // replace makes one left-to-right pass, so two spaces become one but three
                        // or four become two; the query itself is not collapsed.
                        titulo = titulo.replace("  ", " ");
                        Log.d(TAG, "cadena filtro: " + filtro);

                        // The match is a substring test on the normalized title or on the
                        // uppercased Code, and the Code is not accent-folded. An empty query
                        // matches every item.
                        if (titulo.contains(filtro) || item.Code.toUpperCase().contains(filtro)) {
                            res.add(item);
                        }

                    }

                result.values = res;
                result.count = res.size();

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the new list while lista stays untouched, so clearing the filter later
                // brings every incident back.
                listafiltrada = (ArrayList<Utilidades.DatosIncidencia>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
