/*
 * Shows the contact directory as an alphabetically grouped list with sticky letter headers and a
 * tappable letter strip, filtered by search text, a company tab, or selected plants or countries.
 * onCreateView shows any cached list at once, wires the search box, the tabs and the filter panel,
 * and starts IniciaContactosTask, which loads or seeds the list and installs the item, text and
 * scroll listeners. Each change of text, tab, plant or country runs ContactosAdapter's Filtrador,
 * and its publishResults rebuilds mapIndex and the letter strip through ObtengoIndices and
 * displayIndex. The fragment fields filtroseleccionado, filtro_planta, filtro_pais, token,
 * listausuarioestado, hayborrado and lista_usuarios_eliminar are shared by the UI handlers, both
 * adapters and the AsyncTasks. When scrolling stops or the filter changes, ObtenerImagenes queues
 * one status request per visible row, and users reported with status -1 are dropped from the list
 * and the cache is saved again.
 */
package norvivex.ltc;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ListaContactosFragment extends Fragment {

    /**
     * Log tag for this class's debug output; the scroll listener logs under a different tag.
     */
    static String TAG="ListaContactosFragment";
    /**
     * Root view inflated in onCreateView; the adapters, handlers and tasks look their widgets up
     * through it, so they depend on onCreateView having run first.
     */
    View vista;
    /**
     * Assigned in onCreateView only when a cached list exists, otherwise first in
     * IniciaContactosTask.onPostExecute; ObtenerImagenes returns early while it is still null.
     */
    StickyListHeadersListView ListaContactos;
    DisplayImageOptions options;
    AppCompatActivity fragmentactivity;
    /**
     * True from the start of a touch scroll until the list goes idle; ObtieneImagenUsuarioTask
     * skips its redraw while it is set.
     */
    boolean scrollactivo=false;
    /**
     * Maps each index letter, or '#', to the position of its first contact in the list currently
     * shown; being a LinkedHashMap it keeps first-seen order, which displayIndex uses as the strip
     * order.
     */
    Map<String, Integer> mapIndex;
    ImageLoader imageLoader;
    ContactosAdapter contactosAdapter;
    /**
     * Set when the cache lookup in onCreateView yields null; IniciaContactosTask shows its
     * progress bar only in that case.
     */
    boolean listacacheKO=false; // no hay lista en cache
    /**
     * Set once the tab-bar hint animation has been scheduled, so AnimacionScrollFiltros plays it
     * once per fragment instance.
     */
    boolean animacion=false;
    /**
     * Active tab index set by SelectorFiltro: 0 applies no company test, 1 to 4 are compared with
     * the code from TipoEmpresa, 5 selects by plant and 6 by country.
     */
    int filtroseleccionado=0;
    /**
     * Rebuilt each time the filter panel is opened on tab 5 or 6; the handler that clears a
     * selection redraws their checkmarks.
     */
    FiltrosAdapter filtrosAdapterplantas, filtrosAdapterpaises;
    /**
     * Row count of the current status pass, computed in ObtenerImagenes as last minus first plus
     * one, with 5 used when that is 1 or less; ObtieneEstadosUsuariosTask also uses it as its loop
     * length.
     */
    int diferencia=0;
    /**
     * Reset at the start of each ObtenerImagenes pass and raised by
     * ObtieneEstadoUsuarioTask.onPostExecute; only the task marked as last in a pass acts on it.
     */
    boolean hayborrado=false; // indica si se ha borrado algún usuario de la lista porque estado=-1
    /**
     * Selections kept as concatenated tokens, e.g. picking A then B gives "|A||B|"; membership is
     * tested with contains("|" + value + "|"), so "|A|" does not match inside "|AB|", and an empty
     * string means no restriction. filtro_pais holds country names, not codes.
     */
    String filtro_planta="", filtro_pais="";
    /**
     * Filled lazily from the "mitoken" preference by the status tasks; a status request is only
     * made while CadenaValida accepts it.
     */
    String token="";
    /**
     * guids whose status has already been looked up; the status tasks consult it first, so a
     * recorded contact is not queried again during this fragment's life.
     */
    List<String> listausuarioestado=new ArrayList<>();
    /**
     * Collects users marked by the tasks of one pass; the task flagged as last removes them from
     * the full list and then clears it.
     */
    List<Usuario> lista_usuarios_eliminar = new ArrayList<>(); // lista con usuarios que vamos eliminando al no estar activos


    /**
     * Takes no arguments; all state is built in onCreateView.
     */
    public static ListaContactosFragment newInstance() {

        return new ListaContactosFragment();
    }

    /**
     * Builds the screen: configures the shared ImageLoader, shows the cached list immediately if
     * there is one, starts IniciaContactosTask and wires every control. Each tab handler follows
     * one pattern: return while contactosAdapter is null, call SelectorFiltro, then re-run the
     * filter with the current search text so the tab and the text restrict together.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be an AppCompatActivity; later code further casts it to IntranetActivity
        // or ContactosActivity.
        fragmentactivity = (AppCompatActivity) super.getActivity();
        vista = inflater.inflate(R.layout.lista, container, false);

        File cacheDir = StorageUtils.getCacheDirectory(fragmentactivity);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(fragmentactivity)
                .diskCache(new LimitedAgeDiskCache(cacheDir, 60*60*24*30)) // 2592000 segundos = 30 días
                .build();

        // ImageLoader is a process-wide singleton; getView loads every contact photo through this
        // instance with the options built below.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // The sin_imagen drawable covers loading, an empty URI and a failed load;
        // resetViewBeforeLoading clears a recycled row's old photo so it is not shown while the
        // new one loads.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.sin_imagen)
                .showImageOnFail(R.drawable.sin_imagen)
                .showImageOnLoading(R.drawable.sin_imagen).build();


        // muestro la lista si la hay en cache
        List<Usuario> lista= Utilidades.RecuperaUsuarios(fragmentactivity);
        // The null test comes after RecolocaContactos, so it checks that call's result; when it is
        // null no adapter is built here and listacacheKO makes IniciaContactosTask show its
        // spinner.
        lista= Utilidades.RecolocaContactos(lista);
        if(lista!=null)
        {
            ListaContactos=(StickyListHeadersListView)vista.findViewById(R.id.ListaContactos);
            contactosAdapter =new ContactosAdapter(lista);
            ListaContactos.setAdapter(contactosAdapter);
            // Builds the letter strip from the cached list so it works before the background load
            // finishes.
            ObtengoIndices(lista);
            displayIndex();
        }
        else
            listacacheKO=true;

        // Hilo asíncrono
        new IniciaContactosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // botón refrescar lista
        ImageView bActualizar=(ImageView) vista.findViewById(R.id.bActualizar);
        // Tries the IntranetActivity host first; if that cast or call throws, the exception is
        // logged and the same refresh is asked of a ContactosActivity host instead.
        bActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    ((IntranetActivity) fragmentactivity).fragcontactos.Actualiza(true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ((ContactosActivity)fragmentactivity).Actualiza(true);
                }
            }
        });


        // Runs before any adapter exists; SelectorFiltro only restyles the tabs and resets panel
        // visibility, it never touches contactosAdapter.
        SelectorFiltro(0); // seleccionamos el filtro "todos" por defecto

        // Final so every listener below reads the live search text when it fires.
        final EditText editBuscarContactos=(EditText) vista.findViewById(R.id.editBuscarContactos);
        TextView bTodos=(TextView) vista.findViewById(R.id.bTodos);
        // Tab 0 leaves filtroempresa true in Filtrador, so only the search text decides which
        // users are shown.
        bTodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(contactosAdapter ==null)
                        return;
                    SelectorFiltro(0);
                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Tab 1 keeps users whose TipoEmpresa code is 1, which includes any company text matching
        // none of its patterns, since 1 is its fallback.
        TextView bGonvarri=(TextView) vista.findViewById(R.id.bGonvarri);
        bGonvarri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(contactosAdapter ==null)
                        return;
                    SelectorFiltro(1);
                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Tab 2 keeps users whose TipoEmpresa code is 2.
        TextView bGMH=(TextView) vista.findViewById(R.id.bGMH);
        bGMH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(contactosAdapter ==null)
                        return;
                    SelectorFiltro(2);
                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Tab 3 keeps users whose TipoEmpresa code is 3, which also covers users whose company
        // CadenaValida rejects.
        TextView bGRI=(TextView) vista.findViewById(R.id.bGRI);
        bGRI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(contactosAdapter ==null)
                        return;
                    SelectorFiltro(3);
                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Tab 4 keeps users whose TipoEmpresa code is 4.
        TextView bOtros=(TextView) vista.findViewById(R.id.bOtros);
        bOtros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(contactosAdapter ==null)
                        return;
                    SelectorFiltro(4);
                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        // Tab 5 makes Filtrador replace the company test with the plant test; while filtro_planta
        // is empty every user passes it.
        TextView bPlantas=(TextView) vista.findViewById(R.id.bPlantas);
        bPlantas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(contactosAdapter ==null)
                        return;
                    SelectorFiltro(5);
                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Tab 6 makes Filtrador test the user's country name against filtro_pais instead of the
        // company.
        TextView bPaises=(TextView) vista.findViewById(R.id.bPaises);
        bPaises.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(contactosAdapter ==null)
                        return;
                    SelectorFiltro(6);
                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // caja de búsqueda y panel de filtros
        final RelativeLayout LayoutBuscar=(RelativeLayout)vista.findViewById(R.id.LayoutBuscar);
        // Start state: the search row is visible and the filter panel hidden.
        LayoutBuscar.setVisibility(View.VISIBLE);

        final LinearLayout LayoutFiltrosContactos = (LinearLayout) vista.findViewById(R.id.LayoutFiltrosContactos);
        LayoutFiltrosContactos.setVisibility(View.GONE);

        final TextView textofiltrar=(TextView) vista.findViewById(R.id.textofiltrar); // debajo de la barra de filtros
        final TextView textofiltrarprincipal=(TextView) vista.findViewById(R.id.textofiltrarprincipal); // parte superior, en el menu principal

        // quitar el filtro aplicado
        textofiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This label also acts as a button: only when it reads eliminarfiltro does a tap
                // clear the selection of the active tab (5 plants, 6 countries), re-run the filter
                // and redraw the panel's checkmarks.
                if(textofiltrar.getText().toString().contentEquals(getString(R.string.eliminarfiltro)))
                {
                    if(filtroseleccionado==5)
                    {
                        filtro_planta="";
                        contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                        filtrosAdapterplantas.notifyDataSetChanged();
                        textofiltrarprincipal.setText(getString(R.string.filtrar));
                    }
                    if(filtroseleccionado==6)
                    {
                        filtro_pais="";
                        contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
                        filtrosAdapterpaises.notifyDataSetChanged();
                        textofiltrarprincipal.setText(getString(R.string.filtrar));
                    }
                }
            }
        });

        // abrir el panel de filtros
        textofiltrarprincipal.setVisibility(View.GONE);
        // Opens the panel for tab 5 or 6. If the top label already reads modificarfiltro a
        // selection exists, so the lower label offers eliminarfiltro. A fresh FiltrosAdapter is
        // built on each opening from the cached users, so the options follow the latest cache.
        textofiltrarprincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutFiltrosContactos.setVisibility(View.VISIBLE);
                LayoutBuscar.setVisibility(View.GONE);

                if(filtroseleccionado==5)
                {
                    if(textofiltrarprincipal.getText().toString().contentEquals(getString(R.string.modificarfiltro)))
                        textofiltrar.setText(getString(R.string.eliminarfiltro));
                    else
                        textofiltrar.setText(getString(R.string.seleccionefiltroplanta));

                    // Built from the whole cached list, not the filtered one, so every plant is
                    // offered whatever the search text is.
                    List<String> lista_plantas=CrearListaPlantas();
                    StickyListHeadersListView ListaFiltros = (StickyListHeadersListView) vista.findViewById(R.id.ListaFiltros);
                    filtrosAdapterplantas = new FiltrosAdapter(lista_plantas, true);
                    ListaFiltros.setAdapter(filtrosAdapterplantas);
                }

                if(filtroseleccionado==6)
                {
                    if(textofiltrarprincipal.getText().toString().contentEquals(getString(R.string.modificarfiltro)))
                        textofiltrar.setText(getString(R.string.eliminarfiltro));
                    else
                        textofiltrar.setText(getString(R.string.seleccionefiltropaises));

                    // The options are country names produced by RetornaPais; tapping one stores
                    // that name in filtro_pais.
                    List<String> lista_paises=CrearListaPaises();
                    Log.d(TAG,"num paises: "+lista_paises.size());
                    StickyListHeadersListView ListaFiltros = (StickyListHeadersListView) vista.findViewById(R.id.ListaFiltros);
                    filtrosAdapterpaises = new FiltrosAdapter(lista_paises, false);
                    ListaFiltros.setAdapter(filtrosAdapterpaises);
                }
            }
        });


        // ir al menu para poder modificar el filtro aplicado
        ImageView bAjusteFiltro=(ImageView) vista.findViewById(R.id.bAjusteFiltro);
        bAjusteFiltro.setVisibility(View.GONE);
        // Same behaviour as the top label's handler; SelectorFiltro makes this icon visible only
        // on tabs 5 and 6.
        bAjusteFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutFiltrosContactos.setVisibility(View.VISIBLE);
                LayoutBuscar.setVisibility(View.GONE);

                if(filtroseleccionado==5)
                {
                    if(textofiltrarprincipal.getText().toString().contentEquals(getString(R.string.modificarfiltro)))
                        textofiltrar.setText(getString(R.string.eliminarfiltro));
                    else
                        textofiltrar.setText(getString(R.string.seleccionefiltroplanta));

                    List<String> lista_plantas=CrearListaPlantas();
                    StickyListHeadersListView ListaFiltros = (StickyListHeadersListView) vista.findViewById(R.id.ListaFiltros);
                    filtrosAdapterplantas = new FiltrosAdapter(lista_plantas, true);
                    ListaFiltros.setAdapter(filtrosAdapterplantas);
                }

                if(filtroseleccionado==6)
                {
                    if(textofiltrarprincipal.getText().toString().contentEquals(getString(R.string.modificarfiltro)))
                        textofiltrar.setText(getString(R.string.eliminarfiltro));
                    else
                        textofiltrar.setText(getString(R.string.seleccionefiltropaises));

                    List<String> lista_paises=CrearListaPaises();
                    Log.d(TAG,"num paises: "+lista_paises.size());
                    StickyListHeadersListView ListaFiltros = (StickyListHeadersListView) vista.findViewById(R.id.ListaFiltros);
                    filtrosAdapterpaises = new FiltrosAdapter(lista_paises, false);
                    ListaFiltros.setAdapter(filtrosAdapterpaises);
                }
            }
        });


        // volver a la caja de búsqueda
        ImageView bCerrarFiltro=(ImageView) vista.findViewById(R.id.bCerrarFiltro);
        // Closing the panel keeps filtro_planta and filtro_pais, because each tap inside it has
        // already applied the filter.
        bCerrarFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutFiltrosContactos.setVisibility(View.GONE);
                LayoutBuscar.setVisibility(View.VISIBLE);
            }
        });


        // The magnifier layout and the text box layout are shown one at a time; the screen starts
        // with the magnifier.
        final LinearLayout LayoutFiltro = (LinearLayout) vista.findViewById(R.id.LayoutFiltro);
        final RelativeLayout LayoutLupa = (RelativeLayout) vista.findViewById(R.id.LayoutLupa);
        LayoutFiltro.setVisibility(View.GONE);
        LayoutLupa.setVisibility(View.VISIBLE);

        ImageView bLupa=(ImageView) vista.findViewById(R.id.bLupa);
        // Expands the search box, gives it focus and makes an implicit request for the soft
        // keyboard.
        bLupa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutFiltro.setVisibility(View.VISIBLE);
                LayoutLupa.setVisibility(View.GONE);

                editBuscarContactos.requestFocus();
                InputMethodManager imm = (InputMethodManager) fragmentactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editBuscarContactos, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // A covering layout with the same effect as the magnifier, so a tap anywhere on it opens
        // the search box.
        LinearLayout LayoutTapaLupa=(LinearLayout) vista.findViewById(R.id.LayoutTapaLupa);
        LayoutTapaLupa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutFiltro.setVisibility(View.VISIBLE);
                LayoutLupa.setVisibility(View.GONE);

                editBuscarContactos.requestFocus();
                InputMethodManager imm = (InputMethodManager) fragmentactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editBuscarContactos, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        final ImageView bBorrarCaja=(ImageView) vista.findViewById(R.id.bBorrarCaja);
        bBorrarCaja.setVisibility(View.GONE);
        // Clearing the text fires the TextWatcher installed by IniciaContactosTask, which filters
        // with an empty query; the box then collapses back to the magnifier.
        bBorrarCaja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bBorrarCaja.setVisibility(View.GONE);
                editBuscarContactos.setText("");
                LayoutFiltro.setVisibility(View.GONE);
                LayoutLupa.setVisibility(View.VISIBLE);
                Utilidades.CerrarTeclado(fragmentactivity);
            }
        });


        TextView bFiltrar=(TextView) vista.findViewById(R.id.bFiltrar);
        // Hides the keyboard; a query CadenaValida rejects collapses the box, but the filter still
        // runs with that text, and an empty query matches every name so only the tab test remains.
        bFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Utilidades.CerrarTeclado(fragmentactivity);

                if(!Utilidades.CadenaValida(editBuscarContactos.getText().toString()))
                {
                    LayoutFiltro.setVisibility(View.GONE);
                    LayoutLupa.setVisibility(View.VISIBLE);
                }

                try {
                    if(contactosAdapter ==null)
                        return;

                    contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());

                    // filter() returns before publishResults runs, so this pass reads the rows
                    // visible at the moment of the call.
                    Obtener_Estado_Imagenes();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        return vista;
    }

    /**
     * Plays a one-time hint on the horizontal tab bar: after the next layout pass it scrolls right
     * for 1 s starting at 1 s, then back to 0 for 1 s starting at 2.5 s.
     */
    void AnimacionScrollFiltros()
    {
        if(animacion)
            return;

        final HorizontalScrollView ScrollFiltros = (HorizontalScrollView) vista.findViewById(R.id.ScrollFiltros);
        ScrollFiltros.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback so the animators are created once rather than on
                // every later layout pass.
                ScrollFiltros.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The target scrollX is the bar's width run through Utilidades.convertPixelsToDp.
                ObjectAnimator bounceAnim1 = ObjectAnimator.ofInt(ScrollFiltros, "scrollX", Utilidades.convertPixelsToDp(fragmentactivity, ScrollFiltros.getWidth()));
                bounceAnim1.setStartDelay(1000);
                bounceAnim1.setDuration(1000);
                bounceAnim1.start();

                // Both animators start together; the 2500 ms delay leaves 500 ms after the first
                // one ends at 2000 ms before scrolling back.
                ObjectAnimator bounceAnim2 = ObjectAnimator.ofInt(ScrollFiltros, "scrollX", 0);
                bounceAnim2.setStartDelay(2500);
                bounceAnim2.setDuration(1000);
                bounceAnim2.start();

            }
        });

        // Set when the listener is registered, before it fires, so a second call in between also
        // returns early.
        animacion=true;
    }

    /**
     * Looks up a country name by code with a linear search over Utilidades.RecuperaPaises; returns
     * null for a code CadenaValida rejects or one not listed. Filtrador calls it once per user on
     * tab 6, and each call fetches the country list again.
     */
    String RetornaPais(String codigo)
    {
        if(!Utilidades.CadenaValida(codigo))
            return null;

        List<Utilidades.Pais> lista_paises= Utilidades.RecuperaPaises(fragmentactivity);
        for(int s=0;s<lista_paises.size();s++)
            if(codigo.contentEquals(lista_paises.get(s).codigo))
                return lista_paises.get(s).pais;

        return null;
    }

    /**
     * Reverse of RetornaPais; pais must not be null, since contentEquals is called on it, and an
     * unknown name gives null.
     */
    String RetornaCodPais(String pais)
    {
        List<Utilidades.Pais> lista_paises= Utilidades.RecuperaPaises(fragmentactivity);
        for(int s=0;s<lista_paises.size();s++)
            if(pais.contentEquals(lista_paises.get(s).pais))
                return lista_paises.get(s).codigo;

        return null;
    }

    //Crear lista de plantas según la lista actual de contactos
    List<String> CrearListaPlantas()
    {
        // Distinct trimmed plant names of every cached user, sorted case-insensitively; a user
        // whose plant is null throws inside the try at trim and is skipped, e.g. " X", "X" and
        // null give [X].
        List<String> lista_plantas=new ArrayList<>();
        List<Usuario> lista_contactos= Utilidades.RecuperaUsuarios(fragmentactivity);
        for(int s=0;s<lista_contactos.size();s++)
        {
            try
            {
                // Trimming before the duplicate check merges values that differ only by
                // surrounding spaces; Filtrador also compares the trimmed plant against
                // filtro_planta.
                if(Utilidades.CadenaValida(lista_contactos.get(s).plant.trim()) && !lista_plantas.contains(lista_contactos.get(s).plant.trim()))
                    lista_plantas.add(lista_contactos.get(s).plant.trim());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Collections.sort(lista_plantas, new IgnoreCaseComparator());
        return lista_plantas;
    }

    //Crear lista de paises según la lista actual de contactos
    List<String> CrearListaPaises()
    {
        // First gathers distinct trimmed country codes, then turns each into a name with
        // RetornaPais and drops codes without one; the sorted result holds names, matching what
        // filtro_pais stores.
        List<String> lista_codpaises=new ArrayList<>();
        List<Usuario> lista_contactos= Utilidades.RecuperaUsuarios(fragmentactivity);
        for(int s=0;s<lista_contactos.size();s++)
        {
            if(Utilidades.CadenaValida(lista_contactos.get(s).country) && !lista_codpaises.contains(lista_contactos.get(s).country.trim()))
                lista_codpaises.add(lista_contactos.get(s).country.trim());
        }
        List<String> lista_paises=new ArrayList<>();
        for(int s=0;s<lista_codpaises.size();s++)
        {
            String pais=RetornaPais(lista_codpaises.get(s));
            if(pais!=null)
                lista_paises.add(pais);
        }

        // Sorted by name, not by code, so the panel reads alphabetically.
        Collections.sort(lista_paises, new IgnoreCaseComparator());
        return lista_paises;
    }


    // Seleccionar el filtro
    void SelectorFiltro(int filtro)
    {
        // Restyles the tab bar for tab filtro and resets the search row and panel. It never runs
        // the filter; callers do that right after. If any lookup throws, the exception is logged
        // and filtroseleccionado keeps its old value.
        try
        {
            TextView bTodos = (TextView) vista.findViewById(R.id.bTodos);
            TextView bGonvarri = (TextView) vista.findViewById(R.id.bGonvarri);
            TextView bGMH = (TextView) vista.findViewById(R.id.bGMH);
            TextView bGRI = (TextView) vista.findViewById(R.id.bGRI);
            TextView bOtros = (TextView) vista.findViewById(R.id.bOtros);
            TextView bPlantas = (TextView) vista.findViewById(R.id.bPlantas);
            TextView bPaises = (TextView) vista.findViewById(R.id.bPaises);

            LinearLayout BarraTodos = (LinearLayout) vista.findViewById(R.id.BarraTodos);
            LinearLayout BarraGonvarri = (LinearLayout) vista.findViewById(R.id.BarraGonvarri);
            LinearLayout BarraGMH = (LinearLayout) vista.findViewById(R.id.BarraGMH);
            LinearLayout BarraGri = (LinearLayout) vista.findViewById(R.id.BarraGri);
            LinearLayout BarraOtros = (LinearLayout) vista.findViewById(R.id.BarraOtros);
            LinearLayout BarraPlantas = (LinearLayout) vista.findViewById(R.id.BarraPlantas);
            LinearLayout BarraPaises = (LinearLayout) vista.findViewById(R.id.BarraPaises);

            // Every tab is reset to the plain colour, weight and underline first, so only the
            // chosen one stays highlighted.
            bTodos.setTextColor(Color.parseColor("#9b9cab"));
            bGonvarri.setTextColor(Color.parseColor("#9b9cab"));
            bGMH.setTextColor(Color.parseColor("#9b9cab"));
            bGRI.setTextColor(Color.parseColor("#9b9cab"));
            bOtros.setTextColor(Color.parseColor("#9b9cab"));
            bPlantas.setTextColor(Color.parseColor("#9b9cab"));
            bPaises.setTextColor(Color.parseColor("#9b9cab"));

            // Every tab takes bTodos's typeface as its base, so each one gets that family with
            // normal weight.
            bTodos.setTypeface(bTodos.getTypeface(), Typeface.NORMAL);
            bGonvarri.setTypeface(bTodos.getTypeface(), Typeface.NORMAL);
            bGMH.setTypeface(bTodos.getTypeface(), Typeface.NORMAL);
            bGRI.setTypeface(bTodos.getTypeface(), Typeface.NORMAL);
            bOtros.setTypeface(bTodos.getTypeface(), Typeface.NORMAL);
            bPlantas.setTypeface(bTodos.getTypeface(), Typeface.NORMAL);
            bPaises.setTypeface(bTodos.getTypeface(), Typeface.NORMAL);

            BarraTodos.setBackgroundColor(getResources().getColor(R.color.blanco));
            BarraGonvarri.setBackgroundColor(getResources().getColor(R.color.blanco));
            BarraGMH.setBackgroundColor(getResources().getColor(R.color.blanco));
            BarraGri.setBackgroundColor(getResources().getColor(R.color.blanco));
            BarraOtros.setBackgroundColor(getResources().getColor(R.color.blanco));
            BarraPlantas.setBackgroundColor(getResources().getColor(R.color.blanco));
            BarraPaises.setBackgroundColor(getResources().getColor(R.color.blanco));

            // The settings icon is hidden on every switch and shown again only by cases 5 and 6.
            ImageView bAjusteFiltro=(ImageView) vista.findViewById(R.id.bAjusteFiltro);
            bAjusteFiltro.setVisibility(View.GONE);

            TextView textofiltrar=(TextView) vista.findViewById(R.id.textofiltrar); // debajo de la barra de filtros
            TextView textofiltrarprincipal=(TextView) vista.findViewById(R.id.textofiltrarprincipal); // parte superior, en el menu principal
            textofiltrarprincipal.setVisibility(View.GONE);

            // A tab switch closes the filter panel and shows the search row again.
            final RelativeLayout LayoutBuscar=(RelativeLayout)vista.findViewById(R.id.LayoutBuscar);
            LayoutBuscar.setVisibility(View.VISIBLE);

            final LinearLayout LayoutFiltrosContactos = (LinearLayout) vista.findViewById(R.id.LayoutFiltrosContactos);
            LayoutFiltrosContactos.setVisibility(View.GONE);

            switch(filtro)
            {
                case 0:
                BarraTodos.setBackgroundColor(getResources().getColor(R.color.azul_gonvarri));
                bTodos.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                bTodos.setTypeface(bTodos.getTypeface(), Typeface.BOLD);
                break;

                case 1:
                BarraGonvarri.setBackgroundColor(getResources().getColor(R.color.azul_gonvarri));
                bGonvarri.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                bGonvarri.setTypeface(bGonvarri.getTypeface(), Typeface.BOLD);
                break;

                case 2:
                BarraGMH.setBackgroundColor(getResources().getColor(R.color.azul_gonvarri));
                bGMH.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                bGMH.setTypeface(bGMH.getTypeface(), Typeface.BOLD);
                break;

                case 3:
                BarraGri.setBackgroundColor(getResources().getColor(R.color.azul_gonvarri));
                bGRI.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                bGRI.setTypeface(bGRI.getTypeface(), Typeface.BOLD);
                break;

                case 4:
                    BarraOtros.setBackgroundColor(getResources().getColor(R.color.azul_gonvarri));
                    bOtros.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                    bOtros.setTypeface(bOtros.getTypeface(), Typeface.BOLD);
                break;

                // The label texts depend on whether a plant selection survives from earlier; e.g.
                // with filtro_planta "|P|", coming back to this tab shows modificarfiltro above
                // and eliminarfiltro below.
                case 5: // PLANTAS
                    BarraPlantas.setBackgroundColor(getResources().getColor(R.color.azul_gonvarri));
                    bPlantas.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                    bPlantas.setTypeface(bPlantas.getTypeface(), Typeface.BOLD);

                    bAjusteFiltro.setVisibility(View.VISIBLE);
                    textofiltrarprincipal.setVisibility(View.VISIBLE);
                    if(!Utilidades.CadenaValida(filtro_planta))
                    {
                        textofiltrarprincipal.setText(getString(R.string.filtrar));
                        textofiltrar.setText(getString(R.string.seleccionefiltroplanta));
                    }
                    else
                    {
                        textofiltrarprincipal.setText(getString(R.string.modificarfiltro));
                        textofiltrar.setText(getString(R.string.eliminarfiltro));
                    }
                break;

                // Same logic as case 5, reading filtro_pais instead.
                case 6: // PAISES
                    BarraPaises.setBackgroundColor(getResources().getColor(R.color.azul_gonvarri));
                    bPaises.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                    bPaises.setTypeface(bPaises.getTypeface(), Typeface.BOLD);

                    bAjusteFiltro.setVisibility(View.VISIBLE);
                    textofiltrarprincipal.setVisibility(View.VISIBLE);
                    if(!Utilidades.CadenaValida(filtro_pais))
                    {
                        textofiltrarprincipal.setText(getString(R.string.filtrar));
                        textofiltrar.setText(getString(R.string.seleccionefiltropaises));
                    }
                    else
                    {
                        textofiltrarprincipal.setText(getString(R.string.modificarfiltro));
                        textofiltrar.setText(getString(R.string.eliminarfiltro));
                    }
                break;

            }
            // Filtrador reads this field when the caller re-runs the filter after this method
            // returns.
            filtroseleccionado=filtro;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Obtener el estado de los contactos visibles en pantalla
    void Obtener_Estado_Imagenes()
    {
        // Single entry point used by the handlers and tasks; it just forwards to ObtenerImagenes.
        ObtenerImagenes();
    }

    // Lanza la comprobación de estado de cada contacto visible en la lista
    void ObtenerImagenes()
    {
        // Cleared per pass so the last task of this pass reacts only to removals found in it.
        hayborrado=false;

        try
        {
            // Returns without work when offline or before ListaContactos exists;
            // Obtener_Estado_Imagenes is called from many places, including before the list is
            // built.
            if(Utilidades.checkConex(fragmentactivity)==Utilidades.NOINTERNET)
                return;

            if(ListaContactos==null)
                return;

            int primera=ListaContactos.getFirstVisiblePosition();
            int ultima=ListaContactos.getLastVisiblePosition();
            // For example, first 10 and last 16 give 7, so positions 10 to 16 are queued and only
            // 16 is marked as last.
            diferencia=ultima-primera + 1;

            // With no rows laid out, e.g. first 0 and last -1, the count would be 0; 5 is used
            // instead.
            if(diferencia<=1)
                diferencia=5;

            Log.d(TAG,"primera: "+primera+ " - ultima: "+ultima+" - diferencia: "+diferencia);

            for(int q=0;q<diferencia;q++)
            {
                // Each position gets its own ObtieneEstadoUsuarioTask on SERIAL_EXECUTOR, so the
                // requests run one at a time in queue order, and the task marked as last completes
                // after the others of this pass.
                int posicion=primera+q;

                try
                {
                    // Positions past ultima are skipped; this happens when diferencia was raised
                    // to 5 above the real row count.
                    if(posicion < primera || posicion > ultima)
                    {
                        Log.d(TAG,"Salta contacto por haber cambiado de posicion el scroll");
                        continue;
                    }

                    // Comprobación del estado del contacto
                    if(diferencia + primera - 1 != posicion) // last
                        new ObtieneEstadoUsuarioTask(posicion, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    else
                        new ObtieneEstadoUsuarioTask(posicion, true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Maps company text to the tab codes 1 to 4 by substring tests taken in order, the first match
     * winning; text CadenaValida rejects gives 3 and text matching none of the patterns gives 1.
     * getView also hides the category icon for codes 3 and 4.
     */
    int TipoEmpresa(String empresa)
    {
        if(!Utilidades.CadenaValida(empresa))
            return 3;

        if(empresa.contains("Gonvarri Industries"))
            return 1;

        if(empresa.contains("Gonvarri Material Handling"))
            return 2;

        // This combined-name pattern is tested before the code-3 pattern, so a string containing
        // both maps to 1.
        if(empresa.contains("Gonvarri + GRI"))
            return 1;

        if(empresa.contains("GRI Renewable Industries"))
            return 3;

        if(empresa.contains("Acek Renewables"))
            return 4;

        if(empresa.contains("Elawan"))
            return 4;

        if(empresa.contains("Gestamp Biomass"))
            return 4;

        if(empresa.contains("Guests"))
            return 4;

        return 1;
    }

    /**
     * Same reload that onResume starts; on SERIAL_EXECUTOR it waits behind any queued task, such
     * as pending status requests.
     */
    void RefrescaListayOrdena()
    {
        new RefrescaListayOrdenaTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onResume() {

        // On every resume the cached list is reloaded and re-sorted, then IniciaLoginFotosTask,
        // queued right after on the same serial executor, redraws the rows and starts a status
        // pass.
        super.onResume();
        Log.d(TAG, "onResume");

        new RefrescaListayOrdenaTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // refrescar la lista y el estado de los contactos visibles
        new IniciaLoginFotosTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // recarga la lista de la cache, la ordena, la pasa al adaptador y vuelve a aplicar la búsqueda
    class RefrescaListayOrdenaTask extends AsyncTask<String, Void, String> {

        /**
         * Built on the worker thread and handed to the adapter in onPostExecute.
         */
        List<Usuario> listacontactos;

        @Override
        protected String doInBackground(String... params) {

            if(vista==null || contactosAdapter==null) // todavía sin vista: la carga IniciaContactosTask
                return null;

            listacontactos = Utilidades.RecuperaUsuarios(fragmentactivity);
            if(listacontactos==null)
                return null;

            try
            {
                // Orders users case-insensitively by Utilidades.ApellidoOrden; if the comparator
                // throws, the exception is logged and the list is still passed on.
                Collections.sort(listacontactos, new Comparator<Usuario>() {
                    @Override
                    public int compare(Usuario uno, Usuario dos) {
                        return String.CASE_INSENSITIVE_ORDER.compare(Utilidades.ApellidoOrden(uno), Utilidades.ApellidoOrden(dos));
                    }
                });
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            // RecolocaContactos is applied after sorting, on the sorted list.
            listacontactos= Utilidades.RecolocaContactos(listacontactos);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            if(listacontactos==null || vista==null || contactosAdapter==null)
                return;

            try
            {
                // setData points both adapter lists at the fresh list, so for a moment the
                // unfiltered list is shown; indices are built for it now and rebuilt by
                // publishResults when the filter below finishes.
                contactosAdapter.setData(listacontactos);

                ObtengoIndices(listacontactos);
                displayIndex();

                // filtrar con el texto de búsqueda actual (vuelve a calcular los índices de lo filtrado)
                final EditText editBuscarContactos=(EditText) vista.findViewById(R.id.editBuscarContactos);
                // Re-applying the current text keeps the tab, plant and country selections in
                // force after the reload.
                contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //OJO: los elementos deben estar ordenados para dar resultado efectivo
    private void ObtengoIndices(List<Usuario> lista_contactos) {


        // Takes the first letter of lastname, or of firstname when CadenaValida rejects lastname;
        // each contact needs a non-empty value there, since substring(0, 1) has no length check.
        // Example: lastnames Álvarez, Alonso, Benítez, 3M give A→0, B→2, #→3.
        if(lista_contactos==null)
            return;

        // A new map on each call, so the strip shows only letters present in the list passed in,
        // in order of first appearance.
        mapIndex = new LinkedHashMap<String, Integer>();

        for (int x =0; x< lista_contactos.size(); x++) {

            String cadcomparar;

            if(Utilidades.CadenaValida(lista_contactos.get(x).lastname))
                cadcomparar=lista_contactos.get(x).lastname;
            else
                cadcomparar=lista_contactos.get(x).firstname;


            String ch = cadcomparar.substring(0, 1);
            // Only acute vowels are folded after upper-casing, so 'á' becomes 'Á' and then 'A';
            // other marks such as 'Ü' are not in the letter string and end up as '#', while 'Ñ'
            // keeps its own entry.
            ch=ch.toUpperCase()
                    .replace("Á","A")
                    .replace("É","E")
                    .replace("Í","I")
                    .replace("Ó","O")
                    .replace("Ú","U");

            // agrupar las especiales (ñ)...
            if("ABCDEFGHIJKLMNÑOPQRSTUVWXYZ".contains(ch))
            {
            }
            else
                ch="#";

            // tener en cuenta solo las iniciales
            if (mapIndex.get(ch) == null)
                mapIndex.put(ch, x);

        }// for
    }

    /**
     * Rebuilds the letter strip from mapIndex: removes the old letters, inflates one letra_indice
     * view per key in map order and wires each to jump to its position. mapIndex is read without a
     * null check, so ObtengoIndices must have run first.
     */
    private void displayIndex() {

        final LinearLayout LayoutIndices = (LinearLayout) vista.findViewById(R.id.LayoutIndices);

        if(LayoutIndices.getChildCount()>0)
            LayoutIndices.removeAllViews();

        if(mapIndex.size()==0)
            return;
            
        ArrayList<String> indexList = new ArrayList<String>(mapIndex.keySet());

        // mostrar todas
        for (String index : indexList) {

            TextView textView = (TextView) fragmentactivity.getLayoutInflater().inflate(R.layout.letra_indice, null);

            // Text size 8 in dip units when Utilidades.anchurapantalla reports 480 or less.
            if (Utilidades.anchurapantalla(fragmentactivity) <= 480)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);

            textView.setText(index);
            textView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    TextView selectedIndex = (TextView) v;
                    // Jumps the list to the first contact that has this letter.
                    ListaContactos.setSelection(mapIndex.get(selectedIndex.getText()));



                    // The 1 s delay lets the list settle on its new position, so the status pass
                    // reads the rows that are now visible.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Obtener los estados cuando pare de moverse el scroll de la lista
                            Obtener_Estado_Imagenes();
                        }
                    }, 1000);
                }
            });
            LayoutIndices.addView(textView);
        }
    }

    /**
     * Backs the contact list with two references: listacontactos is the full list the filter
     * reads, listacontactosfiltrada is what is shown and what positions index. Both start as the
     * same object, so until the first filter publishes, a removal from one also shows in the
     * other. Headers group rows by the same first-letter rule as ObtengoIndices.
     */
    public class ContactosAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

        List<Usuario> listacontactos; // Lista contactos inicial
        List<Usuario> listacontactosfiltrada; // Lista contactos filtrada por valor escrito en cuadro de texto.

        private LayoutInflater inflater;
        private Filtrador mFilter;

        public ContactosAdapter(List<Usuario> lista) {
            mFilter=new Filtrador();
            inflater = LayoutInflater.from(fragmentactivity);
            listacontactos=lista;
            listacontactosfiltrada=lista;
        }

        /**
         * Points both lists at the new data and redraws; any active search stops applying until
         * the caller filters again.
         */
        public void setData(List<Usuario> lista) {
            listacontactos=lista;
            listacontactosfiltrada=lista;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            // A null list shows as zero rows.
            if(listacontactosfiltrada!=null)
                return listacontactosfiltrada.size();

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return listacontactosfiltrada.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever filtering moves rows.
            return position;
        }

        /**
         * Binds one row with the view-holder pattern: the name as "lastname, firstname" or
         * firstname alone, optional lines for department, company, role and plant, the profile
         * photo, text colours and a category icon. Returns null when the position is past the
         * filtered list or when any step throws.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.itemcontactos, parent, false);
                holder.textonombrecontacto = (TextView) convertView.findViewById(R.id.textonombrecontacto);
                holder.textodepartmentocontacto = (TextView) convertView.findViewById(R.id.textodepartmentocontacto);
                holder.textoempresacontacto = (TextView) convertView.findViewById(R.id.textoempresacontacto);
                holder.textorolcontacto = (TextView) convertView.findViewById(R.id.textorolcontacto);
                holder.textoplantacontacto = (TextView) convertView.findViewById(R.id.textoplantacontacto);
                holder.imagencontacto = (ImageView) convertView.findViewById(R.id.imagencontacto);
                holder.imagenmarcocontacto = (ImageView) convertView.findViewById(R.id.imagenmarcocontacto);
                holder.imageEstado = (ImageView) convertView.findViewById(R.id.imageEstado);
                holder.imagencategoria = (ImageView) convertView.findViewById(R.id.imagencategoria);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();


            try {

                // The filtered list can shrink after layout, e.g. when a status task removes
                // users, so an out-of-range position returns null instead of reading past the end.
                if(position>=listacontactosfiltrada.size())
                    return null;

                // Reset on every bind because views are recycled; a later branch can hide the
                // category icon again.
                holder.imagenmarcocontacto.setVisibility(View.GONE);
                holder.imagencategoria.setVisibility(View.VISIBLE);

                // E.g. lastname "García" and firstname "Ana" show as "García, Ana".
                if(Utilidades.CadenaValida(listacontactosfiltrada.get(position).lastname))
                    holder.textonombrecontacto.setText(listacontactosfiltrada.get(position).lastname +", "+ listacontactosfiltrada.get(position).firstname);
                else
                    holder.textonombrecontacto.setText(listacontactosfiltrada.get(position).firstname);

                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).department)) {
                    holder.textodepartmentocontacto.setVisibility(View.VISIBLE);
                    holder.textodepartmentocontacto.setText(listacontactosfiltrada.get(position).department);
                } else
                    holder.textodepartmentocontacto.setVisibility(View.GONE);

                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).company)) {
                    holder.textoempresacontacto.setVisibility(View.VISIBLE);
                    holder.textoempresacontacto.setText(listacontactosfiltrada.get(position).company);
                } else
                    holder.textoempresacontacto.setVisibility(View.GONE);

                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).role)) {
                    holder.textorolcontacto.setVisibility(View.VISIBLE);
                    holder.textorolcontacto.setText(listacontactosfiltrada.get(position).role);
                } else
                    holder.textorolcontacto.setVisibility(View.GONE);


                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).plant)) {
                    holder.textoplantacontacto.setVisibility(View.VISIBLE);
                    holder.textoplantacontacto.setText(listacontactosfiltrada.get(position).plant);
                } else
                    holder.textoplantacontacto.setVisibility(View.GONE);


                // Adding &t= with last_update_profile changes the URL whenever the profile
                // changes, so ImageLoader's URL-keyed caches fetch the new photo instead of
                // returning the stored one.
                String parametrolastupdate = "";
                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).last_update_profile)) {
                    Log.d(TAG,"hay campo update profile");
                    parametrolastupdate = "&t=" + listacontactosfiltrada.get(position).last_update_profile;
                }

                // The photo is requested at medium size by the user's guid.
                imageLoader.displayImage("https://intranet.corp.example/mod/profile/icondirect.php?size=medium&guid=" + listacontactosfiltrada.get(position).guid + parametrolastupdate, holder.imagencontacto, options);

                // An exact, case-sensitive match on the code-3 company name selects a separate
                // palette and its own category drawable; TipoEmpresa uses contains, so a longer
                // company string holding that name takes the else branch.
                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).company) && listacontactosfiltrada.get(position).company.contentEquals("GRI Renewable Industries")) {
                    holder.textonombrecontacto.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                    holder.textoempresacontacto.setTextColor(Color.parseColor("#68bc7c"));
                    holder.textodepartmentocontacto.setTextColor(Color.parseColor("#A9CBA7"));
                    holder.textorolcontacto.setTextColor(Color.parseColor("#A9CBA7"));
                    holder.textoplantacontacto.setTextColor(getResources().getColor(R.color.gris_texto));

                    holder.imagencategoria.setImageResource(R.drawable.petalo_gri);
                }
                else {
                    holder.textonombrecontacto.setTextColor(getResources().getColor(R.color.categoriaazul));
                    holder.textoempresacontacto.setTextColor(getResources().getColor(R.color.nuevoazulclaro));
                    holder.textodepartmentocontacto.setTextColor(getResources().getColor(R.color.nuevoazulclaro));
                    holder.textoplantacontacto.setTextColor(getResources().getColor(R.color.gris_texto));
                    holder.textorolcontacto.setTextColor(getResources().getColor(R.color.gris_texto));
                    holder.imagencategoria.setImageResource(R.drawable.petalo_azul);

                    Log.d(TAG, "usuario -> " + new Gson().toJson(listacontactosfiltrada.get(position)));

                    // color_category is lower-cased and compared with five fixed names; an unknown
                    // value keeps the petalo_azul icon set just above.
                    if (listacontactosfiltrada.get(position).color_category != null) {

                        Log.d(TAG, "entra icono -> " + listacontactosfiltrada.get(position).name + " - color_categoria: " + listacontactosfiltrada.get(position).color_category);

                        if (listacontactosfiltrada.get(position).color_category.toLowerCase().contentEquals("gss")) {
                            holder.imagencategoria.setImageResource(R.drawable.petalo_azul);
                            Log.d(TAG, "entra en icono gss");
                        }
                        if (listacontactosfiltrada.get(position).color_category.toLowerCase().contentEquals("people")) {
                            holder.imagencategoria.setImageResource(R.drawable.petalo_rojo);
                        }
                        if (listacontactosfiltrada.get(position).color_category.toLowerCase().contentEquals("efficiency")) {
                            holder.imagencategoria.setImageResource(R.drawable.petalo_gris);
                        }
                        if (listacontactosfiltrada.get(position).color_category.toLowerCase().contentEquals("innovation")) {
                            holder.imagencategoria.setImageResource(R.drawable.petalo_amarillo);
                        }
                        if (listacontactosfiltrada.get(position).color_category.toLowerCase().contentEquals("sustainability")){
                            holder.imagencategoria.setImageResource(R.drawable.petalo_verde);
                        }

                        Log.d(TAG, "fin color categoria valida");
                    }
                    else {
                        holder.imagencategoria.setImageResource(R.drawable.petalo_azul);
                    }

                    // Codes 3 and 4 hide the category icon; the reset at the top of the method
                    // makes it visible again when the view is reused for another row.
                    if(TipoEmpresa(listacontactosfiltrada.get(position).company) == 4){
                        holder.imagencategoria.setVisibility(View.GONE);
                    }
                    if(TipoEmpresa(listacontactosfiltrada.get(position).company) == 3){
                        holder.imagencategoria.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any binding error this row gets a null view; the exception is only logged.
                return null;
            }
            return convertView;
        }


        class HeaderViewHolder {
            TextView text;
        }


        /**
         * Header text is the upper-cased first letter of lastname or firstname, with acute vowels
         * folded and anything outside A–Z and Ñ shown as '#', so each header agrees with its
         * letter in the strip.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.elemento_cabecera_contacto, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.textocabecera);
                convertView.setTag(holder);
            } else
                holder = (HeaderViewHolder) convertView.getTag();


            try {


                String ch;

                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).lastname))
                    ch = listacontactosfiltrada.get(position).lastname.toUpperCase().substring(0, 1);
                else
                    ch = listacontactosfiltrada.get(position).firstname.toUpperCase().substring(0, 1);


                // Tested one by one rather than with chained replace; for a single character the
                // result is the same.
                if(ch.contentEquals("Á"))
                    ch="A";
                if(ch.contentEquals("É"))
                    ch="E";
                if(ch.contentEquals("Í"))
                    ch="I";
                if(ch.contentEquals("Ó"))
                    ch="O";
                if(ch.contentEquals("Ú"))
                    ch="U";



                // agrupar las especiales (ñ)...
                if("ABCDEFGHIJKLMNÑOPQRSTUVWXYZ".contains(ch))
                {
                    holder.text.setText(ch);
                }
                else
                    holder.text.setText("#");

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return convertView;
        }

        /**
         * Remember that these have to be static, postion=1 should always return
         * the same Id that is.
         */
        @Override
        public long getHeaderId(int position) {

            // The id is the header letter's char code, e.g. 'B' gives 66, 'Ñ' 209 and '#' 35;
            // adjacent rows with equal ids share one sticky header, so rows must already be
            // grouped by letter, which the sorted list provides. Any exception gives the space
            // code 32.
            try {
                String ch;

                if (Utilidades.CadenaValida(listacontactosfiltrada.get(position).lastname))
                    ch = listacontactosfiltrada.get(position).lastname.toUpperCase().substring(0, 1);
                else
                    ch = listacontactosfiltrada.get(position).firstname.toUpperCase().substring(0, 1);


                if(ch.contentEquals("Á"))
                    ch="A";
                if(ch.contentEquals("É"))
                    ch="E";
                if(ch.contentEquals("Í"))
                    ch="I";
                if(ch.contentEquals("Ó"))
                    ch="O";
                if(ch.contentEquals("Ú"))
                    ch="U";

                // agrupar las especiales (ñ)...
                if("ABCDEFGHIJKLMNÑOPQRSTUVWXYZ".contains(ch))
                {
                    return ch.charAt(0);
                }
                else
                    return "#".charAt(0);

            } catch (Exception e) {
                e.printStackTrace();
                return " ".charAt(0);
            }
        }

        class ViewHolder {
            TextView textonombrecontacto;
            TextView textodepartmentocontacto;
            TextView textoempresacontacto;
            TextView textorolcontacto;
            TextView textoplantacontacto;
            ImageView imagenmarcocontacto;
            ImageView imagencontacto;
            ImageView imageEstado;
            ImageView imagencategoria;
        }

        @Override
        public Filter getFilter() {
            // Returns the same Filtrador on every call.
            return mFilter;
        }

        /**
         * Per android.widget.Filter, performFiltering runs on a worker thread and publishResults
         * on the UI thread, so the fragment fields read here can change while a pass is running.
         */
        private class Filtrador extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                Log.d(TAG,"Cambio filtro");

                // The query is upper-cased and acute vowels are folded, so "josé" becomes "JOSE"
                // and matches a stored "José".
                String filtro = constraint.toString().toUpperCase()
                        .replace("Á","A")
                        .replace("É","E")
                        .replace("Í","I")
                        .replace("Ó","O")
                        .replace("Ú","U");

                FilterResults result = new FilterResults();

                // Always filters from the full list, not the previous result, so deleting
                // characters widens the results again.
                final List<Usuario> listafiltrada = listacontactos;

                int count = listafiltrada.size();
                final ArrayList<Usuario> nlistafiltrada = new ArrayList<Usuario>(count);

                for (int i = 0; i < count; i++) {
                    final Usuario usuario = listafiltrada.get(i);
                    // Uses name when valid, otherwise "FIRSTNAME LASTNAME"; a missing firstname
                    // leaves a leading space, e.g. " GARCIA".
                    String nombre="";
                    if(Utilidades.CadenaValida(usuario.name))
                        nombre = usuario.name.toUpperCase();
                    else
                    {
                        if(Utilidades.CadenaValida(usuario.firstname))
                            nombre = usuario.firstname.toUpperCase();
                        if(Utilidades.CadenaValida(usuario.lastname))
                            nombre = nombre +" "+usuario.lastname.toUpperCase();
                    }

                    // The double-space replace runs once, so "ANA  MARIA" becomes "ANA MARIA" and
                    // a query typed with one space still matches.
                    nombre=nombre.replace("Á","A")
                            .replace("É","E")
                            .replace("Í","I")
                            .replace("Ó","O")
                            .replace("Ú","U")
                            .replace("  "," ");

                    // Starts true so tab 0 adds no restriction.
                    boolean filtroempresa=true;

                    // On tabs 5 and 6 this company result is computed and then overwritten just
                    // below.
                    if(filtroseleccionado!=0)
                        filtroempresa = (filtroseleccionado == TipoEmpresa(usuario.company));

                    // filtrar planta
                    if(filtroseleccionado==5)
                        filtroempresa =(Utilidades.CadenaValida(usuario.plant) && filtro_planta.contains("|" + usuario.plant.trim() + "|"))  || filtro_planta.isEmpty();

                    // filtrar paises
                    if(filtroseleccionado==6)
                    {
                        // Despite its name, codpais holds the country name from RetornaPais, the
                        // same form filtro_pais stores.
                        String codpais=RetornaPais(usuario.country);
                        // An empty filtro_pais lets every user through, including users with no
                        // country.
                        filtroempresa =(Utilidades.CadenaValida(codpais) && filtro_pais.contains("|" + codpais + "|"))  || filtro_pais.isEmpty();
                    }


                    Log.d(TAG,"cadena filtro: "+filtro);

                    // Cuando buscamos por teléfono, busco en 4 campos diferentes.
                    boolean encontradotelefono = Utilidades.CadenaValida(usuario.phone) && usuario.phone.contains(filtro);
                    // Each phone field is tested against the upper-cased query and any single
                    // match counts, e.g. "5678" finds a phone "+34 91 234 5678".
                    encontradotelefono = Utilidades.CadenaValida(usuario.phone_alter) && usuario.phone_alter.contains(filtro) || encontradotelefono;
                    encontradotelefono = Utilidades.CadenaValida(usuario.phone_alter_extension) && usuario.phone_alter_extension.contains(filtro) || encontradotelefono;
                    encontradotelefono = Utilidades.CadenaValida(usuario.phone_extension) && usuario.phone_extension.contains(filtro) || encontradotelefono;

                    // A user is kept only when name, email or a phone matches and the tab, plant
                    // or country test passes; an empty query matches every name, so only that test
                    // decides.
                    if (nombre.contains(filtro) || (Utilidades.CadenaValida(usuario.email) && usuario.email.toUpperCase().contains(filtro)) || encontradotelefono)
                    {
                        if(filtroempresa)
                            nlistafiltrada.add(usuario);
                    }
                }

                // A new list on each pass; the full list is never changed here.
                result.values = nlistafiltrada;
                result.count = nlistafiltrada.size();

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {


                // Replaces only the shown list; listacontactos stays whole for the next pass. From
                // here on the two are different objects, so a removal from one no longer shows in
                // the other.
                listacontactosfiltrada = (ArrayList<Usuario>) results.values;

                notifyDataSetChanged();

                // Rebuilt from the filtered rows so strip letters jump to positions that exist in
                // what is shown.
                ObtengoIndices(listacontactosfiltrada);
                displayIndex();
            }

        }

    }


    /**
     * Case-insensitive order for the plant and country options; compareToIgnoreCase compares char
     * by char, so accented initials sort after Z, e.g. "Árbol" after "Zona".
     */
    class IgnoreCaseComparator implements Comparator<String>
    {
        @Override
        public int compare(String strA, String strB)
        {
            return strA.compareToIgnoreCase(strB);
        }
    }

    /**
     * Lists plant or country names with a checkmark set by whether the matching selection string
     * contains "|name|". Tapping a row toggles that token, updates both filter labels, redraws the
     * checkmarks and re-runs the contact filter with the current search text, so each tap takes
     * effect at once.
     */
    public class FiltrosAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        boolean planta; // true->PLANTAS  false->PAISES
        List<String> listafiltros; // lista filtros inicial
        private LayoutInflater inflater;

        public FiltrosAdapter(List<String> lista, boolean isplanta) {
            inflater = LayoutInflater.from(fragmentactivity);
            planta=isplanta;
            listafiltros=lista;
        }

        /**
         * Replaces the options and redraws.
         */
        public void setData(List<String> lista) {
            listafiltros=lista;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            if(listafiltros!=null)
                return listafiltros.size();

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return listafiltros.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds an option row: the name, its checkmark state, and a click listener that toggles
         * it. Returns null when the position is past the list or when binding throws.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.elemento_filtro, parent, false);
                holder.textonombrefiltro = (TextView) convertView.findViewById(R.id.textonombrefiltro);
                holder.imagencheckfiltro = (ImageView) convertView.findViewById(R.id.imagencheckfiltro);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();


            try {

                if(position>=listafiltros.size())
                    return null;

                holder.textonombrefiltro.setText(listafiltros.get(position));

                if(planta)
                {
                    // The check uses the same "|name|" token that the click handler adds and
                    // removes.
                    if(filtro_planta.contains("|" + listafiltros.get(position) + "|"))
                        holder.imagencheckfiltro.setImageResource(R.drawable.check_filtro_on);
                    else
                        holder.imagencheckfiltro.setImageResource(R.drawable.check_filtro_off);
                }
                else
                {
                    if(filtro_pais.contains("|" + listafiltros.get(position) + "|"))
                        holder.imagencheckfiltro.setImageResource(R.drawable.check_filtro_on);
                    else
                        holder.imagencheckfiltro.setImageResource(R.drawable.check_filtro_off);
                }

                // A new listener is set on each bind because the row view is reused and position
                // is captured per call.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(planta)
                        {
                            // Toggle: with "|A||B|", tapping A removes "|A|" and leaves "|B|";
                            // tapping C then gives "|B||C|".
                            if(filtro_planta.contains("|" + listafiltros.get(position) + "|"))
                                filtro_planta = filtro_planta.replace("|" + listafiltros.get(position) + "|","");
                            else
                                filtro_planta += "|" + listafiltros.get(position) + "|";

                            TextView textofiltrar=(TextView) vista.findViewById(R.id.textofiltrar);
                            TextView textofiltrarprincipal=(TextView) vista.findViewById(R.id.textofiltrarprincipal);

                            // Once the last token is removed the string is empty, so the labels
                            // return to the "select" and filtrar texts.
                            if(Utilidades.CadenaValida(filtro_planta))
                            {
                                textofiltrar.setText(getString(R.string.eliminarfiltro));
                                textofiltrarprincipal.setText(getString(R.string.modificarfiltro));
                            }
                            else
                            {
                                textofiltrar.setText(getString(R.string.seleccionefiltroplanta));
                                textofiltrarprincipal.setText(getString(R.string.filtrar));
                            }
                        }
                        else
                        {
                            if(filtro_pais.contains("|" + listafiltros.get(position) + "|"))
                                filtro_pais = filtro_pais.replace("|" + listafiltros.get(position) + "|","");
                            else
                                filtro_pais += "|" + listafiltros.get(position) + "|";

                            TextView textofiltrar=(TextView) vista.findViewById(R.id.textofiltrar);
                            TextView textofiltrarprincipal=(TextView) vista.findViewById(R.id.textofiltrarprincipal);

                            if(Utilidades.CadenaValida(filtro_pais))
                            {
                                textofiltrar.setText(getString(R.string.eliminarfiltro));
                                textofiltrarprincipal.setText(getString(R.string.modificarfiltro));
                            }
                            else
                            {
                                textofiltrar.setText(getString(R.string.seleccionefiltropaises));
                                textofiltrarprincipal.setText(getString(R.string.filtrar));
                            }
                        }

                        // Redraws every row so the checkmark of the tapped option updates.
                        notifyDataSetChanged();

                        // Applies the new selection right away, combined with the current search
                        // text.
                        final EditText editBuscarContactos = (EditText) vista.findViewById(R.id.editBuscarContactos);

                        // filtrar
                        contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());

                    }
                });

            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return convertView;
        }


        class HeaderViewHolder {
            TextView text;
        }


        /**
         * Header is the first letter of the option name with acute vowels folded. A name
         * CadenaValida rejects leaves ch empty; the letter string contains the empty string, so
         * that header's text is set to empty.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.elemento_cabecera_filtro, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.textocabecera);
                convertView.setTag(holder);
            } else
                holder = (HeaderViewHolder) convertView.getTag();


            try {


                String ch="";

                String cadena=listafiltros.get(position);

                if (Utilidades.CadenaValida(cadena))
                    ch = cadena.toUpperCase().substring(0, 1);


                if(ch.contentEquals("Á"))
                    ch="A";
                if(ch.contentEquals("É"))
                    ch="E";
                if(ch.contentEquals("Í"))
                    ch="I";
                if(ch.contentEquals("Ó"))
                    ch="O";
                if(ch.contentEquals("Ú"))
                    ch="U";


                // agrupar las especiales (ñ)...
                if("ABCDEFGHIJKLMNÑOPQRSTUVWXYZ".contains(ch))
                {
                    holder.text.setText(ch);
                }
                else
                    holder.text.setText("#");

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return convertView;
        }

        /**
         * Remember that these have to be static, postion=1 should always return
         * the same Id that is.
         */
        @Override
        public long getHeaderId(int position) {

            // Same letter rule as the header view; for an empty ch, charAt(0) throws and the catch
            // returns 32, the code of a space.
            try {
                String ch="";

                String cadena=listafiltros.get(position);
                if (Utilidades.CadenaValida(cadena))
                    ch = cadena.toUpperCase().substring(0, 1);


                if(ch.contentEquals("Á"))
                    ch="A";
                if(ch.contentEquals("É"))
                    ch="E";
                if(ch.contentEquals("Í"))
                    ch="I";
                if(ch.contentEquals("Ó"))
                    ch="O";
                if(ch.contentEquals("Ú"))
                    ch="U";

                // agrupar las especiales (ñ)...
                if("ABCDEFGHIJKLMNÑOPQRSTUVWXYZ".contains(ch))
                {
                    return ch.charAt(0);
                }
                else
                    return "#".charAt(0);

            } catch (Exception e) {
                e.printStackTrace();
                return " ".charAt(0);
            }
        }

        class ViewHolder {
            TextView textonombrefiltro;
            ImageView imagencheckfiltro;
        }
    }



    /**
     * Batch form of the status check: from posicion it walks diferencia rows of the filtered list,
     * looks up each unchecked user with the shared token, removes users marked invalid from both
     * adapter lists and saves the full list when anything changed or went wrong. Its onPostExecute
     * redraws and, while rows remain, starts another pass.
     */
    class ObtieneEstadosUsuariosTask extends AsyncTask<String, Void, String> {

        int posicion;
        boolean estadovalido=true;
        boolean algunborrado=false;

        ObtieneEstadosUsuariosTask(int pos)
        {
            posicion=pos;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            try
            {
                // Reads the token from preferences only while the field is not yet valid, then
                // reuses it for later tasks.
                if(!Utilidades.CadenaValida(token))
                {
                    SharedPreferences preferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                    String mitoken=preferences.getString("mitoken", "");

                    if(Utilidades.CadenaValida(mitoken))
                        token=mitoken;
                }

                // Snapshot of the last visible row; rows beyond it are skipped below.
                int ultima=ListaContactos.getLastVisiblePosition();

                for(int z=0;z<diferencia;z++)
                {
                    try
                    {
                        // Sets algunborrado so onPostExecute redraws and tries again.
                        if(posicion+z >= contactosAdapter.listacontactosfiltrada.size())
                        {
                            // A veces, en la descarga, cambias de filtro y te quedas sin usuarios en la nueva lista cuando todavia estas descargando la actual.
                            Log.d(TAG,"Problema de indices en lista - Reintenta");
                            algunborrado=true; // para reintentar
                            break;
                        }

                        if(posicion+z < posicion || posicion+z > ultima)
                        {
                            Log.d(TAG,"Salta contacto por haber cambiado de posicion el scroll");
                            continue;
                        }

                        // Comprobación estado de los usuarios de la lista mostrada
                        Usuario user=contactosAdapter.listacontactosfiltrada.get(posicion+z);

                        // Users already in listausuarioestado are not looked up again, and no
                        // lookup happens without a valid token.
                        if(Utilidades.CadenaValida(token) && !listausuarioestado.contains(user.guid)) // si no he actualizado todavía el estado
                        {
                            Log.d(TAG,"Obtiene datos contacto "+user.username);
                            Utilidades.Estado estado=Utilidades.ObtieneEstadoUsuario(fragmentactivity, user.username, token);

                            if(estado.status.contentEquals("-1"))
                                estadovalido=false;

                            if(estadovalido)
                            {
                                listausuarioestado.add(user.guid);
                                Log.d(TAG,"lista contactos comprobados: "+listausuarioestado.size());
                            }

                        }

                        if(!estadovalido)
                        {
                            Log.d(TAG,"Usuario a eliminar de la lista: "+user.username);
                            contactosAdapter.listacontactosfiltrada.remove(user);
                            try
                            {
                                contactosAdapter.listacontactos.remove(user);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            algunborrado=true;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        algunborrado=true; // para reintentar
                    }
                }

                if(algunborrado) // grabar la lista sin los usuarios eliminados
                    Utilidades.GrabaListaUsuarios(fragmentactivity,contactosAdapter.listacontactos);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Nothing is redrawn once the host is finishing.
            if(fragmentactivity.isFinishing())
                return;

            // onPostExecute already runs on the UI thread, and runOnUiThread from that thread runs
            // the Runnable at once.
            fragmentactivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        if(algunborrado)
                            contactosAdapter.notifyDataSetChanged();

                        if(algunborrado && contactosAdapter.listacontactosfiltrada.size()>0)
                            Obtener_Estado_Imagenes(); // repetir el proceso con los contactos que quedan en pantalla
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checks one row: loads the token if needed, returns early for guids already in
     * listausuarioestado, calls Utilidades.ObtieneEstadoUsuario, copies a valid status and
     * status_text onto that row's Usuario and records the guid. A status of -1 marks the user for
     * removal; the task flagged as last then removes every marked user, saves the list, re-filters
     * after 1 s and starts another pass.
     */
    class ObtieneEstadoUsuarioTask extends AsyncTask<String, Void, String> {

        int posicion;
        boolean estadovalido=true;
        Utilidades.Estado estado;
        Usuario user=null;
        boolean ultimo=false; // indica si es el último de la lista

        ObtieneEstadoUsuarioTask(int pos, boolean last)
        {
            posicion=pos;
            ultimo=last;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            try
            {
                if(!Utilidades.CadenaValida(token))
                {
                    SharedPreferences preferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                    String mitoken=preferences.getString("mitoken", "");

                    if(Utilidades.CadenaValida(mitoken))
                        token=mitoken;
                }

                if(contactosAdapter.listacontactosfiltrada!=null)
                {
                    // A position past the end, e.g. after the list shrank since the pass began,
                    // returns before any lookup.
                    if(posicion >= contactosAdapter.listacontactosfiltrada.size())
                        return null;
                }


                // Comprobación estado de los usuarios de la lista mostrada
                user=contactosAdapter.listacontactosfiltrada.get(posicion);

                // An already checked user returns with user set and estadovalido still true, so
                // onPostExecute marks nothing for it.
                if(listausuarioestado.contains(user.guid))
                {
                    Log.d(TAG,"Usuario ya comprobado: "+user.name);
                    return null;
                }


                if(Utilidades.CadenaValida(token)) // solo con token válido
                {
                    estado=Utilidades.ObtieneEstadoUsuario(fragmentactivity, user.username, token);


                    if(estado!=null) {

                        // The Usuario in the filtered list is the same object the full list holds,
                        // so these status values survive later re-filtering.
                        if (Utilidades.CadenaValida(estado.status))
                            contactosAdapter.listacontactosfiltrada.get(posicion).status = estado.status;
                        if (Utilidades.CadenaValida(estado.status_text))
                            contactosAdapter.listacontactosfiltrada.get(posicion).status_text = estado.status_text;

                        if (Utilidades.CadenaValida(estado.status) && estado.status.contentEquals("-1"))
                            estadovalido=false;
                    }

                    // The guid is recorded even when estado is null, so a failed lookup is not
                    // retried during this fragment's life.
                    listausuarioestado.add(user.guid);
                    Log.d(TAG,"lista contactos comprobados: "+listausuarioestado.size());

                }

                if(ultimo)
                    Log.d(TAG,"Ultimo contacto en pantalla: "+user.name);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try
            {
                // Runs on the UI thread in completion order, so lista_usuarios_eliminar and
                // hayborrado are only changed here, one task at a time.
                if(fragmentactivity.isFinishing())
                    return;

                if(!estadovalido && user!=null) {

                    Log.d(TAG, "Usuario a eliminar de la lista: " + user.username);
                    lista_usuarios_eliminar.add(user);
                    hayborrado = true;
                }

                // Only the task marked as last acts, and only if some task of the pass marked a
                // removal; e.g. rows 10 to 16 with row 12 at -1: task 12 adds its user, task 16
                // removes it.
                if(ultimo && hayborrado)
                {
                    // Removal is from the full list; the delayed filter call below rebuilds the
                    // shown list from it, which takes the user out of view.
                    contactosAdapter.listacontactos.removeAll(lista_usuarios_eliminar);

                    // The Handler is created on the UI thread, so the delayed re-filter runs there
                    // 1 s later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try
                            {
                                contactosAdapter.notifyDataSetChanged();

                                final EditText editBuscarContactos = (EditText) vista.findViewById(R.id.editBuscarContactos);
                                // filtrar
                                contactosAdapter.getFilter().filter(editBuscarContactos.getText().toString());

                                Log.d(TAG,"lista contactos refrescada");
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, 1000);


                    // Cleared after removeAll so the next pass starts with no pending users.
                    lista_usuarios_eliminar.clear();
                    Log.d(TAG,"lista contactos restantes: "+contactosAdapter.listacontactos.size());
                    // Saves the reduced list so removed users stay gone after a reload from the
                    // cache.
                    Utilidades.GrabaListaUsuarios(fragmentactivity, contactosAdapter.listacontactos);
                    Log.d(TAG,"Ultimo usuario: "+user.name);

                    // Starts another pass so rows that move into view after the removal are
                    // checked; users already recorded return at once.
                    Obtener_Estado_Imagenes(); // repetir el proceso para los siguientes
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }



    /**
     * Does no background work; its onPostExecute redraws the list and, on non-phone layouts, asks
     * the host's detail fragment to RefrescaImagen, trying IntranetActivity first and
     * ContactosActivity second. It is skipped while scrolling or when the host is finishing.
     */
    class ObtieneImagenUsuarioTask extends AsyncTask<String, Void, String> {

        String id_user;

        ObtieneImagenUsuarioTask(String Id)
        {
            id_user=Id;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            if(scrollactivo || fragmentactivity.isFinishing())
                return;

            fragmentactivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        contactosAdapter.notifyDataSetChanged();

                        // The screen_type resource tells phone layouts from others; only the
                        // others have a detail pane to refresh.
                        if(!getString(R.string.screen_type).contentEquals("phone"))
                        {
                            try {
                                if(((IntranetActivity)fragmentactivity).fragcontactos.fragdetalle!=null)
                                    ((IntranetActivity)fragmentactivity).fragcontactos.fragdetalle.RefrescaImagen();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();

                                if(((ContactosActivity)fragmentactivity).fragdetalle!=null)
                                    ((ContactosActivity)fragmentactivity).fragdetalle.RefrescaImagen();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });


        }
    }

    /**
     * First load of the list. On the worker thread it reads the cached users or, when there are
     * none, takes a default set, sorts it, applies RecolocaContactos and saves it. On the UI
     * thread it creates or updates the adapter, builds the index, installs the item-click,
     * search-text and scroll listeners, opens the first contact's detail on non-phone layouts,
     * hides the spinner, calls the host's ActualizarLista(false) and starts a status pass.
     */
    class IniciaContactosTask extends AsyncTask<String, Void, String> {

        List<Usuario> listacontactos;
        ProgressBar progresscontactos;

        @Override
        protected void onPreExecute() {
            // The progress bar is looked up on the activity, not in vista.
            progresscontactos=(ProgressBar) fragmentactivity.findViewById(R.id.progresscontactos);

            if(listacacheKO) // si no hay lista en cache
                progresscontactos.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {

            listacontactos = Utilidades.RecuperaUsuarios(fragmentactivity);
            if (listacontactos == null) {

                // obtenemos la lista de unos usuarios por defecto
                listacontactos = Utilidades.RecuperaUsuariosDefecto(fragmentactivity);
                // The size call assumes RecuperaUsuariosDefecto returned a list.
                Log.d(TAG,"Lista contactos tam: "+listacontactos.size());
                try
                {
                    Comparator<Usuario> comparadorUsuarios = new Comparator<Usuario>()
                    {
                        @Override
                        public int compare(Usuario uno, Usuario dos)
                        {
                            String lastnamea, lastnameb;

                            if(Utilidades.CadenaValida(uno.lastname))
                                lastnamea=uno.lastname;
                            else
                                lastnamea=uno.firstname;

                            if(Utilidades.CadenaValida(dos.lastname))
                                lastnameb=dos.lastname;
                            else
                                lastnameb=dos.firstname;

                            // Folds upper- and lower-case acute vowels before the case-insensitive
                            // compare, e.g. "Órgano" against "Oveja" compares "Organo" with
                            // "Oveja" and sorts it first; without folding 'Ó' would sort after
                            // 'O'.
                            lastnamea=lastnamea.replace("Á","A")
                                    .replace("É","E")
                                    .replace("Í","I")
                                    .replace("Ó","O")
                                    .replace("Ú","U")

                                    .replaceAll("á","a")
                                    .replaceAll("é","e")
                                    .replaceAll("í","i")
                                    .replaceAll("ó","o")
                                    .replaceAll("ú","u");

                            lastnameb=lastnameb.replace("Á","A")
                                    .replace("É","E")
                                    .replace("Í","I")
                                    .replace("Ó","O")
                                    .replace("Ú","U")
                                    .replaceAll("á","a")
                                    .replaceAll("é","e")
                                    .replaceAll("í","i")
                                    .replaceAll("ó","o")
                                    .replaceAll("ú","u");


                            return String.CASE_INSENSITIVE_ORDER.compare(lastnamea, lastnameb);
                        }
                    };
                    Collections.sort(listacontactos,comparadorUsuarios);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                listacontactos= Utilidades.RecolocaContactos(listacontactos);

                // Saving the default list means the next start finds a cache and skips this
                // branch.
                Utilidades.GrabaListaUsuarios(fragmentactivity, listacontactos);
            }
            // RecolocaContactos runs on both paths; a freshly seeded list goes through it a second
            // time here.
            listacontactos= Utilidades.RecolocaContactos(listacontactos);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Looked up again because onCreateView sets it only when a cache existed.
            ListaContactos=(StickyListHeadersListView)vista.findViewById(R.id.ListaContactos);

            // When onCreateView already built the adapter from the cache, setData swaps in the
            // loaded list rather than creating a second adapter.
            if (contactosAdapter == null) {
                contactosAdapter = new ContactosAdapter(listacontactos);
                ListaContactos.setAdapter(contactosAdapter);
            } else
                contactosAdapter.setData(listacontactos);

            ObtengoIndices(listacontactos);
            displayIndex();

            // Mostrar el detalle del contacto pulsado
            ListaContactos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // position indexes the shown filtered list. Phones open
                    // DetalleContactoActivity with the user as JSON under "usuario"; other layouts
                    // replace the fragmentdetallecontactos container and keep the new fragment on
                    // whichever host the cast succeeds for.
                    try {

                        Log.d(TAG,"Usuario toque: "+contactosAdapter.listacontactosfiltrada.get(position).name);

                        Utilidades.CerrarTeclado(fragmentactivity);

                        if(getString(R.string.screen_type).contentEquals("phone")) // Es móvil
                        {
                            Intent intent= new Intent(fragmentactivity, DetalleContactoActivity.class);
                            intent.putExtra("usuario", new Gson().toJson(contactosAdapter.listacontactosfiltrada.get(position)).toString());
                            startActivity(intent);
                        }
                        else
                        {
                            final String usuario=new Gson().toJson(contactosAdapter.listacontactosfiltrada.get(position)).toString();

                            // Actualizo fragment de detalle
                            try {

                                ((IntranetActivity)fragmentactivity).fragcontactos.fragdetalle=DetalleContactoFragment.newInstance(usuario, false);
                                // commitAllowingStateLoss lets the transaction go through even
                                // after the activity's state was saved, at the cost of it being
                                // lost on restore.
                                fragmentactivity.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragmentdetallecontactos, ((IntranetActivity)fragmentactivity).fragcontactos.fragdetalle, "DetalleContactoFragment")
                                        .commitAllowingStateLoss();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();

                                ((ContactosActivity)fragmentactivity).fragdetalle=DetalleContactoFragment.newInstance(usuario, false);
                                fragmentactivity.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragmentdetallecontactos, ((ContactosActivity)fragmentactivity).fragdetalle, "DetalleContactoFragment")
                                        .commitAllowingStateLoss();
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });



            final ImageView bBorrarCaja=(ImageView) vista.findViewById(R.id.bBorrarCaja);

            final EditText editBuscarContactos=(EditText) vista.findViewById(R.id.editBuscarContactos);
            // Each edit toggles the clear button, filters with the new text and starts a status
            // pass; before this task installs the watcher, typing filters nothing.
            editBuscarContactos.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                    Log.d(TAG,"afterTextChanged");

                    if (Utilidades.CadenaValida(editBuscarContactos.getText().toString())) {
                        bBorrarCaja.setVisibility(View.VISIBLE);
                    }
                    else
                        bBorrarCaja.setVisibility(View.GONE);

                    try {
                        if(contactosAdapter ==null)
                            return;

                        contactosAdapter.getFilter().filter(s);

                        Obtener_Estado_Imagenes();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });




            // A touch scroll sets scrollactivo and only the idle state clears it, so the flag
            // stays set through a fling until the list stops, which is when statuses are
            // requested.
            ListaContactos.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        Log.d("SCROLL ------> ", "scrolling mueve ...");
                        scrollactivo=true;
                    }
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        Log.d(TAG, "scrolling stop ...");
                        scrollactivo=false;

                        // los estados solo los pediré cuando el scroll se pare
                        try {
                            Obtener_Estado_Imagenes();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });


            // en tablet se muestra el detalle del primer contacto
            try
            {
                // Uses the first row of the filtered list; an empty list throws here and the catch
                // leaves the detail pane unchanged.
                if(!getString(R.string.screen_type).contentEquals("phone"))
                {
                    final DetalleContactoFragment fragdetallefragment = DetalleContactoFragment.newInstance(new Gson().toJson(contactosAdapter.listacontactosfiltrada.get(0)).toString(), false);
                    fragmentactivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentdetallecontactos, fragdetallefragment, "DetalleContactoFragment")
                            .commitAllowingStateLoss();

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            // Hidden on both paths, including when it was never shown.
            progresscontactos.setVisibility(View.GONE);


            // Same host fallback as the refresh button: IntranetActivity first, then
            // ContactosActivity, each failure only logged.
            try {
                ((IntranetActivity) fragmentactivity).fragcontactos.ActualizarLista(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                try
                {
                    ((ContactosActivity)fragmentactivity).ActualizarLista(false);
                }
                catch (Exception f)
                {
                    f.printStackTrace();
                }
            }



            // Requests statuses for the rows visible once the list is first on screen.
            Obtener_Estado_Imagenes();
        }
    }

    /**
     * Does no background work; onResume queues it right after RefrescaListayOrdenaTask on the same
     * serial executor, so it redraws the rows and starts a status pass after that reload.
     */
    class IniciaLoginFotosTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            if(contactosAdapter !=null)
                contactosAdapter.notifyDataSetChanged();

            // Runs even when contactosAdapter is null; ObtenerImagenes returns at once while
            // ListaContactos is still null.
            Obtener_Estado_Imagenes();
        }
    }

    /**
     * Downloads a contact's medium photo by guid and writes it to images/<guid>.img under the
     * external cache directory, copying in 4096-byte chunks. Both streams are closed in finally
     * blocks, and malformed-URL and I/O errors are logged and swallowed. It does network I/O, so
     * it has to run off the UI thread.
     */
    void GraboUnaImagen(final String guid)
    {
        Log.d(TAG,"GraboUnaImagen");

        try {
            //La URL de donde queremos obtener la imagen
            String url="https://intranet.corp.example/mod/profile/icondirect.php?size=medium&guid="+guid;

            URL urlConnection = new URL(url);
            URLConnection conection = urlConnection.openConnection();
            conection.connect();
            // descargar la imagen
            InputStream is = (InputStream) conection.getContent();

            // available() gives only the bytes readable without blocking, which can be less than
            // the whole image; the value is only logged.
            int tamimagen=is.available();
            Log.d(TAG,"tam inputstream imagen: "+tamimagen);

            // grabarlo en el directorio de cache
            try
            {
                File dir = new File(fragmentactivity.getExternalCacheDir().getAbsolutePath()+"/images/");
                // mkdirs creates the images folder and any missing parents on first use.
                if(!dir.exists()) {
                    dir.mkdirs();
                }

                String ficherodestino=fragmentactivity.getExternalCacheDir().getAbsolutePath()+"/images/"+guid+".img";
                File fichero = new File(ficherodestino);

                OutputStream output = new FileOutputStream(fichero);

                try
                {
                    byte data[] = new byte[4096];
                    int count;

                    // read returns -1 at end of stream; each chunk writes only count bytes, so a
                    // short last read adds no stale bytes from the buffer.
                    while ((count = is.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
                finally
                {
                    output.close();
                }

                // The file length after writing is the real downloaded size, unlike the
                // available() figure logged earlier.
                Log.d(TAG,"fichero tam: "+fichero.length());
            }
            finally
            {
                is.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
