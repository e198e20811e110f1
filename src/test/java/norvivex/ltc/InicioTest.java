/*
 * Robolectric tests of the public home: the splash's permission request, the reel grid with pull
 * to refresh, the drawer menu, push notifications with the unread badge and inbox, and the version
 * prompt. Each test drives the app through Anfitrion's launch and wait helpers. It then compares
 * what the views show with what the server returns for the same query, which resultado fetches
 * directly. Started activities are read from a queue through Anfitrion.siguiente, and vacia
 * empties that queue before an action so that lanzada finds only the launches the action caused.
 * Main-looper time moves only when avanza or fotogramas idle it.
 */
package norvivex.ltc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import norvivex.servidor.Servidor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Public home (diseno.md jobs 1, 2, 3, 4, 20): splash, public tiles, drawer menu, push and inbox, version check. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    // job 1: launcher -> splash asks INTERNET/ACCESS_NETWORK_STATE; refused: dialog and exit; granted: public home after 2 s
    @Test
    public void arranque_splashPermisosYHomePublica() throws Exception {
        // The intent names the package and class explicitly, so it resolves to SplashActivity the
        // way the launcher entry does.
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("norvivex.ltc", SplashActivity.class.getName());
        // This first splash covers the refused case. A second, separate splash below covers the
        // granted case.
        SplashActivity rechazada = Anfitrion.lanza(lanzador, 0);
        Anfitrion.respondePermisos(rechazada, false);
        // The refusal notice is kept as aviso so the end of the test can check that no newer
        // dialog replaced it.
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rechazada.getString(R.string.canceladospermisos), shadowOf(aviso).getMessage().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling 2500 ms goes past the 2 s splash delay, so a home wrongly scheduled after a
        // refusal would reach the queue before the check below.
        avanza(2500);
        assertTrue(rechazada.isFinishing());
        // lanzada consumes queued launches until it finds MainActivity, so null means the refused
        // path started no home at all.
        assertNull(lanzada(MainActivity.class));

        SplashActivity splash = Anfitrion.lanza(lanzador, 0);
        assertArrayEquals(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        Anfitrion.respondePermisos(splash, true);
        // 2100 ms is just past the 2 s delay, enough for the granted splash to start the home.
        avanza(2100);
        Intent home = lanzada(MainActivity.class);
        assertTrue(splash.isFinishing());

        MainActivity main = Anfitrion.lanza(home, 0);
        RecyclerView grid = main.findViewById(R.id.recycler_view_reel);
        // The tile count comes straight from the server for the device's language, which is the
        // query the home is expected to make.
        int publicos = resultado("method=reel.public&lang=" + Locale.getDefault().getLanguage()).getAsJsonArray().size();
        // The adapter fills asynchronously, so the count is polled for up to 8000 ms instead of
        // being read once.
        assertTrue(Anfitrion.hasta(() -> grid.getAdapter().getItemCount() == publicos, 8000));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmenthome) instanceof ReelPublicFragment);
        // With no session, the welcome text must be empty.
        assertEquals("", ((TextView) main.findViewById(R.id.textobienvenido)).getText().toString());
        // job 20, no prompt: the server's version (version.json code 1) equals the app's versionCode 1
        Anfitrion.espera(500);
        // assertSame passes only if the latest dialog is still the refusal notice, so any version
        // prompt shown meanwhile would fail it.
        assertSame(aviso, ShadowAlertDialog.getLatestAlertDialog());
    }

    // job 2: the grid shows the server's public reel; pull to refresh downloads it again; a url tile opens the public web viewer
    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void botonesPublicos_listaRefrescoYAccion() throws Exception {
        // The 1400dp-tall screen lays out every tile; textos gives "" for a tile that is not laid
        // out, so a shorter screen would break the name comparisons.
        MainActivity main = lanzaMain().get();
        RecyclerView grid = main.findViewById(R.id.recycler_view_reel);
        List<String> servidor = nombres(resultado("method=reel.public&lang=" + Locale.getDefault().getLanguage()).getAsJsonArray());
        assertTrue(Anfitrion.hasta(() -> textos(grid).equals(servidor), 8000));

        // The default locale is saved so the finally block can restore it for the tests that
        // follow, which build queries from Locale.getDefault.
        Locale antes = Locale.getDefault();
        try {
            // the server answers in the device's language: after the pull the tiles show the new answer
            Locale otro = antes.getLanguage().equals("es") ? Locale.ENGLISH : new Locale("es");
            Locale.setDefault(otro);
            JsonArray nuevo = resultado("method=reel.public&lang=" + otro.getLanguage()).getAsJsonArray();
            // This guards the test's premise: if both languages gave the same names, the check
            // after the pull would pass even without a refresh.
            assertNotEquals(servidor, nombres(nuevo));
            tira(main.findViewById(R.id.swipe_container));
            assertTrue(Anfitrion.hasta(() -> textos(grid).equals(nombres(nuevo)), 8000));

            // The queue is emptied so that lanzada below sees only the launch caused by the tile
            // click.
            vacia();
            int url = -1;
            // The loop stops at the first tile whose type is "url", because the condition url < 0
            // ends it.
            for (int i = 0; url < 0 && i < nuevo.size(); i++) if (texto(nuevo.get(i), "type").equals("url")) url = i;
            ((ReelPublicFragment.ReelViewHolders) grid.findViewHolderForAdapterPosition(url)).imagenreel.performClick();
            Anfitrion.espera(600);
            Intent web = lanzada(VisorWebNoIntranetActivity.class);
            // The viewer receives the tile's content_url in the "web" extra and its name in the
            // "titulo" extra.
            assertEquals(texto(nuevo.get(url), "content_url"), web.getStringExtra("web"));
            assertEquals(texto(nuevo.get(url), "name"), web.getStringExtra("titulo"));
        } finally {
            Locale.setDefault(antes);
        }
    }

    // job 2: a tile whose image loads shows no name over it, though its holder showed a failed tile's name before the refresh
    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void botonesPublicos_nombreSoloSinImagen() throws Exception {
        MainActivity main = lanzaMain().get();
        RecyclerView grid = main.findViewById(R.id.recycler_view_reel);
        JsonArray lista = resultado("method=reel.public&lang=" + Locale.getDefault().getLanguage()).getAsJsonArray();
        // Every tile showing its name means no image had loaded in the first render.
        assertTrue(Anfitrion.hasta(() -> textos(grid).equals(nombres(lista)), 8000));
        // the first tile's image is now at hand (in the loader's disk cache)
        String imagen = texto(lista.get(0), "image_url");
        // A 40x20 red bitmap is saved in the loader's disk cache under the first tile's image URL,
        // so the next load of that tile finds it.
        Bitmap roja = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        roja.eraseColor(Color.RED);
        ImageLoader cargador = ImageLoader.getInstance();
        cargador.getDiskCache().save(imagen, roja);
        try {
            tira(main.findViewById(R.id.swipe_container));
            // After the pull, tiles 1 to n-1 must still show their names, while tile 0 must show a
            // BitmapDrawable whose pixel (0,0) is red, which proves it came from the cache.
            assertTrue(Anfitrion.hasta(() -> textos(grid).subList(1, lista.size()).equals(nombres(lista).subList(1, lista.size()))
                    && casilla(grid, 0).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) casilla(grid, 0).getDrawable()).getBitmap().getPixel(0, 0) == Color.RED, 8000));
            // Tile 0's name must now be empty, even though its holder may be a reused one that
            // showed the name before.
            assertEquals("", textos(grid).get(0));
        } finally {
            // ImageLoader is a singleton, so the injected image is removed from both the disk and
            // memory caches to keep later tests loading normally.
            DiskCacheUtils.removeFromCache(imagen, cargador.getDiskCache());
            MemoryCacheUtils.removeFromCache(imagen, cargador.getMemoryCache());
        }
    }

    // job 2: the tiles keep their rounded corners when the window narrows (a resize Android makes without restarting the home)
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void botonesPublicos_esquinasAlEstrecharLaVentana() throws Exception {
        MainActivity main = lanzaMain().get();
        RecyclerView grid = main.findViewById(R.id.recycler_view_reel);
        // This waits until tile 0 is laid out with text, so its width is measured at the 400dp
        // size.
        assertTrue(Anfitrion.hasta(() -> grid.findViewHolderForAdapterPosition(0) != null && !textos(grid).get(0).isEmpty(), 8000));
        int ancho = casilla(grid, 0).getWidth();
        // Each laid-out tile is drawn once at the wide size, so the check after the resize is of a
        // redraw rather than a first draw.
        for (int i = 0; i < grid.getChildCount(); i++) dibuja(((ReelPublicFragment.ReelViewHolders) grid.getChildViewHolder(grid.getChildAt(i))).imagenreel);
        // The configuration narrows to 300dp, and callDispatchResized delivers the resize to the
        // existing window without recreating the activity.
        RuntimeEnvironment.setQualifiers("w300dp-h800dp");
        ((ShadowViewRootImpl) Shadow.extract(main.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
        assertTrue(Anfitrion.hasta(() -> casilla(grid, 0).getWidth() < ancho, 3000));
        Bitmap b = dibuja(casilla(grid, 0));
        // An opaque centre pixel shows the image is drawn. Transparent top-right and bottom-right
        // pixels show the rounded clipping still applies at the new width.
        assertNotEquals(0, Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
        assertEquals(0, Color.alpha(b.getPixel(b.getWidth() - 1, 0)));
        assertEquals(0, Color.alpha(b.getPixel(b.getWidth() - 1, b.getHeight() - 1)));
    }

    // job 3: the drawer lists the server's public menu and its rows run their action; with a session, the private menu
    @Test
    public void menuLateral_filasPublicasYPrivadas() throws Exception {
        MainActivity main = lanzaMain().get();
        JsonArray publico = resultado("method=menu.public&lang=" + Locale.getDefault().getLanguage()).getAsJsonArray();
        // The public menu rows live in the LayoutMenuPrivado container, which holds whichever menu
        // is current.
        LinearLayout filas = main.findViewById(R.id.LayoutMenus).findViewById(R.id.LayoutMenuPrivado);
        assertTrue(Anfitrion.hasta(() -> filasMenu(filas).equals(nombres(publico)), 8000));
        main.findViewById(R.id.bMenu).performClick();
        DrawerLayout cajon = main.findViewById(R.id.drawer_layout);
        // The drawer's slide advances through computeScroll, so it is stepped frame by frame over
        // 600 ms before openness is checked.
        fotogramas(cajon, 600);
        assertTrue(cajon.isDrawerOpen(Gravity.LEFT));
        vacia();
        // fila finds a row by its tag, which holds the row's action type.
        fila(filas, "url").performClick();
        fotogramas(cajon, 600);
        assertFalse(cajon.isDrawerOpen(Gravity.LEFT));
        // The public url row opens the non-intranet web viewer.
        assertEquals(texto(porTipo(publico, "url"), "content_url"), lanzada(VisorWebNoIntranetActivity.class).getStringExtra("web"));

        // with a session (as LoginActivity leaves it) the home, once it has its token, shows the private menu on resume
        Anfitrion.entra("ana.garcia@norvivex.example", "Clave1234");
        // The token stored by entra is used to fetch the private menu directly, for comparison.
        String token = prefs().getString("mitoken", "");
        JsonArray privado = resultado("method=menu.private&auth_token=" + token).getAsJsonArray();
        ActivityController<MainActivity> controlador = lanzaMain();
        MainActivity conSesion = controlador.get();
        // The home needs its token before a resume can show the private menu, so the test waits
        // for it and only then pauses and resumes.
        assertTrue(Anfitrion.hasta(() -> !prefs().getString("mitoken", "").isEmpty(), 8000));
        Anfitrion.espera(300);
        controlador.pause().resume();
        LinearLayout filasPrivadas = conSesion.findViewById(R.id.LayoutMenus).findViewById(R.id.LayoutMenuPrivado);
        assertTrue(Anfitrion.hasta(() -> filasMenu(filasPrivadas).equals(nombres(privado)), 8000));
        vacia();
        fila(filasPrivadas, "url").performClick();
        // The private url row opens VisorWebActivity, not the public viewer.
        assertEquals(texto(porTipo(privado, "url"), "content_url"), lanzada(VisorWebActivity.class).getStringExtra("web"));
        fila(filasPrivadas, "logout").performClick();
        Anfitrion.espera(200);
        // The default of true makes this pass only when logout has stored an explicit false.
        assertFalse(prefs().getBoolean("logueado", true));
        // After logout, the same container must show the public menu again.
        assertEquals(nombres(publico), filasMenu(filasPrivadas));
    }

    // job 4: FCM push -> system notification; its tap opens the home, which reports it and runs it; badge = unread;
    // the inbox lists them (newest first), and opening one marks it read and runs its action
    @Test
    public void push_notificacionContadorBandejaYAccion() throws Exception {
        // A nanoTime-based id keeps this run's pushes apart from statistics entries left by other
        // tests.
        String id = "pub-" + System.nanoTime();
        MyFirebaseMessagingService servicio = Robolectric.setupService(MyFirebaseMessagingService.class);
        servicio.onMessageReceived(mensaje(id + "-url", "Nueva web", "Visitala", "url", "url", "https://portal.example/noticia"));
        // The 5 ms gap keeps the two arrivals apart in time, because the inbox below is expected
        // to list the newest first.
        Thread.sleep(5);
        servicio.onMessageReceived(mensaje(id + "-grupo", "El grupo", "Conocenos", "section", "section", "pub_grupo"));

        List<Notification> avisos = shadowOf((NotificationManager) servicio.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, avisos.size());
        Notification aviso = null;
        // The notification is picked by title, because the order of getAllNotifications is not
        // asserted.
        for (Notification n : avisos) if ("Nueva web".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) aviso = n;
        assertEquals("Visitala", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The home is launched with the intent saved in the notification's PendingIntent, as a tap
        // would launch it.
        MainActivity main = Anfitrion.lanza(shadowOf(aviso.contentIntent).getSavedIntent(), 0);
        assertEquals("https://portal.example/noticia", lanzada(VisorWebActivity.class).getStringExtra("web"));
        assertTrue(Anfitrion.hasta(() -> { for (JsonObject e : Servidor.estadisticasPush) if (texto(e, "id_push").equals(id + "-url")) return true; return false; }, 5000));
        TextView globo = main.findViewById(R.id.textonumnotificaciones);
        assertEquals(View.VISIBLE, globo.getVisibility());
        // Two pushes arrived and the tapped one counts as read, so one remains unread.
        assertEquals("1", globo.getText().toString());
        RecyclerView grid = main.findViewById(R.id.recycler_view_reel);
        assertTrue(Anfitrion.hasta(() -> grid.getAdapter().getItemCount() > 0, 8000));
        TextView enMenu = fila(main.findViewById(R.id.LayoutMenus).findViewById(R.id.LayoutMenuPrivado), "notificaciones").findViewById(R.id.textonummenu);
        assertEquals("1", enMenu.getText().toString());
        assertEquals(1f, enMenu.getAlpha(), 0f);

        vacia();
        main.findViewById(R.id.LayoutInbox).performClick();
        Intent bandeja = lanzada(NotificacionesActivity.class);
        // The default of true means only an explicit false passes, marking this as the public
        // inbox.
        assertFalse(bandeja.getBooleanExtra("esintranet", true));
        NotificacionesActivity inbox = Anfitrion.lanza(bandeja, 200);
        ListView lista = inbox.findViewById(R.id.listanotificaciones);
        assertEquals(2, lista.getAdapter().getCount());
        // "El grupo" arrived second, so it heads the list.
        assertEquals("El grupo", ((TextView) lista.getChildAt(0).findViewById(R.id.textotitulopush)).getText().toString());
        assertEquals("Nueva web", ((TextView) lista.getChildAt(1).findViewById(R.id.textotitulopush)).getText().toString());
        // Only the unopened push keeps its unread mark.
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.marcanoleida).getVisibility());
        assertEquals(View.INVISIBLE, lista.getChildAt(1).findViewById(R.id.marcanoleida).getVisibility());

        // Opening the "section" push starts InfoGrupoActivity and marks it read. With zero unread,
        // the badge hides.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Anfitrion.espera(200);
        assertNotNull(lanzada(InfoGrupoActivity.class));
        assertEquals(View.INVISIBLE, lista.getChildAt(0).findViewById(R.id.marcanoleida).getVisibility());
        assertEquals(View.GONE, globo.getVisibility());
    }

    // job 4: back on the home (here three times) it listens for new pushes once, and a new push still updates the badge
    @Test
    public void push_contadorTrasVolverAlHome() throws Exception {
        ActivityController<MainActivity> controlador = lanzaMain();
        // Three pause and resume cycles, to check that resuming does not stack receivers.
        for (int i = 0; i < 3; i++) controlador.pause().resume();
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one receiver for the push action must be registered after the repeated resumes.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("gonvarri.onMessageReceived")).size());
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(mensaje("pub-" + System.nanoTime(), "Aviso", "Hola", "url", "url", "https://portal.example/aviso"));
        // avanza(0) runs the main-looper work already due, which lets the broadcast reach the
        // receiver.
        avanza(0);
        assertEquals("1", ((TextView) controlador.get().findViewById(R.id.textonumnotificaciones)).getText().toString());
    }

    // job 20: an older install (versionCode 0 < server's code 1) gets the update prompt; the public app's is not forced
    @Test
    public void version_avisoDeActualizacion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo instalada = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Both the int and the long version codes are set to 0, so whichever one the app reads is
        // below the server's 1.
        instalada.versionCode = 0;
        instalada.setLongVersionCode(0);
        MainActivity main = lanzaMain().get();
        assertTrue(Anfitrion.hasta(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        JsonObject version = resultado("method=version.check&tipo=0").getAsJsonObject();
        // The expected message is the nuevaversion string followed by the server's version in
        // parentheses.
        assertEquals(main.getString(R.string.nuevaversion) + " (" + texto(version, "version") + ")", shadowOf(aviso).getMessage().toString());
        // A cancelable dialog with a "remind me later" button is what makes this prompt not
        // forced.
        assertTrue(shadowOf(aviso).isCancelable());
        assertEquals(main.getString(R.string.recordarmastarde), aviso.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        vacia();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanza(0);
        // The positive button must start an ACTION_VIEW intent on the server's url, and the home
        // must stay open.
        Intent tienda = Anfitrion.siguiente();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals(texto(version, "url"), tienda.getDataString());
        assertFalse(main.isFinishing());
    }

    // ---- helpers

    /** MainActivity started the way SplashActivity starts it. */
    private static ActivityController<MainActivity> lanzaMain() {
        Anfitrion.espera(0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        Anfitrion.espera(100);
        return c;
    }

    private static void avanza(long ms) {
        // idleFor runs main-looper tasks due within ms, advancing the clock. With 0 it runs only
        // the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Frames for ms: the view's scroll animation (the drawer's slide) moves on as it would on each drawn frame. */
    private static void fotogramas(View v, long ms) {
        // Each step is 16 ms. For example, 600 ms gives steps at t = 0, 16, …, 592, which is 38
        // steps and 608 ms idled.
        for (long t = 0; t < ms; t += 16) { avanza(16); v.computeScroll(); }
    }

    private static void vacia() {
        // The queue is drained until Anfitrion.siguiente returns null.
        while (Anfitrion.siguiente() != null) { }
    }

    /** The next started activity of that class, skipping the others; null if none. */
    private static Intent lanzada(Class<?> clase) {
        // Launches of other classes are consumed on the way, so a later lanzada cannot find them.
        for (Intent i; (i = Anfitrion.siguiente()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) return i;
        return null;
    }

    private static android.content.SharedPreferences prefs() {
        // This reads the preferences file named "preferencias", where the tests read and write the
        // session flags and the token.
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    /** The "result" of a call to the stand-in server. */
    private static JsonElement resultado(String parametros) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Utilidades.urlbase + parametros).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The body is decoded as UTF-8 and its "result" member is returned; each caller
            // chooses whether to read it as an array or an object.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("result");
        }
    }

    private static String texto(JsonElement e, String clave) {
        JsonObject o = e.getAsJsonObject();
        // A missing or JSON-null key gives "", so callers can compare with equals without a null
        // check.
        return o.has(clave) && !o.get(clave).isJsonNull() ? o.get(clave).getAsString() : "";
    }

    private static List<String> nombres(JsonArray a) {
        List<String> r = new ArrayList<>();
        for (JsonElement e : a) r.add(texto(e, "name"));
        return r;
    }

    private static JsonElement porTipo(JsonArray a, String tipo) {
        for (JsonElement e : a) if (texto(e, "type").equals(tipo)) return e;
        return null;
    }

    /** Names shown on the grid's tiles, in adapter order ("" for a tile not laid out). */
    private static List<String> textos(RecyclerView grid) {
        List<String> r = new ArrayList<>();
        // The loop runs over the adapter's count rather than the child count, so off-screen
        // positions still get an entry.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(i);
            r.add(vh == null ? "" : ((ReelPublicFragment.ReelViewHolders) vh).textonombrereel.getText().toString());
        }
        return r;
    }

    private static android.widget.ImageView casilla(RecyclerView grid, int posicion) {
        // The cast fails with a NullPointerException if the position is not laid out, so callers
        // wait for layout first.
        return ((ReelPublicFragment.ReelViewHolders) grid.findViewHolderForAdapterPosition(posicion)).imagenreel;
    }

    /** What the view draws, at its size. */
    private static Bitmap dibuja(View v) {
        // The bitmap matches the view's current size. An unmeasured view has zero width, which
        // makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static List<String> filasMenu(LinearLayout filas) {
        List<String> r = new ArrayList<>();
        // Every row must contain a textomenu TextView; the list keeps the rows' order in the
        // layout.
        for (int i = 0; i < filas.getChildCount(); i++) r.add(((TextView) filas.getChildAt(i).findViewById(R.id.textomenu)).getText().toString());
        return r;
    }

    private static View fila(LinearLayout filas, String tipo) {
        return filas.findViewWithTag(tipo);
    }

    /** Pull to refresh: a finger drags the grid down from its top and the spinner shows. Robolectric draws no frames, so
     *  the end of the spinner's animation (View.onAnimationEnd, on which SwipeRefreshLayout tells the app) is signalled here. */
    private static void tira(SwipeRefreshLayout swipe) throws Exception {
        // The drag starts at the horizontal centre, 20 px from the top, where a pull-down begins.
        float x = swipe.getWidth() / 2f, y = 20;
        long t0 = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are 20 moves of 40 px each, 10 ms apart, taking the finger from y=20 to y=820
        // before it lifts at 300 ms.
        for (int i = 1; i <= 20; i++) swipe.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 300, MotionEvent.ACTION_UP, x, y + 800, 0));
        // The spinner must already be refreshing when the finger lifts.
        assertTrue(swipe.isRefreshing());
        avanza(300);
        // onAnimationEnd is not public, so reflection with setAccessible is needed to call it.
        Method fin = View.class.getDeclaredMethod("onAnimationEnd");
        fin.setAccessible(true);
        // The call goes to each child except the RecyclerView, which reaches the spinner's view.
        for (int i = 0; i < swipe.getChildCount(); i++) if (!(swipe.getChildAt(i) instanceof RecyclerView)) fin.invoke(swipe.getChildAt(i));
    }

    /** A data message as FCM delivers it to the app. */
    private static RemoteMessage mensaje(String idPush, String titulo, String cuerpo, String accion, String clave, String valor) {
        Bundle b = new Bundle();
        b.putString("from", "/topics/todos");
        // The message id is the push id with a "0:" prefix.
        b.putString("google.message_id", "0:" + idPush);
        b.putString("id_push", idPush);
        b.putString("title", titulo);
        b.putString("body", cuerpo);
        b.putString("click_action", accion);
        // The extra key and value carry the action's target; for example, the key "url" with an
        // address, or "section" with a section name.
        b.putString(clave, valor);
        return new RemoteMessage(b);
    }
}
