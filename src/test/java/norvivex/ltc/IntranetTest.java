package norvivex.ltc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import norvivex.servidor.Servidor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login (job 8), private home (9), favourites tab (10), Drive intro (13) and the session (19), as ana.garcia. */
@RunWith(RobolectricTestRunner.class)
public class IntranetTest {

    static final String EMAIL = "ana.garcia@norvivex.example", CLAVE = "Clave1234";

    // ---- job 8: login ----

    @Test
    public void entraConCorreoYClaveFalloYRecordar() throws Exception {
        // from the public home: the drawer's login row opens LoginActivity
        MainActivity main = Anfitrion.lanza(new Intent(ctx(), MainActivity.class), 0);
        // The drawer rows come in asynchronously, so clicking before they exist would throw.
        esperaHasta(() -> fila(main, "login") != null);
        fila(main, "login").performClick();
        LoginActivity a = Anfitrion.lanza(siguiente(LoginActivity.class), 0);

        // a wrong password: the failure dialog, no session
        entra(a, "john.smith@norvivex.example", "Secreto000");
        esperaHasta(() -> dialogo() != null);
        assertEquals(a.getString(R.string.usuarionopuedeautenticarse), shadowOf(dialogo()).getMessage());
        // The default is false, so a stored true would mean a session was opened.
        assertFalse(prefs().getBoolean("logueado", false));
        dialogo().dismiss();

        // "remember": on by default, the toggle is stored
        ImageView check = a.findViewById(R.id.imagenrecordar);
        assertEquals(R.drawable.check_on, shadowOf(check.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.LayoutRecordar).performClick();
        // The default is true, so false here proves the off state was written and not just
        // missing.
        assertFalse(prefs().getBoolean("recordar", true));
        assertEquals(R.drawable.check_off, shadowOf(check.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.LayoutRecordar).performClick();
        // The default is false this time, so true proves the second tap wrote the on state back.
        assertTrue(prefs().getBoolean("recordar", false));

        // the good password: the private zone, the credentials stored, push registered for the user
        entra(a, EMAIL, CLAVE);
        IntranetActivity intranet = Anfitrion.lanza(siguiente(IntranetActivity.class), 0);
        esperaHasta(() -> titulos(filas(intranet.findViewById(R.id.fragmenthome))).contains("Destacados"));
        assertTrue(prefs().getBoolean("logueado", false));
        assertEquals(EMAIL, prefs().getString("email", ""));
        assertEquals(CLAVE, prefs().getString("pass", ""));
        assertEquals("ana.garcia", prefs().getString("user", ""));
        assertEquals("ana.garcia", Utilidades.RecuperaUsuario(ctx()).username);
        // Push registrations are keyed by the FCM token, so the entry for this device must now
        // name the user.
        assertEquals("ana.garcia", Servidor.registrosPush.get(FirebaseInstanceId.getInstance().getToken()).get("user").getAsString());
    }

    @Test
    public void entradaRapidaConCredencialDelDispositivo() throws Exception {
        // a previous good login, the device credential enabled in the intranet, a secure lock screen
        prefs().edit().putBoolean("ultimologinOK", true).putBoolean("huellasactivo", true)
                .putString("email", EMAIL).putString("pass", CLAVE).commit();
        // The keyguard and the device are both reported secure, as the quick entry expects.
        KeyguardManager km = (KeyguardManager) ctx().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        LoginActivity a = Anfitrion.lanza(new Intent(ctx(), LoginActivity.class), 0);
        View huella = a.findViewById(R.id.LayoutHuella);
        assertEquals(View.VISIBLE, huella.getVisibility());
        assertEquals(EMAIL, ((EditText) a.findViewById(R.id.editCorreo)).getText().toString());

        // the system's confirmation refused: a toast, no session
        huella.performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(555, pedido.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, pedido.intent.getAction());
        // The cancel reaches LoginActivity's result handler as if the system screen had been
        // dismissed.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.falloautenticacion), ShadowToast.getTextOfLatestToast());
        Anfitrion.espera(300);
        // After 300 ms the queue is checked once. Any request to open the intranet would have been
        // queued by then.
        assertNull(siguiente(IntranetActivity.class, 0));

        // confirmed: logs in with the stored credentials
        huella.performClick();
        pedido = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        assertNotNull(siguiente(IntranetActivity.class));
        assertTrue(prefs().getBoolean("logueado", false));
    }

    // ---- jobs 9 and 10: private home, "see more", favourite star, favourites tab ----

    @Test
    public void inicioPrivadoVerMasEstrellaYFavoritos() throws Exception {
        sesionDeAna();
        IntranetActivity a = Robolectric.buildActivity(IntranetActivity.class).setup().get();
        ViewGroup home = a.findViewById(R.id.fragmenthome);

        // the server's private reels, with their tiles
        esperaHasta(() -> titulos(filas(home)).equals(List.of("Destacados", "Mis servicios", "Más")) && a.fragFavoritos != null);
        List<View> filas = filas(home);
        assertEquals(3, carrusel(filas.get(0)).getAdapter().getItemCount());
        assertEquals(4, carrusel(filas.get(1)).getAdapter().getItemCount());
        assertEquals(4, carrusel(filas.get(2)).getAdapter().getItemCount());

        // "see more" of the first reel: its title, the video apart in the carousel, the other tiles in the grid
        filas.get(0).findViewById(R.id.bVerMas).performClick();
        Anfitrion.espera(500);
        View segundo = a.findViewById(R.id.fragmentsegundonivel);
        assertEquals(View.VISIBLE, segundo.getVisibility());
        assertEquals("Destacados", texto(segundo, R.id.textosegundonivel));
        assertEquals(View.VISIBLE, segundo.findViewById(R.id.LayoutVideos).getVisibility());
        // One video in the carousel plus two tiles in the grid add up to the three tiles of the
        // first reel.
        assertEquals(1, ((RecyclerView) segundo.findViewById(R.id.carousel)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) segundo.findViewById(R.id.recycler_view_reel)).getAdapter().getItemCount());
        segundo.findViewById(R.id.bAtras).performClick();
        Anfitrion.espera(300);
        assertEquals(View.GONE, segundo.getVisibility());

        // the star of a tile that is not a favourite: the server then lists it
        String nuevo = null;
        ImageView estrella = null;
        // The loops stop as soon as a tile is found.
        for (int r = 0; r < filas.size() && nuevo == null; r++) {
            // The rows are read again from the screen on each pass rather than taken from the
            // earlier list.
            RecyclerView rv = carrusel(filas(home).get(r));
            for (int p = 0; p < rv.getAdapter().getItemCount() && nuevo == null; p++) {
                String id = a.listareelprivados.get(r).buttons.get(p).idStats;
                RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(p);
                // findViewHolderForAdapterPosition gives null for tiles not laid out, so only
                // tiles on screen are candidates. The first one the server does not already list
                // is picked.
                if (h != null && !favoritosServidor().contains(new JsonPrimitive(id))) {
                    nuevo = id;
                    estrella = h.itemView.findViewById(R.id.bFavoritoReel);
                }
            }
        }
        assertNotNull(nuevo);
        assertEquals(R.drawable.favorito_noselec, shadowOf(estrella.getDrawable()).getCreatedFromResId());
        estrella.performClick();
        // The lambda below needs an effectively final copy of nuevo.
        String id = nuevo;
        esperaHasta(() -> favoritosServidor().contains(new JsonPrimitive(id)));
        Anfitrion.espera(200);
        assertEquals(R.drawable.favorito_selec_reel, shadowOf(estrella.getDrawable()).getCreatedFromResId());

        // job 10, the favourites tab: one reel per private reel holding the server's favourite tiles
        a.findViewById(R.id.LayoutFavoritos).performClick();
        Anfitrion.espera(400);
        View fav = a.findViewById(R.id.fragmentfavoritos);
        assertEquals(View.VISIBLE, fav.getVisibility());
        List<String> esperados = new ArrayList<>(), vistos = new ArrayList<>();
        int total = 0;
        for (ReelPrivado reel : a.listareelprivados) {
            int n = 0;
            for (ElementoReel b : reel.buttons) if (favoritosServidor().contains(new JsonPrimitive(b.idStats))) n++;
            if (n > 0) esperados.add(reel.reel_name + ":" + n);
            // The starred tile's reel must hold at least one favourite, so the row check below
            // cannot pass without it.
            if (reel.buttons.stream().anyMatch(b -> b.idStats.equals(id))) assertTrue(n > 0);
        }
        // The contacts row is not one of the private reels, so it is left out. Hidden rows are
        // skipped because the count covers what is shown.
        for (View f : filas(fav))
            if (f.getVisibility() == View.VISIBLE && !texto(f, R.id.textotituloreel).equals(a.getString(R.string.contactos)))
                vistos.add(texto(f, R.id.textotituloreel) + ":" + carrusel(f).getAdapter().getItemCount());
        assertEquals(esperados, vistos);
        assertEquals(View.GONE, fav.findViewById(R.id.LayoutVacioFav).getVisibility());

        // no photo of her own yet: the intranet offers to add one, once
        esperaHasta(() -> avisosSinImagen() > 0);
        Anfitrion.espera(500);
        // After another 500 ms the count is still 1, so the offer is not shown again.
        assertEquals(1, avisosSinImagen());
    }

    @Test
    public void contactosYFavoritosNadaMasEntrarYTrasRecrear() throws Exception {
        sesionDeAna();
        ActivityController<IntranetActivity> c = Robolectric.buildActivity(IntranetActivity.class).setup();
        // the tabs tapped at once, before their screens are built: each opens, and its screen comes in
        IntranetActivity a = c.get();
        a.findViewById(R.id.LayoutContactos).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragmentcontactos).getVisibility());
        a.findViewById(R.id.LayoutFavoritos).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragmentfavoritos).getVisibility());
        esperaHasta(() -> a.findViewById(R.id.fragmentlistacontactos) != null && !filasVisibles(a.findViewById(R.id.fragmentfavoritos)).isEmpty());
        List<String> favoritas = filasVisibles(a.findViewById(R.id.fragmentfavoritos));
        // This gives the loads started by the tabs time to finish, so the recreate begins from a
        // settled state.
        Anfitrion.espera(3000);

        // the activity recreated from its saved state (as Android does after a configuration change): the same tabs
        c.recreate();
        IntranetActivity b = c.get();
        b.findViewById(R.id.LayoutContactos).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.fragmentcontactos).getVisibility());
        assertNotNull(b.findViewById(R.id.fragmentcontactos).findViewById(R.id.fragmentlistacontactos));
        b.findViewById(R.id.LayoutFavoritos).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.fragmentfavoritos).getVisibility());
        // After recreation the favourites tab must come back with the same visible rows as before.
        esperaHasta(() -> filasVisibles(b.findViewById(R.id.fragmentfavoritos)).equals(favoritas));
    }

    // ---- job 13: Drive intro; job 19: logout ----

    @Test
    public void driveYCierreDeSesion() throws Exception {
        sesionDeAna();
        IntranetActivity a = Robolectric.buildActivity(IntranetActivity.class).setup().get();
        esperaHasta(() -> fila(a, "drive") != null && fila(a, "logout") != null);

        // the drawer's Drive row: the intro in the intranet; "continue" opens the Drive web in the viewer
        fila(a, "drive").performClick();
        Anfitrion.espera(300);
        View otro = a.findViewById(R.id.fragmentotro);
        assertEquals(View.VISIBLE, otro.getVisibility());
        assertTrue(texto(otro, R.id.textotitulodrive).contains("DRIVE"));
        otro.findViewById(R.id.bSeguirModeloGestion).performClick();
        Intent web = siguiente(VisorWebActivity.class);
        assertEquals("https://intranet.company.example/drive/?lang=es", web.getStringExtra("web"));
        // The viewer's title is the upper-cased string, not the resource text as it stands.
        assertEquals(a.getString(R.string.modelodegestion).toUpperCase(), web.getStringExtra("titulo"));
        Anfitrion.espera(1200);
        // After "continue" the intranet returns to its home screen on its own.
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragmenthome).getVisibility());

        // the drawer's logout row: back to the public home, session cleared, push registered as guest
        fila(a, "logout").performClick();
        assertTrue(a.isFinishing());
        // The default is true, so this fails unless logout wrote false.
        assertFalse(prefs().getBoolean("logueado", true));
        assertEquals("", prefs().getString("usuariocompleto", "x"));
        String fcm = FirebaseInstanceId.getInstance().getToken();
        esperaHasta(() -> "guest".equals(Servidor.registrosPush.get(fcm).get("user").getAsString()));
    }

    // ---- job 19: a refused token refreshed; the session expired ----

    @Test
    public void tokenRechazadoRenovadoYSesionCaducada() throws Exception {
        sesionDeAna();
        // the private reels of an earlier visit, kept on the device
        prefs().edit().putString("reelprivado", "[{\"idStats\":\"reel_viejo\",\"reel_name\":\"Antiguo\",\"reel_type\":2,\"buttons\":[]}]").commit();
        // the public home under the intranet, as Android keeps it
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The test waits for the public home to store a token of its own, so the overwrite below
        // replaces a token the app really holds.
        esperaHasta(() -> !prefs().getString("mitoken", "").isEmpty());
        // Paused and stopped, the public home stays underneath the intranet the way the back stack
        // keeps it.
        main.pause().stop();

        // the token the app holds is no longer known to the server
        prefs().edit().putString("mitoken", "caducado").commit();
        ActivityController<IntranetActivity> c = Robolectric.buildActivity(IntranetActivity.class).setup();
        IntranetActivity a = c.get();
        ViewGroup home = a.findViewById(R.id.fragmenthome);
        esperaHasta(() -> !"caducado".equals(prefs().getString("mitoken", "")));
        // ... a new token got with the stored credentials: back in the app, the server's reels
        c.pause().resume();
        // Destacados as the first row, not the cached "Antiguo" reel, shows the server's reels
        // replaced the stored ones.
        esperaHasta(() -> titulos(filas(home)).get(0).equals("Destacados"));

        // the password changed elsewhere: the stored one is refused, back to the public home with the notice
        prefs().edit().putString("pass", "ClaveAntigua1").commit();
        c.pause().resume();
        esperaHasta(a::isFinishing);
        Intent vuelta = siguiente(MainActivity.class);
        // The return intent goes to the existing public home instead of a new one, as when the
        // intranet finishes on top of it.
        main.restart().newIntent(vuelta).resume();
        esperaHasta(() -> dialogoSesion() != null);
        assertEquals(a.getString(R.string.credencialesnovalidas), texto(dialogoSesion().getWindow().getDecorView(), R.id.textomensajenotificacion));
        // The default is true, so the stored flag must have been set to false.
        assertFalse(prefs().getBoolean("logueado", true));
    }

    // ---- helpers ----

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return ctx().getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    /** ana.garcia logged in: the preferences LoginActivity leaves after a good password. */
    private static void sesionDeAna() throws Exception {
        Anfitrion.entra(EMAIL, CLAVE);
        // The stored user must read back, or every test built on this session would start logged
        // out.
        assertNotNull(Utilidades.RecuperaUsuario(ctx()));
    }

    private static void entra(LoginActivity a, String correo, String clave) {
        ((EditText) a.findViewById(R.id.editCorreo)).setText(correo);
        ((EditText) a.findViewById(R.id.editPass)).setText(clave);
        a.findViewById(R.id.bEntrar).performClick();
    }

    private static void esperaHasta(BooleanSupplier condicion) {
        // The 15 s cap makes a condition that never holds fail the test instead of hanging it.
        assertTrue(Anfitrion.hasta(condicion, 15000));
    }

    /** The next activity of that class the app asked to start (others are skipped), waiting up to ms. */
    private static Intent siguiente(Class<?> clase, long ms) {
        // Each pass drains every queued start request, so requests for other classes are consumed
        // and lost, then polls every 100 ms. With ms = 0 the queue is checked once and null comes
        // back at once.
        for (long t = 0; ; t += 100) {
            for (Intent i = Anfitrion.siguiente(); i != null; i = Anfitrion.siguiente())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) return i;
            if (t >= ms) return null;
            Anfitrion.espera(100);
        }
    }

    private static Intent siguiente(Class<?> clase) {
        Intent i = siguiente(clase, 15000);
        assertNotNull(i);
        return i;
    }

    private static AlertDialog dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a loading spinner could be the latest alert. It
        // is treated as no dialog so the waits hold out for the real message.
        return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) ? d : null;
    }

    /** MainActivity's "session expired" notice, if shown. */
    private static Dialog dialogoSesion() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.textotitulonotificacion);
            // The notice is found by its title text. Other shown dialogs use the same layout ids.
            if (d.isShowing() && t != null && t.getText().toString().equals(ctx().getString(R.string.lasesionhacaducado))) return d;
        }
        return null;
    }

    private static JsonArray favoritosServidor() {
        return Servidor.favoritos("ana.garcia").getAsJsonArray("buttons");
    }

    /** The reel rows of a screen (its LayoutLista). */
    private static List<View> filas(View pantalla) {
        List<View> filas = new ArrayList<>();
        ViewGroup lista = pantalla.findViewById(R.id.LayoutLista);
        // A screen with no LayoutLista gives an empty list, not an exception.
        for (int i = 0; lista != null && i < lista.getChildCount(); i++) filas.add(lista.getChildAt(i));
        return filas;
    }

    /** The titles of the reel rows shown on a screen. */
    private static List<String> filasVisibles(View pantalla) {
        List<View> visibles = new ArrayList<>();
        for (View f : filas(pantalla)) if (f.getVisibility() == View.VISIBLE) visibles.add(f);
        return titulos(visibles);
    }

    /** How many times the offer to add a profile photo was shown. */
    private static long avisosSinImagen() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && ctx().getString(R.string.sinimagen).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
    }

    private static List<String> titulos(List<View> filas) {
        List<String> t = new ArrayList<>();
        for (View f : filas) t.add(texto(f, R.id.textotituloreel));
        return t;
    }

    private static RecyclerView carrusel(View fila) {
        return fila.findViewById(R.id.carousel);
    }

    /** The drawer row of that action type. */
    private static View fila(Activity a, String tipo) {
        // Drawer rows are found by their tag, which holds the action type.
        return ((ViewGroup) a.findViewById(R.id.LayoutMenuPrivado)).findViewWithTag(tipo);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
