/*
 * Shows company sites as clustered markers on a map. Drawing needs both the map (delivered by
 * getMapAsync) and the site list (loaded by CargaCentrosTask). Each of the two completions calls
 * PintaCentros, and it starts only once both fields are set, so either may finish first.
 * UbicaCentrosTask then geocodes each address in the background and places the markers and the
 * camera. Tapping a cluster zooms in, and tapping a site fills the info panel, where tapping the
 * phone number opens a call dialog.
 */
package norvivex.ltc;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.impl.ExtendedMapFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

// Mapa de los centros de la empresa (con los extras "nombreheadquarter" y "dirheadquarter", solo esa sede)
public class MapaActivity extends AppCompatActivity {

    static String TAG = "MapaActivity";

    Context contexto;
    GoogleMap mapa;
    List<ElementoMapa> centros;
    String nombreheadquarter, dirheadquarter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapa_centros);
        contexto = this;

        // When nombreheadquarter is given, it titles the screen and limits the list to the site
        // with that name. dirheadquarter is used only as the address of a fallback entry.
        nombreheadquarter = getIntent().getStringExtra("nombreheadquarter");
        dirheadquarter = getIntent().getStringExtra("dirheadquarter");
        if (Utilidades.CadenaValida(nombreheadquarter))
            ((TextView) findViewById(R.id.textotitulomapa)).setText(nombreheadquarter);

        findViewById(R.id.bAtras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SupportMapFragment fragmapa = SupportMapFragment.newInstance();
        // commitNow attaches the fragment synchronously, so getMapAsync can be called right after
        // it.
        getSupportFragmentManager().beginTransaction().replace(R.id.mapa, fragmapa).commitNow();
        fragmapa.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                // The Google map is wrapped by the extensions library so that markers can carry an
                // ElementoMapa and be clustered. addMarkersDynamically adds markers as they come
                // into view.
                mapa = ExtendedMapFactory.create(googleMap, contexto);
                mapa.setClustering(new ClusteringSettings().clusterOptionsProvider(new DemoClusterOptionsProvider(getResources())).addMarkersDynamically(true));
                mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // A cluster tap zooms two levels in around the cluster so it splits apart.
                        // Returning true suppresses the default marker behaviour.
                        if (marker.isCluster())
                            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mapa.getCameraPosition().zoom + 2));
                        else
                            MuestraCentro((ElementoMapa) marker.getData());
                        return true;
                    }
                });
                PintaCentros();
            }
        });

        // la carga no espera al mapa: se le pasan los centros cuando esté listo
        new CargaCentrosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // el mapa y los centros ya están: se ubican las direcciones y se pintan
    void PintaCentros() {
        // Both callers run on the main thread. Whichever comes first finds the other field still
        // null and returns, and the second one starts the geocoding, so it runs once.
        if (mapa != null && centros != null)
            new UbicaCentrosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class UbicaCentrosTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Geocoder geocoder = new Geocoder(contexto);
            for (ElementoMapa centro : centros) {
                try {
                    // Asks for at most one match per address. With no match, or when the lookup
                    // throws, the entry keeps the coordinates it had (null for entries built
                    // here), and it is skipped when drawing.
                    List<Address> sitios = geocoder.getFromLocationName(centro.dir, 1);
                    if (sitios != null && !sitios.isEmpty()) {
                        // Coordinates are stored as strings and parsed back with
                        // Double.parseDouble in onPostExecute.
                        centro.latitud = String.valueOf(sitios.get(0).getLatitude());
                        centro.longitud = String.valueOf(sitios.get(0).getLongitude());
                    }
                } catch (Exception e) {
                    Log.d(TAG, "sin coordenadas: " + centro.dir);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            LatLngBounds.Builder limites = new LatLngBounds.Builder();
            LatLng posicion = null;
            int pintados = 0;
            for (ElementoMapa centro : centros) {
                if (!Utilidades.CadenaValida(centro.latitud) || !Utilidades.CadenaValida(centro.longitud))
                    continue;
                posicion = new LatLng(Double.parseDouble(centro.latitud), Double.parseDouble(centro.longitud));
                mapa.addMarker(new MarkerOptions().position(posicion).title(centro.name + "," + centro.nombretipo).snippet(centro.dir)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_headquarter)).data(centro));
                limites.include(posicion);
                pintados++;
            }
            // One site is centred at zoom 15, because bounds around a single point have no extent
            // to fit. Several sites are fitted inside the view with 40 dp of padding. With none,
            // the camera is left as it was.
            if (pintados == 1)
                mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, 15));
            else if (pintados > 1)
                mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(limites.build(), Utilidades.convertDpToPixel(contexto, 40)));
        }
    }

    void MuestraCentro(final ElementoMapa centro) {
        // The same panel is reused, so each call overwrites the texts and replaces the phone click
        // listener.
        findViewById(R.id.LayoutInfoCentro).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textonombrecentro)).setText(centro.name);
        ((TextView) findViewById(R.id.textodircentro)).setText(centro.dir);
        TextView textotelf = (TextView) findViewById(R.id.textotelfcentro);
        textotelf.setText(centro.telf);
        textotelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A site with an empty phone number does nothing when the number is tapped.
                if (Utilidades.CadenaValida(centro.telf))
                    Utilidades.DialogoLlamar(MapaActivity.this, centro.telf);
            }
        });
    }

    // centros = sedes de los datos de la empresa (los de la caché o, si no hay, del servidor)
    class CargaCentrosTask extends AsyncTask<String, Void, String> {

        List<ElementoMapa> lista = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            // Cached company data is used first. The server is asked only when the cache has no
            // headquarters, and a non-null reply is saved to the cache before it is used.
            Utilidades.DatosEmpresa datos = Utilidades.RecuperaDatosEmpresa(contexto);
            if (datos.headquarters == null || datos.headquarters.isEmpty()) {
                Utilidades.DatosEmpresa nuevos = Utilidades.ObtieneDatosMapNuevo(contexto);
                if (nuevos != null) {
                    Utilidades.GrabaDatosEmpresa(contexto, nuevos);
                    datos = nuevos;
                }
            }

            if (datos.headquarters != null) {
                for (Utilidades.Direccion sede : datos.headquarters) {
                    // With no name, every headquarters is listed. With a name, only sites whose
                    // name matches it exactly (case-sensitive) are listed.
                    if (nombreheadquarter == null || nombreheadquarter.contentEquals(sede.name))
                        lista.add(new ElementoMapa(0, "headquarter", sede.name, sede.dir, sede.telf, sede.mail, null, null, datos.empresa, ""));
                }
            }
            // If the name matched nothing, one entry is built from the intent extras. The
            // requested site still shows with the given address, an empty phone and an empty mail.
            if (lista.isEmpty() && nombreheadquarter != null)
                lista.add(new ElementoMapa(0, "headquarter", nombreheadquarter, dirheadquarter, "", "", null, null, datos.empresa, ""));

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d(TAG, "centros: " + lista.size());
            centros = lista;
            // When a specific site was requested, its info panel opens at once on the first entry,
            // without needing a tap.
            if (nombreheadquarter != null && !centros.isEmpty())
                MuestraCentro(centros.get(0));
            PintaCentros();
        }
    }
}
