/*
 * Drives the payslip and helpdesk screens under Robolectric against the Servidor server, signed in
 * as one test user. Each test begins with entra(), which starts the server, signs in and stores
 * the helpdesk list in the "preferencias" preferences before any screen is launched. Tests then
 * launch activities or fragments, click views, and poll with esperaHasta until asynchronous loads
 * land, reading back rows, texts, dialogs and the intents the screens start. Two tests hold
 * AsyncTask work in a list through ShadowPausedAsyncTask and release it on new threads only after
 * the screen has gone, then check that the late result was not applied. The helpers at the end
 * read texts, pick rows from the form's pickers, send real touch events and count tickets on the
 * server.
 */
package norvivex.ltc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import norvivex.servidor.Servidor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Payslips (job 14) and HelpDesk (job 15), against the stand-in server, as ana.garcia. */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskNominasTest {

    /**
     * The account entra() signs in with before each test; the create test also expects it inside
     * the ticket description the server stores.
     */
    static final String EMAIL = "ana.garcia@norvivex.example";

    /** Leaves the preferences as LoginActivity (good password) and MainActivity's helpdesk task leave them. */
    @Before
    public void entra() throws Exception {
        Anfitrion.espera(0);   // starts the stand-in server
        Anfitrion.carpetasNuevas();
        Context c = ctx();
        Anfitrion.entra(EMAIL, "Clave1234");
        // The helpdesk request runs on a separate thread, and commit() writes the result
        // synchronously on that thread before it ends.
        Thread t = new Thread(() -> c.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit()
                .putString("listahelpdesk", Utilidades.PeticionServicio(c, "https://intranet.empresa.example/mod/webservices/helpdesk.json", false))
                .commit());
        t.start();
        // The join waits at most 10000 ms, so a hung request cannot stall the setup; the test then
        // goes on whether or not the value was written.
        t.join(10000);
        // The setup fails here if no user is stored after signing in.
        assertNotNull(Utilidades.RecuperaUsuario(c));
    }

    // ---- job 14: payslips ----

    @Test
    public void nominasAniosMesesAbrirYCompartirPdf() throws Exception {
        NominasActivity a = Anfitrion.lanza(new Intent(ctx(), NominasActivity.class), 0);
        ViewPager anios = a.findViewById(R.id.pageranios), meses = a.findViewById(R.id.pagernominas);
        // lista returns null until a page's view exists, so this condition can be polled before
        // the fragments are created; it needs both the December 2023 and the March 2024 grids.
        esperaHasta(() -> meses.getAdapter() != null && pagina(a, "2023/12") != null && lista(pagina(a, "2023/12")) != null
                && lista(pagina(a, "2024/3")) != null);

        // years from the first to the last payslip, the last one selected
        List<String> textosanios = new ArrayList<>();
        // Year pages are read from the fragment manager, not from the pager, and sorted so their
        // order there does not matter.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof PaginaAnos) textosanios.add(texto(f.getView(), R.id.textoanio));
        Collections.sort(textosanios);
        assertEquals(List.of("2023", "2024"), textosanios);
        // Two years are shown, so index 1 is 2024, the year of the last payslip.
        assertEquals(1, anios.getCurrentItem());

        // the month tabs: every month from 2023/10 to 2024/3, the last one selected
        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        List<String> titulos = new ArrayList<>();
        // String.valueOf turns the tab's CharSequence text, or null, into a String for the
        // comparison.
        for (int i = 0; i < tabs.getTabCount(); i++) titulos.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(List.of("October", "November", "December", "January", "February", "March"), titulos);
        // Six tabs run from October 2023 at index 0 to March 2024 at index 5, so the last month is
        // 5.
        assertEquals(5, meses.getCurrentItem());
        assertEquals("March de 2024", texto(pagina(a, "2024/3").getView(), R.id.textomesnomina));

        // the payslips of a month: two in December 2023
        ListAdapter diciembre = lista(pagina(a, "2023/12"));
        // Rows come in adapter order: the regular payslip first, then the extra one.
        assertEquals(2, diciembre.getCount());
        assertEquals("ana.garcia_2023_12_nomina.pdf", texto(diciembre.getView(0, null, null), R.id.textonomina));
        assertEquals("ana.garcia_2023_12_extra.pdf", texto(diciembre.getView(1, null, null), R.id.textonomina));

        // a month of the other year moves the year pager, and back
        meses.setCurrentItem(2);
        assertEquals(0, anios.getCurrentItem());
        anios.setCurrentItem(1);
        assertEquals(5, meses.getCurrentItem());

        // open: a PDF viewer gets the FileProvider URI of the file written, equal to the server's PDF
        byte[] pdf = Files.readAllBytes(Paths.get("stubs/datos/nominas/ana.garcia_2024_03_nomina.pdf"));
        // The row is built fresh from the adapter with no convertView, so its clicks go through
        // the listeners the adapter sets on it.
        View fila = lista(pagina(a, "2024/3")).getView(0, null, null);
        // Payslips of a month are titled with the string resource and a number counted from 1.
        assertEquals(ctx().getString(R.string.nomina) + " 1", texto(fila, R.id.textotitulonomina));
        fila.findViewById(R.id.FichaNomina).performClick();
        Intent ver = Anfitrion.siguiente();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertEquals("norvivex.ltc.provider", ver.getData().getAuthority());
        // Without the read grant a viewer in another app could not open the content URI.
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the ContentResolver compares the file the app wrote with the server's
        // PDF byte for byte.
        assertArrayEquals(pdf, lee(ver.getData()));

        // share: a chooser with ACTION_SEND and the same file as the stream
        fila.findViewById(R.id.bCompartir).performClick();
        Intent selector = Anfitrion.siguiente();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // A chooser carries the real send intent in EXTRA_INTENT.
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("application/pdf", envio.getType());
        Uri adjunto = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing must point at the same URI the open step produced, not at a new copy.
        assertEquals(ver.getData(), adjunto);
        assertArrayEquals(pdf, lee(adjunto));
    }

    /** Closing the payslips while they still load: the screen goes, the app stays up. */
    @Test
    public void nominasCerradaMientrasCarga() throws Exception {
        List<Runnable> enCola = new ArrayList<>();
        // Tasks handed to this executor are only added to the list, so the payslip load started by
        // setup() does not run yet.
        ShadowPausedAsyncTask.overrideExecutor(enCola::add);   // the payslip dates come when let through
        ActivityController<NominasActivity> c = Robolectric.buildActivity(NominasActivity.class).setup();
        // Only tasks started during setup() are held; the override is cleared right after.
        ShadowPausedAsyncTask.overrideExecutor(null);
        c.get().findViewById(R.id.bAtras).performClick();
        assertTrue(c.get().isFinishing());
        // The activity is driven through to destroy before any held task is released.
        c.pause().stop().destroy();
        // Each held task runs on its own new thread, after the screen is gone.
        enCola.forEach(r -> new Thread(r).start());
        esperaHasta(() -> c.get().tarea.getStatus() == AsyncTask.Status.FINISHED);
        // A null adapter shows the late result was not applied to the destroyed screen.
        assertNull(((ViewPager) c.get().findViewById(R.id.pagernominas)).getAdapter());
    }

    /** Payslips inside the intranet: leaving them before they load, and a user who has none. */
    @Test
    public void nominasIntranetSalirAntesDeCargarYSinNominas() throws Exception {
        IntranetActivity intranet = Robolectric.buildActivity(IntranetActivity.class).setup().get();
        View menu = intranet.findViewById(R.id.LayoutMenuPrivado);
        // Menu rows are found by tag, and the payslips row exists only once the menu has loaded.
        esperaHasta(() -> menu.findViewWithTag("nominas") != null);

        // the HelpDesk row while the payslips still load
        List<Runnable> enCola = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(enCola::add);
        menu.findViewWithTag("nominas").performClick();
        // Idling the main looper lets the fragment start its task while the executor still holds
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The fragment is kept here because intranet.fragnominas is replaced by the next menu
        // choice.
        NominasFragment dejada = intranet.fragnominas;
        assertTrue(dejada.dlgcargando.isShowing());
        // Choosing HelpDesk leaves the payslips fragment while its task is still held.
        menu.findViewWithTag("ticketing").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enCola.forEach(r -> new Thread(r).start());
        esperaHasta(() -> dejada.task.getStatus() == AsyncTask.Status.FINISHED);
        // The loading dialog must close even though its fragment was left before the data came.
        assertFalse(dejada.dlgcargando.isShowing());

        // no payslips: no month to show, and the loading dialog goes
        Anfitrion.entra("maria.souza@norvivex.example", "Senha2468");
        menu.findViewWithTag("nominas").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NominasFragment vacia = intranet.fragnominas;
        esperaHasta(() -> vacia.task.getStatus() == AsyncTask.Status.FINISHED);
        // No years at all means no month page can be built.
        assertEquals(0, vacia.listaanios.size());
        assertFalse(vacia.dlgcargando.isShowing());
    }

    // ---- job 15: helpdesk ----

    /** A request sent from the HelpDesk menu is then in "my requests" with the server's code and status. */
    @Test
    public void helpdeskCreaSolicitudYApareceEnLista() throws Exception {
        // esintranet false opens the HelpDesk menu outside the intranet.
        ActivityController<TicketingActivity> menu = Robolectric.buildActivity(TicketingActivity.class,
                new Intent(ctx(), TicketingActivity.class).putExtra("esintranet", false)).setup();
        menu.get().findViewById(R.id.LayoutCrearSolicitud).performClick();
        Intent i = Anfitrion.siguiente();
        // The default of true means this passes only if the menu sets the extra to false, a
        // request rather than an incident.
        assertFalse(i.getBooleanExtra("esincidencia", true));
        ActivityController<CrearIncidenciaActivity> crear = Robolectric.buildActivity(CrearIncidenciaActivity.class, i).setup();
        assertEquals(ctx().getString(R.string.crearsolicitud), texto(crear.get().getWindow().getDecorView(), R.id.textotitulo));

        // request types plus the INTRANET incident type, placed by its helpdesk.json sort
        RecyclerView tipos = crear.get().findViewById(R.id.ListaIncidencias);
        // Exactly three rows are awaited: two request types plus the INTRANET incident type.
        esperaHasta(() -> tipos.getAdapter() != null && tipos.getChildCount() == 3);
        assertEquals(List.of("INTRANET", "Accesos", "Material"), textos(tipos, R.id.textoboton));
        // Row 0 is INTRANET, the type under test.
        tipos.getChildAt(0).findViewById(R.id.LayoutBoton).performClick();

        ActivityController<EntrarIncidenciaActivity> form = Robolectric.buildActivity(EntrarIncidenciaActivity.class, Anfitrion.siguiente()).setup();
        EntrarIncidenciaActivity e = form.get();
        assertEquals("INTRANET", texto(e.getWindow().getDecorView(), R.id.TextoTpo));
        assertEquals(ctx().getString(R.string.solicitud), texto(e.getWindow().getDecorView(), R.id.TextoDescripcionTipo));
        // nanoTime makes the title differ from any ticket left on the server by earlier runs, so
        // the lookup by title below finds only this one.
        String titulo = "Acceso al portal " + System.nanoTime();
        ((EditText) e.findViewById(R.id.editNomIncidencia)).setText(titulo);
        ((EditText) e.findViewById(R.id.editDescIncidencia)).setText("No entra\ndesde ayer");
        ListView categorias = elige(e, R.id.textocategoria, "Portal web");
        // Three categories come back for the chosen type; the check that follows looks at the
        // third.
        assertEquals(3, categorias.getAdapter().getCount());   // only the categories under the type's path,
        // Row 2 is still built but its name layout is GONE, so it cannot be seen or picked.
        View inactiva = categorias.getAdapter().getView(2, null, categorias);   // the inactive one hidden
        assertEquals("Directorio antiguo", texto(inactiva, R.id.textotipo));
        assertEquals(View.GONE, inactiva.findViewById(R.id.LayoutNombreSelector).getVisibility());
        elige(e, R.id.textoimpacto, "Alto");
        elige(e, R.id.textourgencia, "Media");
        // toca sends a real touch, so a disabled save button would ignore it.
        toca(e.findViewById(R.id.bGuardar));

        // mensaje returns an empty string while there is no dialog or message, so this poll never
        // fails on null.
        esperaHasta(() -> mensaje(ShadowDialog.getLatestDialog()).equals(ctx().getString(R.string.peticionenviada)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Anfitrion.espera(50);
        assertTrue(e.isFinishing());
        // Resuming the type screen after a send must close it.
        crear.pause().resume();                 // back on the type screen: it closes after a send
        assertTrue(crear.get().isFinishing());
        menu.pause().resume();                  // back on the menu: the close flag is reset
        // The default of true means this passes only if resuming the menu wrote false.
        assertFalse(ctx().getSharedPreferences("preferencias", Context.MODE_PRIVATE).getBoolean("cerrarincidencia", true));

        menu.get().findViewById(R.id.LayoutListaPeticiones).performClick();
        ListaIncidenciasActivity l = Anfitrion.lanza(Anfitrion.siguiente(), 0);
        esperaHasta(() -> l.adapter != null);
        Utilidades.DatosIncidencia t = null;
        // The list is searched by the unique title; if several matched, the last would win.
        for (Utilidades.DatosIncidencia d : l.adapter.listafiltrada) if (titulo.equals(d.Title)) t = d;
        assertNotNull("the ticket sent is in the list", t);
        // The code must be INC- or SOL- followed by three digits; the code itself is the failure
        // message.
        assertTrue(t.Code, t.Code.matches("(INC|SOL)-\\d{3}"));
        assertEquals("Registrada", t.Status);
        assertEquals("c0000001-0000-4000-8000-000000000002", t.PadCategories_id);
        // The line break is stored as <br>, followed by a blank line and a bracket holding the
        // user's email and login.
        assertTrue(t.Description, t.Description.startsWith("No entra<br>desde ayer\n\n") && t.Description.contains("[" + EMAIL + " - ana.garcia]"));
        // The row at the ticket's place in the filtered list must show the title.
        assertEquals(titulo, texto(l.adapter.getView(l.adapter.listafiltrada.indexOf(t), null, null), R.id.textonombre));
    }

    /** The incident types (for the INTRANET entry) fail to load: the request types are shown all the same. */
    @Test
    public void helpdeskSolicitudSinTiposDeIncidencia() throws Exception {
        // The server's ticketing data is a static JsonObject, changed in place for this test only.
        JsonObject datos = ReflectionHelpers.getStaticField(Servidor.class, "ticketing");
        // remove returns the member it takes out, which the finally block puts back.
        JsonElement incidencias = datos.remove("incidencias");   // the server fails on Types?incident=true
        try {
            CrearIncidenciaActivity c = Anfitrion.lanza(new Intent(ctx(), CrearIncidenciaActivity.class).putExtra("esincidencia", false), 0);
            RecyclerView tipos = c.findViewById(R.id.ListaIncidencias);
            esperaHasta(() -> tipos.getAdapter() != null && tipos.getChildCount() == 2);
            assertEquals(List.of("Accesos", "Material"), textos(tipos, R.id.textoboton));
        } finally {
            // Putting it back keeps the later tests that load incident types unaffected.
            datos.add("incidencias", incidencias);
        }
    }

    /** My requests: sorted by date, search by title (accents ignored) and code, sort panel, detail, status. */
    @Test
    public void helpdeskListaBuscaOrdenaDetalleYEstado() throws Exception {
        TicketingActivity menu = Anfitrion.lanza(new Intent(ctx(), TicketingActivity.class).putExtra("esintranet", false), 0);
        menu.findViewById(R.id.LayoutListaPeticiones).performClick();
        ListaIncidenciasActivity l = Anfitrion.lanza(Anfitrion.siguiente(), 0);
        esperaHasta(() -> l.adapter != null);
        ListView lista = l.findViewById(R.id.ListaIncidencias);
        // campo reads the rows in the order the list shows them.
        List<String> fechas = campo(l, "CreationDate"), codigos = campo(l, "Code");
        assertTrue(codigos.containsAll(List.of("INC-001", "SOL-002")));
        List<String> esperadas = new ArrayList<>(fechas);
        // The shown dates must equal themselves sorted in descending string order, newest first.
        esperadas.sort(Collections.reverseOrder());
        assertEquals(esperadas, fechas);

        // Tapping the magnifier cover opens the filter panel.
        l.findViewById(R.id.LayoutTapaLupa).performClick();
        assertEquals(View.VISIBLE, l.findViewById(R.id.LayoutFiltro).getVisibility());
        EditText buscar = l.findViewById(R.id.editBuscarIncidencia);
        // An accented word from a title must leave only INC-001.
        buscar.setText("notificación");
        esperaHasta(() -> campo(l, "Code").equals(List.of("INC-001")));
        // A lower-case code must leave only SOL-002, so matching codes ignores case.
        buscar.setText("sol-002");
        esperaHasta(() -> campo(l, "Code").equals(List.of("SOL-002")));
        // Clearing the box must bring back every row and hide the filter panel.
        l.findViewById(R.id.bBorrarCaja).performClick();
        esperaHasta(() -> campo(l, "Code").size() == codigos.size());
        assertEquals(View.GONE, l.findViewById(R.id.LayoutFiltro).getVisibility());

        l.findViewById(R.id.bOrdenar).performClick();
        assertEquals(View.VISIBLE, l.findViewById(R.id.LayoutSelectorOrdenacion).getVisibility());
        // The bTitulo button is expected to order the rows by Code, compared case-insensitively.
        l.findViewById(R.id.bTitulo).performClick();
        List<String> porcodigo = new ArrayList<>(codigos);
        porcodigo.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(porcodigo, campo(l, "Code"));
        // The chosen sort button's text color is checked.
        assertEquals(0xffffffff, ((TextView) l.findViewById(R.id.bTitulo)).getCurrentTextColor());
        l.findViewById(R.id.bEstado).performClick();
        // After bEstado the Status values must already be in case-insensitive order.
        List<String> estados = campo(l, "Status"), porestado = new ArrayList<>(estados);
        porestado.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(porestado, estados);

        // detail of SOL-002: the user, its data, and the category/impact/urgency names from the server
        int pos = campo(l, "Code").indexOf("SOL-002");
        // The item click passes the row position as both position and id.
        lista.performItemClick(l.adapter.getView(pos, null, lista), pos, pos);
        Intent abre = Anfitrion.siguiente();
        DetalleIncidenciaActivity d = Anfitrion.lanza(abre, 0);
        // The category name comes from a later server lookup, so the wait is for non-empty text.
        esperaHasta(() -> texto(d.getWindow().getDecorView(), R.id.textocategoria).length() > 0);
        View v = d.getWindow().getDecorView();
        assertEquals("Ana García López", texto(v, R.id.textousuario));
        assertEquals("SOL-002", texto(v, R.id.textocodigo));
        // Dates are shown as day, month and year.
        assertEquals("04/03/2024", texto(v, R.id.textofecha));
        assertEquals("Permiso para la carpeta de calidad", texto(v, R.id.textotitulo));
        assertEquals("Necesito lectura en la carpeta compartida de calidad.", texto(v, R.id.textodescripcion));
        assertEquals("Permisos de carpeta", texto(v, R.id.textocategoria));
        assertEquals("Bajo", texto(v, R.id.textoimpacto));
        assertEquals("Baja", texto(v, R.id.textourgencia));

        // its status screen
        v.findViewById(R.id.textoestado).performClick();
        DetalleEstadoIncidenciaActivity s = Anfitrion.lanza(Anfitrion.siguiente(), 0);
        View w = s.getWindow().getDecorView();
        assertEquals("En curso", texto(w, R.id.textoestado));
        assertEquals("04/03/2024", texto(w, R.id.textofecharegistro));
        assertEquals("08/03/2024", texto(w, R.id.textofechaestimada));

        // a long description shows three lines, and one tap on the arrow shows them all
        JsonObject larga = new Gson().fromJson(abre.getStringExtra("incidencia"), JsonObject.class);
        larga.addProperty("Description", String.join("<br>", Collections.nCopies(8, "Una línea de la descripción")));
        // A copy of the opening intent carries the long ticket; lanza gets 400 instead of 0 here.
        DetalleIncidenciaActivity g = Anfitrion.lanza(new Intent(abre).putExtra("incidencia", larga.toString()), 400);
        TextView descripcion = g.findViewById(R.id.textodescripcion);
        // Collapsed, the description shows three lines.
        assertEquals(3, descripcion.getLineCount());
        assertEquals("Ver más", texto(g.getWindow().getDecorView(), R.id.textoagrandar));
        g.findViewById(R.id.bAgrandarDescripcion).performClick();
        // Waits for the expansion before counting lines again.
        Anfitrion.espera(100);
        assertTrue(descripcion.getLineCount() > 3);
        assertEquals("Ver menos", texto(g.getWindow().getDecorView(), R.id.textoagrandar));
    }

    /** The detail opened without a ticket: its lookups end and the progress bar goes. */
    @Test
    public void helpdeskDetalleSinIncidencia() throws Exception {
        // No "incidencia" extra is given to the detail.
        DetalleIncidenciaActivity d = Anfitrion.lanza(new Intent(ctx(), DetalleIncidenciaActivity.class), 0);
        // Passes once the progress bar is GONE, that is once its lookups have ended.
        esperaHasta(() -> d.findViewById(R.id.progressincidencias).getVisibility() == View.GONE);
    }

    /** Rule: an incident's types leave out INTRANET; the form sends nothing while a required field is missing. */
    @Test
    public void helpdeskIncidenciaCamposObligatorios() throws Exception {
        TicketingActivity menu = Anfitrion.lanza(new Intent(ctx(), TicketingActivity.class).putExtra("esintranet", false), 0);
        menu.findViewById(R.id.LayoutCrearIncidencia).performClick();
        CrearIncidenciaActivity c = Anfitrion.lanza(Anfitrion.siguiente(), 0);
        RecyclerView tipos = c.findViewById(R.id.ListaIncidencias);
        esperaHasta(() -> tipos.getAdapter() != null && tipos.getChildCount() == 3);
        // The incident types exclude INTRANET.
        assertEquals(List.of("Hardware", "Software", "Comunicaciones"), textos(tipos, R.id.textoboton));
        tipos.getChildAt(0).findViewById(R.id.LayoutBoton).performClick();
        EntrarIncidenciaActivity e = Anfitrion.lanza(Anfitrion.siguiente(), 0);
        // The server's ticket count before any attempt, compared after each blocked tap.
        int antes = ticketsDelServidor();

        EditText titulo = e.findViewById(R.id.editNomIncidencia);
        View guardar = e.findViewById(R.id.bGuardar);
        titulo.setText("Impresora sin tóner");
        ((EditText) e.findViewById(R.id.editDescIncidencia)).setText("La de la planta 2");
        elige(e, R.id.textocategoria, "Impresora");
        elige(e, R.id.textoimpacto, "Bajo");
        // The newest dialog after the pickers; any dialog shown by a send would replace it.
        Dialog ultimo = ShadowDialog.getLatestDialog();
        assertFalse(guardar.isEnabled());           // urgency missing
        // A disabled save button is drawn at half opacity, within 0.01.
        assertEquals(0.5f, guardar.getAlpha(), 0.01);
        toca(guardar);
        Anfitrion.espera(300);
        // Identity comparison: the same dialog object means nothing new was shown.
        assertTrue(ShadowDialog.getLatestDialog() == ultimo);   // no "sending" dialog
        assertEquals(antes, ticketsDelServidor());

        elige(e, R.id.textourgencia, "Baja");
        assertTrue(guardar.isEnabled());
        // A title of spaces only must disable saving again.
        titulo.setText("   ");                      // a blank title counts as missing
        assertFalse(guardar.isEnabled());
        toca(guardar);
        Anfitrion.espera(300);
        assertEquals(antes, ticketsDelServidor());
    }

    // ---- helpers ----

    private static Context ctx() {
        // All helpers use the Robolectric application as their context.
        return RuntimeEnvironment.getApplication();
    }

    private static void esperaHasta(BooleanSupplier condicion) {
        // Fails with the message "no llega a tiempo" when Anfitrion.hasta, given the limit 8000,
        // returns false.
        assertTrue("no llega a tiempo", Anfitrion.hasta(condicion, 8000));
    }

    private static String texto(View raiz, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) raiz.findViewById(id)).getText());
    }

    private static List<String> textos(RecyclerView r, int id) {
        List<String> l = new ArrayList<>();
        // Reads only the children the RecyclerView has laid out, in screen order.
        for (int i = 0; i < r.getChildCount(); i++) l.add(texto(r.getChildAt(i), id));
        return l;
    }

    private static PaginaMesesNominas pagina(AppCompatActivity a, String fecha) {
        // Pages are matched by their "fecha" argument, such as "2023/12"; null means the page does
        // not exist yet.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof PaginaMesesNominas && fecha.equals(f.getArguments().getString("fecha"))) return (PaginaMesesNominas) f;
        return null;
    }

    private static ListAdapter lista(PaginaMesesNominas p) {
        // Null for a missing page or one whose view is not yet created, so callers can poll it.
        return p == null || p.getView() == null ? null : ((GridView) p.getView().findViewById(R.id.ListaNominas)).getAdapter();
    }

    private static byte[] lee(Uri uri) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = ctx().getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    /** A field of the rows the list shows, in their order. */
    private static List<String> campo(ListaIncidenciasActivity l, String nombre) {
        List<String> r = new ArrayList<>();
        try {
            // Reads public fields of DatosIncidencia by name; a wrong name throws a
            // RuntimeException wrapping the reflection error.
            for (Utilidades.DatosIncidencia d : l.adapter.listafiltrada)
                r.add((String) Utilidades.DatosIncidencia.class.getField(nombre).get(d));
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        return r;
    }

    private static String mensaje(Dialog d) {
        // Either a missing dialog or a missing message view gives an empty string.
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : String.valueOf(m.getText());
    }

    /** Opens a picker of the ticket form and taps the row with that name; returns the picker's list. */
    private static ListView elige(Activity e, int campo, String nombre) {
        // Clicking the field opens its picker dialog, taken as the newest dialog.
        e.findViewById(campo).performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        ListView l = selector.findViewById(R.id.ListaTipos);
        // The picker's rows may load later, so the wait is for its adapter.
        esperaHasta(() -> l.getAdapter() != null);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter to read its name.
            View fila = l.getAdapter().getView(i, null, l);
            if (nombre.equals(texto(fila, R.id.textotipo))) {
                // Position and id are both the row's index.
                l.performItemClick(fila, i, i);
                // The picked name must show in the form field, and the picker must have closed.
                assertEquals(nombre, texto(e.getWindow().getDecorView(), campo));
                assertFalse(selector.isShowing());
                return l;
            }
        }
        // No row with that name makes the test fail.
        throw new AssertionError("no está " + nombre);
    }

    /** A finger's tap: unlike performClick, a disabled view ignores it. */
    private static void toca(View v) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 1,1, the UP 50 ms after the DOWN, form one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Gives the click time to be handled before the caller checks its effect.
        Anfitrion.espera(50);
    }

    private static int ticketsDelServidor() {
        // Fetches the user's whole ticket list from the server with the ticketing token and counts
        // it.
        return Utilidades.ObtieneListaIncidencias(ctx(), Utilidades.ObtieneTokenTicketing()).size();
    }
}
