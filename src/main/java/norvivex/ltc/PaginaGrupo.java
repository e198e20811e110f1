/*
 * Builds a fragment page with a company's group details: a horizontal row of social-network icons,
 * one block per headquarters with tap actions for call, email, map and website, and an embedded
 * YouTube video. onCreateView does all the setup. It reads the page position, loads the company
 * data, configures the image loader and fills listasocialcompleta before the adapter needs it. It
 * then inflates the headquarters rows and schedules InicializaVideo one second later.
 * SocialAdapter and the click listeners share the fragment fields datosEmpresa and
 * listasocialcompleta, and RecursoSocial decides per row whether to show a bundled icon or a
 * remote image.
 */
package norvivex.ltc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.ArrayList;
import java.util.List;

public class PaginaGrupo  extends Fragment {
    static String TAG="PaginaGrupo";
    InfoGrupoActivity fragmentactivity;
    int posicion=0;
    View vista;
    Utilidades.DatosEmpresa datosEmpresa;
    ImageLoader imageLoader;
    /**
     * Rebuilt by CreaListaSocial on every onCreateView; the adapter and its click listeners index
     * it by adapter position.
     */
    List<SocialGrupo> listasocialcompleta;
    /**
     * Stays null when the company video string fails validation, in which case onReady returns
     * without loading anything.
     */
    String idvideo;
    /**
     * Shared by every remote social icon: cached in memory and on disk, shown with a 500 ms
     * fade-in.
     */
    DisplayImageOptions options;

    /**
     * The position travels in the arguments bundle under "posicion" so that onCreateView can read
     * it back when the fragment is created or recreated.
     */
    public static PaginaGrupo newInstance(int position) {
        PaginaGrupo pagina = new PaginaGrupo();
        Bundle args = new Bundle();
        args.putInt("posicion", position);
        pagina.setArguments(args);
        return pagina;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vista = inflater.inflate(R.layout.pagina_info, container, false);

        // Fragments built without newInstance have no arguments, so getArguments() returns null
        // and this line throws.
        posicion = getArguments().getInt("posicion");

        // The host must be an InfoGrupoActivity; any other host makes this cast throw
        // ClassCastException.
        fragmentactivity=(InfoGrupoActivity) getActivity();

        datosEmpresa= Utilidades.RecuperaDatosEmpresa(fragmentactivity);

        // Read once here and reused by the website row of every headquarters block.
        String web=datosEmpresa.web;

        imageLoader= ImageLoader.getInstance();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(fragmentactivity);

// Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();

        // Must run before the size log and before the adapter is attached, because both read
        // listasocialcompleta.
        CreaListaSocial();

        Log.v(TAG, "listasocialcompleta Total: " + listasocialcompleta.size());

        RecyclerView recSocial = (RecyclerView)vista.findViewById(R.id.recycler_view);
        recSocial.setHasFixedSize(true);
        // Horizontal, not reversed, so the icons follow the order of datosEmpresa.social from left
        // to right.
        LinearLayoutManager layoutManager = new LinearLayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false);
        recSocial.setLayoutManager(layoutManager);
        recSocial.setAdapter(new SocialAdapter());

        // With no headquarters, one entry built from datosEmpresa.empresa is stored back into
        // datosEmpresa, so the loop below still renders exactly one block.
        if(datosEmpresa.headquarters.size()==0)
        {
            Utilidades.Direccion headquarter=new Utilidades.Direccion(datosEmpresa.empresa);

            List<Utilidades.Direccion> listaheadquaters=new ArrayList<>();
            listaheadquaters.add(headquarter);

            datosEmpresa.headquarters=listaheadquaters;
        }

        LinearLayout LayoutHeadquarters = (LinearLayout) vista.findViewById(R.id.LayoutHeadquarters);

        for (int i = 0; i<datosEmpresa.headquarters.size(); i++)
        {
            // Inflated without a parent, so the root layout attributes of elemento_headquarter are
            // not applied; addView later gives it LinearLayout default params.
            View vistahq = inflater.inflate(R.layout.elemento_headquarter, null);

            TextView textonombre=(TextView)vistahq.findViewById(R.id.textonombreheadquarter);
            TextView textodireccion=(TextView)vistahq.findViewById(R.id.textodireccionheadquarter);
            final TextView textotelefono=(TextView)vistahq.findViewById(R.id.textotelefonoheadquarter);
            // Reads the displayed text at click time, so it dials whatever phone string was set
            // from this headquarters entry.
            textotelefono.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilidades.DialogoLlamar(fragmentactivity, textotelefono.getText().toString());
                }
            });
            final TextView textocorreo=(TextView)vistahq.findViewById(R.id.textocorreoheadquarter);
            textocorreo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email chooser opens only when the connection check passes; otherwise an
                    // info dialog explains that a connection is needed.
                    if(Utilidades.checkConex(fragmentactivity)!= Utilidades.NOINTERNET) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + textocorreo.getText().toString()));
                        startActivity(Intent.createChooser(intent, getString(R.string.enviaremail)));
                    }
                    else
                        Utilidades.DialogoInfo(fragmentactivity, getString(R.string.atencion), getString(R.string.nohayconexionparacorreo));
                }
            });

            textonombre.setText(datosEmpresa.headquarters.get(i).name);
            textodireccion.setText(datosEmpresa.headquarters.get(i).dir);
            textotelefono.setText(datosEmpresa.headquarters.get(i).telf);
            textocorreo.setText(datosEmpresa.headquarters.get(i).mail);

            Log.v(TAG, "empresa: " + datosEmpresa.empresa + " - headquarters: " + datosEmpresa.headquarters.get(i).name);

            // A final copy of the loop index, because the anonymous listener runs later and must
            // fetch this row's headquarters, not the index after the loop ends.
            final int pos=i;
            LinearLayout LayoutIrMapa=(LinearLayout)vistahq.findViewById(R.id.LayoutIrMapa);
            LayoutIrMapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utilidades.checkConex(fragmentactivity)!= Utilidades.NOINTERNET)
                    {
                        Intent intent = new Intent(fragmentactivity, MapaActivity.class);
                        intent.putExtra("nombreheadquarter", datosEmpresa.headquarters.get(pos).name);
                        intent.putExtra("dirheadquarter", datosEmpresa.headquarters.get(pos).dir);
                        startActivity(intent);
                    }
                    else
                        Utilidades.DialogoInfo(fragmentactivity, getString(R.string.atencion), getString(R.string.senecesitaconexionparamapa));
                }
            });

            Log.d(TAG, "web: " + web);

            final String web_cpy=web;

            TextView TVweb=(TextView)vistahq.findViewById(R.id.textoweb);
            TVweb.setText(web);
            TVweb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String weburl=web_cpy;

                    if(!web_cpy.contains("https://")&&!web_cpy.contains("http://"))
                        weburl="https://"+web_cpy;

                    Intent intent = new Intent(fragmentactivity, VisorWebNoIntranetActivity.class);
                    intent.putExtra("web", weburl);
                    intent.putExtra("titulo", getString(R.string.grupo));
                    startActivity(intent);
                }
            });

            LayoutHeadquarters.addView(vistahq);
        }

        // Video setup runs 1000 ms after the view is returned, on the looper of the thread calling
        // onCreateView.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                InicializaVideo();
            }
        }, 1000);

        return vista;
    }

    void InicializaVideo()
    {
        YouTubePlayerView youTubePlayerView = vista.findViewById(R.id.youtube_player_view);
        // Registering the player view as a lifecycle observer ties it to this fragment's
        // lifecycle.
        getLifecycle().addObserver(youTubePlayerView);

        // Any exception during player setup is only printed, which leaves the video area
        // uninitialized.
        try {
            String video = Utilidades.RecuperaDatosEmpresa(fragmentactivity).video;

            if (Utilidades.CadenaValida(video))
                idvideo = Utilidades.extractYoutubeId(video);

            // The cover is forced fully opaque before the player is ready; onReady fades it out
            // only when a video id exists.
            final LinearLayout LayoutTapaVideo = (LinearLayout) vista.findViewById(R.id.LayoutTapaVideo);
            LayoutTapaVideo.setVisibility(View.VISIBLE);
            LayoutTapaVideo.setAlpha(1.0f);

            // controls(0) builds the iframe player with its controls turned off.
            IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder()
                    .controls(0)
                    .build();

            youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(YouTubePlayer youTubePlayer) {
                    super.onReady(youTubePlayer);

                    // Without an id, no video loads and the cover stays opaque.
                    if (idvideo == null) return;

                    youTubePlayer.loadVideo(idvideo, 0);

                    LayoutTapaVideo.animate().alpha(0.0f).setDuration(1000);

                    // Load the first frame, then pause shortly after so the video does not autoplay
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            youTubePlayer.pause();
                        }
                    }, 500);
                }
            }, false, iFramePlayerOptions);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Built-in icon for a known social network, or -1 to load the remote image instead
    int RecursoSocial(String nombre)
    {
        int recurso=-1;

        // Matching is on the lowercased name, so "Twitter" maps to twitter_info while "Instagram"
        // keeps -1 and falls back to the remote image; a null name throws here.
        if(nombre.toLowerCase().contentEquals("twitter"))
            recurso=R.drawable.twitter_info;

        if(nombre.toLowerCase().contentEquals("youtube"))
            recurso=R.drawable.youtube_info;

        if(nombre.toLowerCase().contentEquals("facebook"))
            recurso=R.drawable.facebook_info;

        if(nombre.toLowerCase().contentEquals("linkedin"))
            recurso=R.drawable.linkedin_info;

        return recurso;
    }

    /**
     * An inner class, so it reads the fragment's listasocialcompleta, imageLoader, options and
     * datosEmpresa directly instead of holding its own copies.
     */
    class SocialAdapter extends RecyclerView.Adapter<SocialViewHolders> {

        public SocialAdapter() {}

        @Override
        public SocialViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_social, null);
            SocialViewHolders rcv = new SocialViewHolders(layoutView);
            return rcv;
        }

        @Override
        public void onBindViewHolder(SocialViewHolders holder, final int position) {
            // The value RecursoSocial returns chooses the path: a drawable id is set directly, and
            // -1 sends the row to the remote url_imagen.
            int recurso = RecursoSocial(listasocialcompleta.get(position).nombre);

            if(recurso !=-1)
                holder.imagensocial.setImageResource(recurso);
            else {

                // The listener only logs. On failure or cancel the ImageView keeps whatever the
                // loader leaves in it.
                imageLoader.displayImage(listasocialcompleta.get(position).url_imagen, holder.imagensocial, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.d(TAG, "onLoadingFailed - " + imageUri);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                        Log.d(TAG, "onLoadingComplete - " + imageUri);

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Log.d(TAG, "onLoadingCancelled - " + imageUri);
                    }
                });
            }

            // The listener captures the bound position, so it opens the url of the entry bound at
            // that time.
            holder.imagensocial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utilidades.checkConex(fragmentactivity)!= Utilidades.NOINTERNET)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(listasocialcompleta.get(position).url));
                        startActivity(intent);

                        // The connection check runs again after the activity starts, and the
                        // analytics event with company and network name is sent only if it passes.
                        if(Utilidades.checkConex(fragmentactivity)!=Utilidades.NOINTERNET)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("Compañia", datosEmpresa.empresa);
                            bundle.putString("Red Social", listasocialcompleta.get(position).nombre);
                            Utilidades.Estadisticas(fragmentactivity, "Consulta Red Social", bundle);
                        }
                    }
                    else
                        Utilidades.DialogoInfo(fragmentactivity, getString(R.string.atencion), getString(R.string.senecesitaconexionparaweb));

                }
            });
        }

        @Override
        public int getItemCount() {
            // Guards the case where the adapter is asked for its count before CreaListaSocial has
            // assigned the list.
            if (listasocialcompleta == null)
                return 0;

            return listasocialcompleta.size();
        }
    }

    /**
     * Holds the single ImageView of an elemento_social row, found once at creation so each bind
     * can reuse it.
     */
    public class SocialViewHolders extends RecyclerView.ViewHolder {

        public ImageView imagensocial;

        public SocialViewHolders(View itemView) {
            super(itemView);

            imagensocial=(ImageView)itemView.findViewById(R.id.imagensocial);
        }
    }

    /**
     * Creates one SocialGrupo per entry of datosEmpresa.social, in the same order. An empty social
     * list gives an empty row of icons.
     */
    void CreaListaSocial()
    {
        listasocialcompleta = new ArrayList<>();

        for (int i = 0; i < datosEmpresa.social.size(); i++)
            listasocialcompleta.add(new SocialGrupo(datosEmpresa.social.get(i).image_url, datosEmpresa.social.get(i).idStats, datosEmpresa.social.get(i).content_url));
    }
}
