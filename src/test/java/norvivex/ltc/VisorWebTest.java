package norvivex.ltc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import norvivex.servidor.Servidor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the in-app web viewer, intranet (VisorWebActivity) and public (VisorWebNoIntranetActivity). */
@RunWith(RobolectricTestRunner.class)
public class VisorWebTest {

    @Before
    public void carpetas() {
        Anfitrion.carpetasNuevas();
    }

    @Test
    public void visorIntranet() throws Exception {
        Anfitrion.espera(0);
        Application app = RuntimeEnvironment.getApplication();
        entra(app, "john.smith@norvivex.example", "Secret567");
        // The nanoTime suffix makes the URL unique, so the "Entrada en Visor Web" events matched
        // by URL can only come from this run, even though Servidor.estadisticas is static and
        // shared by every test in the JVM.
        String web = "https://intranet.portal.example/noticias?id=visor-" + System.nanoTime();
        // "Web -" events are matched by user, not URL (see eventos), so take the count before and
        // expect exactly one more at the end.
        long homeAntes = eventos("Web - Boton Home", web);
        VisorWebActivity v = abre(VisorWebActivity.class, web, "Noticias");
        WebView w = v.findViewById(R.id.webvisor);
        ShadowWebView sw = shadowOf(w);
        // Poll up to 50 × 100 ms, about 5 s, because the load is not assumed to have happened by
        // the end of setup.
        for (int i = 0; i < 50 && !web.equals(sw.getLastLoadedUrl()); i++) Anfitrion.espera(100);
        assertEquals(web, sw.getLastLoadedUrl());
        // The title extra is shown upper-cased: "Noticias" becomes "NOTICIAS".
        assertEquals("NOTICIAS", ((TextView) v.findViewById(R.id.textotitulo)).getText().toString());
        // The shadow's back/forward history is filled by hand here, so compruebaBarra has entries
        // to move through.
        sw.pushEntryToHistory(web);

        // a link inside the intranet loads in the viewer; the bar moves through it
        String enlace = "https://intranet.portal.example/noticias/1";
        // Returning true means the viewer handled the link itself by loading it into the same
        // WebView.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, enlace));
        assertEquals(enlace, sw.getLastLoadedUrl());
        sw.pushEntryToHistory(enlace);
        compruebaBarra(v, w, web, enlace);

        // links of the stored "listalinks" (and mailto/tel) open outside, as ACTION_VIEW
        for (String fuera : new String[]{"https://play.google.com/store/apps/details?id=norvivex.otra", "mailto:ana.garcia@norvivex.example"}) {
            assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, fuera));
            Intent externo = shadowOf(v).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, externo.getAction());
            assertEquals(fuera, externo.getDataString());
        }
        // Links opened outside leave the viewer's own page unchanged.
        assertEquals(web, sw.getLastLoadedUrl());
        // ... and on a device with no app for the link (a tablet with no phone app), the viewer stays open
        shadowOf(app).checkActivities(true);
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, "tel:+34910000000"));
        shadowOf(app).checkActivities(false);
        assertFalse(v.isFinishing());

        // a page whose certificate has expired: the dialog says why, and the page is not loaded
        boolean[] respuesta = new boolean[2];   // proceed, cancel
        SslErrorHandler manejador = new SslErrorHandler() {
            @Override public void proceed() { respuesta[0] = true; }
            @Override public void cancel() { respuesta[1] = true; }
        };
        // Valid from 0 to 1000 ms after the epoch, so the certificate is long expired.
        SslCertificate certificado = new SslCertificate("intranet.portal.example", "intranet.portal.example", new Date(0), new Date(1000));
        sw.getWebViewClient().onReceivedSslError(w, manejador, new SslError(SslError.SSL_EXPIRED, certificado, enlace));
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(aviso.isShowing());
        // The dialog's positive button must cancel the load, not proceed, as the two asserts below
        // require.
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Anfitrion.espera(100);
        assertFalse(respuesta[0]);
        assertTrue(respuesta[1]);

        // a download: DownloadManager gets it; when it completes, the file opens through the FileProvider
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String pdf = "https://intranet.portal.example/docs/informe.pdf";
        sw.getDownloadListener().onDownloadStart(pdf, "Mozilla/5.0", "attachment; filename=informe.pdf", "application/pdf", 0);
        DownloadManager dm = (DownloadManager) v.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The shadow's static counter holds the id given to the last enqueued request. It has no
        // getter, so it is read by reflection.
        long ultima = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        assertEquals(Uri.parse(pdf), shadowOf(shadowOf(dm).getRequest(ultima)).getUri());
        // The shadow downloads nothing, so the test fetches the bytes, writes them where the
        // request points and broadcasts completion itself.
        byte[] contenido = descarga(pdf);   // the system's part: the file from the server into Downloads
        assertTrue(shadowOf(shadowOf(dm).getRequest(ultima)).getDestination().getPath().endsWith("/Download/informe.pdf"));
        File destino = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/informe.pdf");
        destino.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(destino)) { out.write(contenido); }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Anfitrion.espera(100);
        compruebaAbre(v, "application/pdf", contenido);

        // the server logged the visit with its URL, and the bar's uses, for this user
        for (int i = 0; i < 30 && eventos("Web - Boton Home", web) == homeAntes; i++) Anfitrion.espera(100);
        assertEquals(1, eventos("Entrada en Visor Web", web));
        assertEquals(homeAntes + 1, eventos("Web - Boton Home", web));

        // load, the session hand-off: the intranet session (java.net cookies after ObtieneUsuario) is carried into the WebView
        assertNotNull("no intranet session cookie handed to the WebView (TaskCookiesVisor copies those of https://intranet.portal.example)",
                android.webkit.CookieManager.getInstance().getCookie("https://intranet.portal.example/"));
    }

    @Test
    public void visorPublico() throws Exception {
        Anfitrion.espera(0);
        String web = "https://portal.example/grupo";
        VisorWebNoIntranetActivity v = abre(VisorWebNoIntranetActivity.class, web, "Grupo");
        WebView w = v.findViewById(R.id.webvisor);
        ShadowWebView sw = shadowOf(w);
        // Unlike the intranet viewer, the public one has already loaded its page when setup
        // returns, so no polling is needed.
        assertEquals(web, sw.getLastLoadedUrl());
        assertEquals("GRUPO", ((TextView) v.findViewById(R.id.textotitulo)).getText().toString());
        sw.pushEntryToHistory(web);

        // on the public side every link loads inside
        String enlace = "https://portal.example/grupo/historia";
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, enlace));
        assertEquals(enlace, sw.getLastLoadedUrl());
        sw.pushEntryToHistory(enlace);
        compruebaBarra(v, w, web, enlace);

        // a PDF link: downloaded from the server into the cache, then opened through the FileProvider
        String pdf = "https://portal.example/docs/memoria.pdf";
        sw.getDownloadListener().onDownloadStart(pdf, "Mozilla/5.0", "", "application/pdf", 0);
        // The PDF is fetched into the cache in the background, so wait up to about 5 s for the
        // viewer to start the open intent.
        for (int i = 0; i < 50 && shadowOf(v).peekNextStartedActivity() == null; i++) Anfitrion.espera(100);
        compruebaAbre(v, "application/pdf", descarga(pdf));
    }

    // ---- helpers

    /** The bar: back, forward, refresh, home (the WebView's history is what the engine would keep). */
    private static void compruebaBarra(Activity v, WebView w, String home, String enlace) {
        ShadowWebView sw = shadowOf(w);
        v.findViewById(R.id.LayoutAtras).performClick();
        assertEquals(home, w.getUrl());
        v.findViewById(R.id.LayoutAdelante).performClick();
        assertEquals(enlace, w.getUrl());
        v.findViewById(R.id.LayoutActualizar).performClick();
        // Exactly one reload, because every test gets a new WebView and shadow.
        assertEquals(1, sw.getReloadInvocations());
        v.findViewById(R.id.LayoutHome).performClick();
        // Home clears the history before loading the home URL again.
        assertTrue(sw.wasClearHistoryCalled());
        assertEquals(home, sw.getLastLoadedUrl());
    }

    /** The viewer started ACTION_VIEW on a content:// URI of the app's FileProvider that reads back the downloaded bytes. */
    private static void compruebaAbre(Activity v, String tipo, byte[] contenido) throws Exception {
        Intent abre = shadowOf(v).getNextStartedActivity();
        assertNotNull("the file was not opened", abre);
        assertEquals(Intent.ACTION_VIEW, abre.getAction());
        assertEquals(tipo, abre.getType());
        assertTrue("the viewer may not read the file", (abre.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", abre.getData().getScheme());
        assertEquals("norvivex.ltc.provider", abre.getData().getAuthority());
        try (InputStream in = v.getContentResolver().openInputStream(abre.getData())) {
            assertArrayEquals(contenido, in.readAllBytes());
        }
    }

    private static <T extends Activity> T abre(Class<T> clase, String web, String titulo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), clase).putExtra("web", web).putExtra("titulo", titulo);
        // setup() runs create, start and resume, so the viewer has handled its extras before the
        // asserts.
        T actividad = Robolectric.buildActivity(clase, intent).setup().get();
        Anfitrion.espera(100);
        return actividad;
    }

    /** The server's bytes for a URL, fetched as any client would. */
    private static byte[] descarga(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    /** Events the server logged with this name and this URL among their params. */
    private static long eventos(String evento, String url) {
        // "Web -" events carry no URL to match, so they are counted by username; a missing
        // username counts as "". Other events need params.URL equal to the given URL.
        return Servidor.estadisticas.stream().filter(e -> evento.equals(e.get("event").getAsString())
                && (evento.startsWith("Web -") ? "john.smith".equals(e.has("username") ? e.get("username").getAsString() : "")
                : e.has("params") && url.equals(((JsonObject) e.get("params")).get("URL").getAsString()))).count();
    }

    /**
     * What LoginActivity leaves after a good password (ObtieneTokenTask, in the background as it runs),
     * and the "open outside" prefixes MainActivity stores in "listalinks" (TaskObtieneLinks).
     */
    private static void entra(Context ctx, String email, String clave) throws InterruptedException {
        Anfitrion.entra(email, clave);
        // The request runs off the test thread, as the app runs it. join() makes the helper return
        // only after the list is stored.
        Thread hilo = new Thread(() -> {
            // app=gri selects the server's list of outside links. An app key the server does not
            // know gives an empty list.
            String enlaces = Utilidades.PeticionServicio(ctx, Utilidades.urlbase + "method=android_open_in_external_app&lang=es&app=gri", false);
            List<String> lista = new Gson().fromJson(enlaces, RespuestaLinks.class).message;
            // commit() writes synchronously, so "listalinks" is in place before the viewer opens.
            ctx.getSharedPreferences("preferencias", 0).edit().putString("listalinks", new Gson().toJson(lista)).commit();
        });
        hilo.start();
        hilo.join();
    }
}
