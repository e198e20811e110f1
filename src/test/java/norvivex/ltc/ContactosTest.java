package norvivex.ltc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norvivex.servidor.Servidor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Contacts directory (11), contact detail (12), company info (5) and map of centres (6), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows are laid out only with real graphics: the list's visible rows drive the status check
public class ContactosTest {

    // 11: the directory (cache + the server's changes), status, search, company tabs, plant/country filters, refresh
    @Test
    public void directorioDeContactos() throws Exception {
        entra("maria.souza@norvivex.example", "Senha2468");
        IntranetActivity intranet = Anfitrion.lanza(new Intent(app(), IntranetActivity.class), 500);
        // built 500 ms after start from the bundled list, then refreshed with the users changed on the server since its date
        assertTrue(Anfitrion.hasta(() -> intranet.fragcontactos != null && intranet.fragcontactos.fraglista != null
                && intranet.fragcontactos.fraglista.contactosAdapter != null && prefs().contains("fechaactualiza"), 8000));
        ListaContactosFragment lista = intranet.fragcontactos.fraglista;
        View v = lista.vista;
        intranet.findViewById(R.id.LayoutContactos).performClick();
        muestra(lista, "García López, Ana", "Nowak, Piotr", "Smith, John", "Souza, Maria", "Wei, Li");

        // status of the rows on screen: li.wei is deactivated on the server, so he leaves the list and the cache
        v.findViewById(R.id.bGonvarri).performClick();
        muestra(lista, "García López, Ana", "Wei, Li");
        v.findViewById(R.id.bFiltrar).performClick();
        // The status check runs on the rows shown; Wei is deactivated on the server, so he is
        // dropped from the list.
        muestra(lista, "García López, Ana");
        // The cache drops him too: five users become four.
        assertEquals(4, Utilidades.RecuperaUsuarios(app()).size());

        // search: name without accents, any case; mobile phone; e-mail
        v.findViewById(R.id.bTodos).performClick();
        v.findViewById(R.id.bLupa).performClick();
        EditText caja = v.findViewById(R.id.editBuscarContactos);
        caja.setText("garcia lopez");
        muestra(lista, "García López, Ana");
        caja.setText("600000001");
        muestra(lista, "García López, Ana");
        caja.setText("SMITH@norvivex");
        muestra(lista, "Smith, John");
        v.findViewById(R.id.bBorrarCaja).performClick();
        // Wei stays out after the search is cleared, because the cache no longer holds him.
        muestra(lista, "García López, Ana", "Nowak, Piotr", "Smith, John", "Souza, Maria");

        // company tabs
        v.findViewById(R.id.bGMH).performClick();
        muestra(lista, "Smith, John");
        v.findViewById(R.id.bGRI).performClick();
        muestra(lista, "Souza, Maria");
        v.findViewById(R.id.bOtros).performClick();
        muestra(lista, "Nowak, Piotr");

        // plant filter: the plants of the directory, a tap checks one, "eliminar filtro" clears it
        v.findViewById(R.id.bPlantas).performClick();
        v.findViewById(R.id.textofiltrarprincipal).performClick();
        assertEquals(Arrays.asList("Birmingham", "Madrid", "Sevilla", "Warszawa"), entradas(lista.filtrosAdapterplantas));
        pulsa(lista.filtrosAdapterplantas, lista, "Sevilla");
        muestra(lista, "Souza, Maria");
        TextView quitar = v.findViewById(R.id.textofiltrar);
        assertEquals(intranet.getString(R.string.eliminarfiltro), quitar.getText().toString());
        quitar.performClick();
        muestra(lista, "García López, Ana", "Nowak, Piotr", "Smith, John", "Souza, Maria");
        v.findViewById(R.id.bCerrarFiltro).performClick();

        // country filter: the users' country codes shown by name (the server's country list)
        v.findViewById(R.id.bPaises).performClick();
        v.findViewById(R.id.bAjusteFiltro).performClick();
        assertEquals(Arrays.asList("España", "Polonia", "Reino Unido"), entradas(lista.filtrosAdapterpaises));
        pulsa(lista.filtrosAdapterpaises, lista, "Reino Unido");
        muestra(lista, "Smith, John");
        v.findViewById(R.id.bCerrarFiltro).performClick();
        v.findViewById(R.id.bTodos).performClick();
        muestra(lista, "García López, Ana", "Nowak, Piotr", "Smith, John", "Souza, Maria");

        // a tap on a row opens its detail
        lista.ListaContactos.getWrappedList().performItemClick(null, 1, 1);
        Intent detalle = Anfitrion.siguiente();
        assertEquals(DetalleContactoActivity.class.getName(), detalle.getComponent().getClassName());
        assertTrue(detalle.getStringExtra("usuario").contains("\"username\":\"piotr.nowak\""));

        // refresh: Maria's photo changes on the server (from another device); the refresh shows her new profile
        String fecha = prefs().getString("fechaactualiza", "");
        while (System.currentTimeMillis() / 1000 <= Long.parseLong(fecha)) Thread.sleep(100);
        // The loop above waits until the clock, in whole seconds, is past the stored refresh date.
        // Only then does the upload run, so Maria's new profile time is strictly greater than that
        // date and the refresh, which asks for changes since it, must include her.
        Utilidades.PeticionServicio(Utilidades.urlbase + "method=user.avatar.upload&auth_token=" + prefs().getString("mitoken", ""),
                jpeg(40, 40), "image/jpeg");
        v.findViewById(R.id.bActualizar).performClick();
        assertTrue(Anfitrion.hasta(() -> !fecha.equals(prefs().getString("fechaactualiza", "")), 5000));
        String nueva = null;
        for (Usuario u : Utilidades.RecuperaUsuarios(app())) if (u.username.equals("maria.souza")) nueva = u.last_update_profile;
        assertTrue(Long.parseLong(nueva) > Long.parseLong(fecha));
        // With all tabs shown, the order is García López, Nowak, Smith, Souza, which puts Souza at
        // index 3.
        View fila = lista.contactosAdapter.getView(3, null, lista.ListaContactos.getWrappedList()); // Souza's row
        String foto = ImageLoader.getInstance().getLoadingUriForView((ImageView) fila.findViewById(R.id.imagencontacto));
        // The t parameter carries the profile time, so the new time gives a new URI and the image
        // loader cannot serve the earlier photo for it.
        assertTrue(foto, foto.contains("guid=1003&t=" + nueva)); // the photo it loads is the new one
    }

    // 11: a refresh that fails halfway (a later page can't be read; then the password was changed elsewhere) keeps
    // neither the pages it got nor a new date, so the next refresh asks again for every change
    @Test
    public void actualizacionIncompleta() throws Exception {
        entra("maria.souza@norvivex.example", "Senha2468");
        // This is the server's static user list, which every test shares. The users added here are
        // removed again in the finally block, whatever the outcome.
        JsonArray usuarios = ReflectionHelpers.getStaticField(Servidor.class, "usuarios");
        int antes = usuarios.size();
        try {
            // The user with i == 200 gets an object as first name instead of a string, so reading
            // that page fails while the earlier page reads fine.
            for (int i = 0; i <= 200; i++) { // 201 more users changed on the server: two pages, the last user unreadable
                JsonObject u = new JsonObject();
                u.addProperty("username", "nuevo" + i);
                u.addProperty("guid", String.valueOf(5000 + i));
                u.addProperty("lastname", "Nuevo" + i);
                u.addProperty("last_update_profile", String.valueOf(System.currentTimeMillis() / 1000));
                if (i == 200) u.add("firstname", new JsonObject());
                usuarios.add(u);
            }
            IntranetActivity intranet = Anfitrion.lanza(new Intent(app(), IntranetActivity.class), 500);
            assertTrue(Anfitrion.hasta(() -> intranet.fragcontactos != null && intranet.fragcontactos.fraglista != null
                    && intranet.fragcontactos.fraglista.contactosAdapter != null, 8000));
            Anfitrion.espera(3000); // the refresh after loading stops at the second page
            // The failed page leaves no date behind, so the next refresh asks again for every
            // change, not only those after a partial page.
            assertFalse(prefs().contains("fechaactualiza"));
            // The stored password no longer matches the server's, so the token the refresh asks
            // for is refused.
            prefs().edit().putString("pass", "Otra1234").commit();
            intranet.fragcontactos.fraglista.vista.findViewById(R.id.bActualizar).performClick();
            assertTrue(Anfitrion.hasta(intranet::isFinishing, 8000)); // the new token is refused: the session ends
            assertFalse(prefs().contains("fechaactualiza"));
            // None of the users from the page that did arrive was kept in the cache.
            for (Usuario u : Utilidades.RecuperaUsuarios(app())) assertFalse(u.username.startsWith("nuevo"));
        } finally {
            while (usuarios.size() > antes) usuarios.remove(usuarios.size() - 1);
        }
    }

    // 12: a colleague's detail: data, call, SMS, mail, social links, favourite (kept by the server), full photo
    @Test
    public void detalleDeContacto() throws Exception {
        entra("maria.souza@norvivex.example", "Senha2468");
        Usuario ana = null;
        for (Usuario u : Utilidades.RecuperaUsuariosDefecto(app())) if (u.username.equals("ana.garcia")) ana = u;
        DetalleContactoActivity actividad = Anfitrion.lanza(new Intent(app(), DetalleContactoActivity.class)
                .putExtra("usuario", new Gson().toJson(ana)), 300);
        DetalleContactoFragment detalle = actividad.fragdetalle;
        assertTrue(Anfitrion.hasta(() -> detalle.token != null, 3000)); // the profile is fetched again from the server
        View v = detalle.vista;
        assertEquals("García López, Ana", texto(v, R.id.textName));
        assertEquals("Gonvarri Industries", texto(v, R.id.textEmpresa));
        assertEquals("Madrid", texto(v, R.id.textPlanta));
        assertEquals("201", texto(v, R.id.textotelefonofijoextension));
        assertEquals(View.GONE, v.findViewById(R.id.imagecamara).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.LayoutTW).getVisibility());

        v.findViewById(R.id.textotelefonofijo).performClick();
        llama("+34910000001");
        v.findViewById(R.id.textotelefonomovil).performClick();
        llama("+34600000001");
        v.findViewById(R.id.LayoutSMS).performClick();
        assertEquals("smsto:+34600000001", Anfitrion.siguiente().getDataString());
        v.findViewById(R.id.textocorreo).performClick();
        assertEquals("mailto:ana.garcia@norvivex.example", elegido(Anfitrion.siguiente()).getDataString());
        v.findViewById(R.id.LayoutFB).performClick(); // no Facebook app: the browser
        assertEquals("https://portal.example/social/facebook/ana", Anfitrion.siguiente().getDataString());
        v.findViewById(R.id.LayoutLN).performClick();
        assertEquals("https://portal.example/social/linkedin/ana", Anfitrion.siguiente().getDataString());

        // the heart adds her to Maria's favourites on the server; a second tap takes her out
        ImageView corazon = v.findViewById(R.id.bFavoritoContacto);
        boolean antes = esFavorito("maria.souza", "ana.garcia");
        // This toggles and then toggles back: the first pass expects the opposite of the starting
        // state and the second expects the start. The server's favourites end as they were found,
        // whatever they were.
        for (boolean esperado : new boolean[]{!antes, antes}) {
            corazon.performClick();
            assertTrue(Anfitrion.hasta(() -> esFavorito("maria.souza", "ana.garcia") == esperado, 3000));
            // The server already holds the change, but the heart icon is set only after the app
            // handles the reply, so the test gives it a moment.
            Anfitrion.espera(100);
            assertEquals(esperado ? R.drawable.favorito_selec : R.drawable.favorito_noselec, shadowOf(corazon.getDrawable()).getCreatedFromResId());
        }

        v.findViewById(R.id.imagencontacto).performClick();
        Intent foto = Anfitrion.siguiente();
        assertEquals(ActivityFullFoto.class.getName(), foto.getComponent().getClassName());
        assertTrue(foto.getStringExtra("EXTRA_IMAGE_URL").contains("/mod/profile/icondirect.php?size=master&guid=1001"));
    }

    // 12: the first favourite of a user who has none kept on this device yet
    @Test
    public void primerFavorito() throws Exception {
        // This signs in without the favourites caching step that the other tests use, so the
        // device holds no favourites for this user yet.
        Anfitrion.entra("piotr.nowak@norvivex.example", "Haslo1357");
        Usuario ana = null;
        for (Usuario u : Utilidades.RecuperaUsuariosDefecto(app())) if (u.username.equals("ana.garcia")) ana = u;
        DetalleContactoActivity actividad = Anfitrion.lanza(new Intent(app(), DetalleContactoActivity.class)
                .putExtra("usuario", new Gson().toJson(ana)), 300);
        DetalleContactoFragment detalle = actividad.fragdetalle;
        assertTrue(Anfitrion.hasta(() -> detalle.token != null, 3000));
        ImageView corazon = detalle.vista.findViewById(R.id.bFavoritoContacto);
        corazon.performClick();
        assertTrue(Anfitrion.hasta(() -> esFavorito("piotr.nowak", "ana.garcia"), 3000));
        Anfitrion.espera(100);
        assertEquals(R.drawable.favorito_selec, shadowOf(corazon.getDrawable()).getCreatedFromResId());
        // The first favourite creates the local list with exactly this one contact.
        assertEquals(Arrays.asList("ana.garcia"), Utilidades.RecuperaFavoritos(app()).contacts);
        corazon.performClick(); // and out again
        assertTrue(Anfitrion.hasta(() -> !esFavorito("piotr.nowak", "ana.garcia"), 3000));
    }

    // 12: own profile (the Perfil item of a rol_type_b user): a camera photo is uploaded, the server serves it, full photo
    @Test
    public void fotoPropia() throws Exception {
        entra("john.smith@norvivex.example", "Secret567");
        Anfitrion.carpetasNuevas();
        String antes = Utilidades.RecuperaUsuario(app()).last_update_profile;
        DetalleContactoActivity actividad = Anfitrion.lanza(new Intent(app(), DetalleContactoActivity.class)
                .putExtra("usuario", new Gson().toJson(Utilidades.RecuperaUsuario(app()))).putExtra("es_usuario_logueado", true), 300);
        View v = actividad.fragdetalle.vista;
        assertEquals(View.GONE, v.findViewById(R.id.LayoutEmail).getVisibility());
        // With the permission already granted, the tap goes straight to the source dialog and no
        // permission request appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        v.findViewById(R.id.imagecamara).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        ShadowActivity.IntentForResult camara = shadowOf(actividad).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // the camera app writes its picture where the app asked
        try (FileOutputStream salida = new FileOutputStream(new File(actividad.getExternalCacheDir(), "contactoimagen.jpg"))) {
            salida.write(jpeg(64, 48));
        }
        // The capture result carries no data, because the app reads the picture from the file it
        // named.
        shadowOf(actividad).receiveResult(camara.intent, Activity.RESULT_OK, null);
        // The new 64×48 photo is told apart from the old one by its width. Until the server serves
        // it, or while the request fails, anchura returns -1 and the wait goes on.
        assertTrue(Anfitrion.hasta(() -> anchura(avatar("1002")) == 64, 8000));

        assertTrue(Anfitrion.hasta(() -> !antes.equals(actividad.fragdetalle.usuario.last_update_profile), 3000)); // profile fetched again
        v.findViewById(R.id.imagencontacto).performClick();
        ActivityFullFoto completa = Anfitrion.lanza(Anfitrion.siguiente(), 500);
        // The t parameter carries the refreshed profile time, so the full-size photo URI changes
        // whenever the photo does.
        assertTrue(completa.uri.contains("size=master&guid=1002&t=" + actividad.fragdetalle.usuario.last_update_profile));
        assertTrue(Anfitrion.hasta(() -> completa.findViewById(R.id.progressImagen).getVisibility() == View.GONE, 5000));
        assertEquals(64, ((BitmapDrawable) completa.imagendialogo.getDrawable()).getBitmap().getWidth());
    }

    // 5: company information: social links, headquarters (call, mail, map, web), video
    @Test
    public void informacionDelGrupo() throws Exception {
        Anfitrion.espera(0);
        // The app's network calls run on a separate thread and the test joins it, so the data is
        // saved before the screen is opened.
        enSegundoPlano(() -> Utilidades.GrabaDatosEmpresa(app(), Utilidades.ObtieneDatosMapNuevo(app()))); // as MainActivity caches it
        Utilidades.DatosEmpresa datos = Utilidades.RecuperaDatosEmpresa(app());
        InfoGrupoActivity info = Anfitrion.lanza(new Intent(app(), InfoGrupoActivity.class), 1200);
        PaginaGrupo pagina = (PaginaGrupo) info.getSupportFragmentManager().getFragments().get(0);
        View v = pagina.vista;

        RecyclerView redes = v.findViewById(R.id.recycler_view);
        assertEquals(4, redes.getAdapter().getItemCount());
        // Only statistics events recorded after this count are checked, so an earlier "Consulta
        // Red Social" cannot satisfy the wait.
        int eventos = Servidor.estadisticas.size();
        redes.getChildAt(1).findViewById(R.id.imagensocial).performClick();
        assertEquals(datos.social.get(1).content_url, Anfitrion.siguiente().getDataString());
        assertTrue(Anfitrion.hasta(() -> Servidor.estadisticas.stream().skip(eventos).anyMatch(e ->
                e.get("event").getAsString().equals("Consulta Red Social")
                        && e.getAsJsonObject("params").get("Red Social").getAsString().equals(datos.social.get(1).idStats)), 3000));

        LinearLayout sedes = v.findViewById(R.id.LayoutHeadquarters);
        assertEquals(datos.headquarters.size(), sedes.getChildCount());
        Utilidades.Direccion central = datos.headquarters.get(0);
        View sede = sedes.getChildAt(0);
        assertEquals(central.name, texto(sede, R.id.textonombreheadquarter));
        assertEquals(central.dir, texto(sede, R.id.textodireccionheadquarter));
        sede.findViewById(R.id.textotelefonoheadquarter).performClick();
        llama(central.telf);
        sede.findViewById(R.id.textocorreoheadquarter).performClick();
        assertEquals("mailto:" + central.mail, elegido(Anfitrion.siguiente()).getDataString());
        sede.findViewById(R.id.textoweb).performClick();
        Intent web = Anfitrion.siguiente();
        assertEquals(VisorWebNoIntranetActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://" + datos.web, web.getStringExtra("web"));
        assertEquals(info.getString(R.string.grupo), web.getStringExtra("titulo"));
        assertEquals(Utilidades.extractYoutubeId(datos.video), pagina.idvideo); // the video the player loads

        // the map shows that headquarters
        sede.findViewById(R.id.LayoutIrMapa).performClick();
        MapaActivity mapa = Anfitrion.lanza(Anfitrion.siguiente(), 300);
        assertTrue(Anfitrion.hasta(() -> mapa.findViewById(R.id.LayoutInfoCentro).getVisibility() == View.VISIBLE, 3000));
        assertEquals(central.name, texto(mapa.getWindow().getDecorView(), R.id.textotitulomapa));
        assertEquals(central.dir, texto(mapa.getWindow().getDecorView(), R.id.textodircentro));
        // A map opened from a headquarters holds that single centre, not the whole list.
        assertEquals(1, mapa.centros.size());

        // a company with no video: when the player page is ready, no video is loaded and the cover stays
        datos.video = null;
        Utilidades.GrabaDatosEmpresa(app(), datos);
        InfoGrupoActivity otra = Anfitrion.lanza(new Intent(app(), InfoGrupoActivity.class), 1200);
        View sinVideo = ((PaginaGrupo) otra.getSupportFragmentManager().getFragments().get(0)).vista;
        View reproductor = sinVideo.findViewById(R.id.youtube_player_view);
        while (!(reproductor instanceof WebView)) reproductor = ((ViewGroup) reproductor).getChildAt(0);
        YouTubePlayerBridge puente = (YouTubePlayerBridge) shadowOf((WebView) reproductor).getJavascriptInterface("YouTubePlayerBridge");
        // These calls send the bridge the ready signals the player page sends, so the app decides
        // whether to load a video.
        puente.sendYouTubeIFrameAPIReady();
        puente.sendReady();
        Anfitrion.espera(1500);
        // An alpha of 1 means the cover was not faded out, so no video started.
        assertEquals(1f, sinVideo.findViewById(R.id.LayoutTapaVideo).getAlpha(), 0f);
    }

    // 6: map of centres: it opens and loads the group's centres from the server
    @Test
    public void mapaDeCentros() throws Exception {
        Anfitrion.espera(0);
        MapaActivity mapa = Anfitrion.lanza(new Intent(app(), MapaActivity.class), 300);
        assertTrue(Anfitrion.hasta(() -> mapa.centros != null, 3000));
        List<String> nombres = new ArrayList<>();
        for (ElementoMapa centro : mapa.centros) nombres.add(centro.name + " | " + centro.dir);
        assertEquals(Arrays.asList("Headquarters (Madrid) | Calle Ejemplo 1, 28001 Madrid, España",
                "Birmingham office | 1 Example Street, Birmingham B1 1AA, United Kingdom",
                "Warsaw office | ul. Przykładowa 1, 00-001 Warszawa, Polska"), nombres);
    }

    // rules of the directory: sort and index, the tab of each company, what the search matches, several plants at once
    @Test
    public void reglasDeFiltrosYOrden() throws Exception {
        Anfitrion.espera(0);
        Utilidades.GrabaPaises(app(), new Gson().fromJson("[{\"codigo\":\"ES\",\"pais\":\"España\"},{\"codigo\":\"NO\",\"pais\":\"Noruega\"}]",
                new TypeToken<List<Utilidades.Pais>>() {}.getType()));
        Utilidades.GrabaListaUsuarios(app(), Arrays.asList(
                usuario("Nieto", "Luis", "Gonvarri + GRI", "León"),
                usuario("Økland", "Ola", "Gonvarri Material Handling", "Bergen"),
                usuario("Martinez", "Pedro", "Gonvarri Material Handling", "Burgos"),
                usuario("Álvarez", "Ángel", "Acek Renewables", "Bilbao"),
                usuario("", "zoe", "Nordic Steel", "Oslo"),
                usuario("Diaz", "Rosa", "Gonvarri Industries", "Avilés"),
                usuario("Ñúñez", "Bea", "Gestamp Biomass", "Lugo"),
                usuario("Castro", "Ana", "Elawan", "Vigo"),
                usuario("de la Fuente", "Óscar", "", "Cádiz"),
                usuario("Martín", "Eva", "GRI Renewable Industries", "Soria"),
                usuario("Baker", "Tom", "Guests", "Leeds")));
        ActivityController<ContactosActivity> controlador = Robolectric.buildActivity(ContactosActivity.class).setup();
        Anfitrion.espera(500);
        // The list is sorted again on resume, so the order checked below is the one set there, not
        // the order the users were saved in.
        controlador.pause().resume(); // back on the screen: the list is sorted again
        ListaContactosFragment lista = controlador.get().fraglista;
        View v = lista.vista;
        // by last name (or first name), accents folded, any case; Ñ after N; other initials under "#" at the end
        muestra(lista, "Álvarez, Ángel", "Baker, Tom", "Castro, Ana", "de la Fuente, Óscar", "Diaz, Rosa", "Martín, Eva",
                "Martinez, Pedro", "Nieto, Luis", "Ñúñez, Bea", "zoe", "Økland, Ola");
        StringBuilder cabeceras = new StringBuilder(), indices = new StringBuilder();
        // Each row's header id is the character of its index letter, so two rows under D give "DD"
        // and two under M give "MM".
        for (int i = 0; i < lista.contactosAdapter.getCount(); i++) cabeceras.append((char) lista.contactosAdapter.getHeaderId(i));
        assertEquals("ABCDDMMNÑZ#", cabeceras.toString());
        LinearLayout tira = v.findViewById(R.id.LayoutIndices);
        for (int i = 0; i < tira.getChildCount(); i++) indices.append(((TextView) tira.getChildAt(i)).getText());
        // The index strip shows each header once: 11 rows give 9 letters.
        assertEquals("ABCDMNÑZ#", indices.toString());
        tira.getChildAt(3).performClick(); // "D" jumps to its first contact
        Anfitrion.espera(100);
        // Counting from 0, A, B and C take rows 0 to 2, so the first D row is 3.
        assertEquals(3, lista.ListaContactos.getFirstVisiblePosition());

        v.findViewById(R.id.bGonvarri).performClick(); // Gonvarri Industries, Gonvarri + GRI and any other company
        muestra(lista, "Diaz, Rosa", "Nieto, Luis", "zoe");
        v.findViewById(R.id.bGMH).performClick();
        muestra(lista, "Martinez, Pedro", "Økland, Ola");
        v.findViewById(R.id.bGRI).performClick(); // GRI Renewable Industries and no company
        muestra(lista, "de la Fuente, Óscar", "Martín, Eva");
        v.findViewById(R.id.bOtros).performClick();
        muestra(lista, "Álvarez, Ángel", "Baker, Tom", "Castro, Ana", "Ñúñez, Bea");

        v.findViewById(R.id.bTodos).performClick();
        v.findViewById(R.id.bLupa).performClick();
        EditText caja = v.findViewById(R.id.editBuscarContactos);
        caja.setText("angel ALVAREZ");
        muestra(lista, "Álvarez, Ángel");
        caja.setText("oscar");
        muestra(lista, "de la Fuente, Óscar");
        // "17" is found inside Martín's fixed extension 1701 and Ñúñez's mobile extension 9170.
        // The search matches any part of either extension.
        caja.setText("17"); // fixed-phone extension of one, mobile extension of another
        muestra(lista, "Martín, Eva", "Ñúñez, Bea");
        v.findViewById(R.id.bBorrarCaja).performClick();

        v.findViewById(R.id.bPlantas).performClick();
        v.findViewById(R.id.textofiltrarprincipal).performClick();
        pulsa(lista.filtrosAdapterplantas, lista, "Bilbao");
        pulsa(lista.filtrosAdapterplantas, lista, "Oslo");
        muestra(lista, "Álvarez, Ángel", "zoe");
        // A second tap on a checked plant unchecks it. Checked plants add up: a row shows if its
        // plant is any of them.
        pulsa(lista.filtrosAdapterplantas, lista, "Bilbao");
        muestra(lista, "zoe");
        v.findViewById(R.id.bCerrarFiltro).performClick();

        // countries by name; a code missing from the stored country list (GB) is left out
        v.findViewById(R.id.bPaises).performClick();
        v.findViewById(R.id.bAjusteFiltro).performClick();
        assertEquals(Arrays.asList("España", "Noruega"), entradas(lista.filtrosAdapterpaises));
        pulsa(lista.filtrosAdapterpaises, lista, "Noruega");
        // Both users with country NO (Oslo and Bergen) are shown.
        muestra(lista, "zoe", "Økland, Ola");
    }

    // ---- ayudas

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    /** Leaves the session as LoginActivity does after a good password (token, user, prefs), and the favourites
     *  IntranetActivity caches at its start; all with the app's own calls. */
    static void entra(String email, String clave) throws Exception {
        Anfitrion.entra(email, clave);
        String token = prefs().getString("mitoken", "");
        // Fetching the favourites is a network call, so it runs on its own thread and the test
        // waits for it.
        enSegundoPlano(() -> Utilidades.GrabaFavoritos(app(), Utilidades.ObtenerFavoritos(app(), token)));
    }

    static void enSegundoPlano(Runnable tarea) throws InterruptedException {
        Thread hilo = new Thread(tarea);
        hilo.start();
        hilo.join();
    }

    /** Waits until the contact list shows these rows, top to bottom. */
    static void muestra(ListaContactosFragment lista, String... nombres) {
        // The result of this wait is ignored, so a timeout still ends in the assertion below,
        // which shows the expected and actual rows.
        Anfitrion.hasta(() -> filas(lista).equals(Arrays.asList(nombres)), 3000);
        Anfitrion.espera(100); // a frame: the list lays out its rows
        assertEquals(Arrays.asList(nombres), filas(lista));
    }

    static List<String> entradas(ListaContactosFragment.FiltrosAdapter filtros) {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < filtros.getCount(); i++) nombres.add((String) filtros.getItem(i));
        return nombres;
    }

    /** Taps the entry of the plant/country filter list with this name. */
    static void pulsa(ListaContactosFragment.FiltrosAdapter filtros, ListaContactosFragment lista, String nombre) {
        int i = entradas(filtros).indexOf(nombre);
        // The row view is built with the filter list as its parent and clicked directly; the tap
        // is handled on the row itself.
        filtros.getView(i, null, (ViewGroup) lista.vista.findViewById(R.id.ListaFiltros)).performClick();
    }

    /** Names of the rows the contact list shows, top to bottom. */
    static List<String> filas(ListaContactosFragment lista) {
        List<String> nombres = new ArrayList<>();
        ListaContactosFragment.ContactosAdapter adaptador = lista.contactosAdapter;
        for (int i = 0; i < adaptador.getCount(); i++) {
            // This builds every row through the adapter with no recycled view, so rows off screen
            // are counted too.
            View fila = adaptador.getView(i, null, lista.ListaContactos.getWrappedList());
            nombres.add(((TextView) fila.findViewById(R.id.textonombrecontacto)).getText().toString());
        }
        return nombres;
    }

    static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** The call dialog shows the number; accepting it dials. */
    static void llama(String numero) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(numero, shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dial intent be started after the button's click.
        Anfitrion.espera(50);
        Intent llamada = Anfitrion.siguiente();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:" + numero, llamada.getDataString());
    }

    /** The intent inside an app chooser. */
    static Intent elegido(Intent selector) {
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT.
        return selector.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static boolean esFavorito(String usuario, String contacto) {
        return Servidor.favoritos(usuario).getAsJsonArray("contacts").contains(new JsonPrimitive(contacto));
    }

    static byte[] jpeg(int ancho, int alto) {
        Bitmap imagen = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(Color.RED);
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.JPEG, 90, salida);
        return salida.toByteArray();
    }

    /** The avatar the server serves for a guid. */
    static byte[] avatar(String guid) {
        try {
            // Any failure, such as the photo not being served yet, returns an empty array instead
            // of throwing, so the caller can keep polling.
            HttpURLConnection conexion = (HttpURLConnection) new URL("https://intranet.empresa.example/mod/profile/icondirect.php?size=medium&guid=" + guid).openConnection();
            try (InputStream entrada = conexion.getInputStream()) {
                return entrada.readAllBytes();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static int anchura(byte[] imagen) {
        Bitmap b = BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
        // decodeByteArray returns null for bytes it cannot decode, including an empty array; -1
        // marks that case.
        return b == null ? -1 : b.getWidth();
    }

    static Usuario usuario(String apellido, String nombre, String empresa, String planta) {
        Usuario u = new Usuario();
        u.lastname = apellido;
        u.firstname = nombre;
        u.company = empresa;
        u.plant = planta;
        // The guid comes from the plant, so it is unique only because no two users here share a
        // plant.
        u.guid = String.valueOf(planta.hashCode());
        u.username = nombre.toLowerCase();
        u.email = u.username + "@rules.example";
        // One user without an e-mail, so the search and the rows must cope with a null address.
        if (nombre.equals("zoe")) u.email = null; // one without an e-mail address
        // GB is not in the country list saved by this test, so Leeds gives a country code with no
        // name.
        u.country = planta.equals("Bergen") || planta.equals("Oslo") ? "NO" : planta.equals("Leeds") ? "GB" : "ES";
        if (apellido.equals("Martín")) u.phone_extension = "1701";
        if (apellido.equals("Ñúñez")) u.phone_alter_extension = "9170";
        return u;
    }
}
