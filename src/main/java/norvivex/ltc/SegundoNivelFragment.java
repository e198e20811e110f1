/*
 * Shows the second-level screen for the reel that the host activity selects through
 * listareelprivados at num_reel. The reel's buttons are split in two: video elements go to a
 * horizontal snapping carousel, which is hidden when there are none, and the rest go to a grid
 * whose column count depends on reel_type and the screen_type resource. Both lists use the inner
 * ReelAdapter. It binds ReelViewHolders, loads images through the activity's imageLoader, toggles
 * favourites through GrabaBorraFavoritos, and runs an element's action after a 500 ms click
 * effect.
 */
package norvivex.ltc;

import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SegundoNivelFragment extends Fragment
{
    static String TAG = "SegundoNivelFragment";

    ReelAdapter rcAdapter;

    View view;

    IntranetActivity fragmentactivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires the host to be an IntranetActivity. The reference is kept because the
        // adapter and onConfigurationChanged read the activity's lists, favourites and loader
        // through it.
        fragmentactivity = (IntranetActivity)super.getActivity();
        view = inflater.inflate(R.layout.segundonivel, container, false);

        ImageView btnatras = (ImageView)view.findViewById(R.id.bAtras);
        btnatras.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // Any exception from LanzaHome is printed and swallowed, so a failing back
                    // press leaves the user on this screen.
                    fragmentactivity.LanzaHome();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView textosegundonivel = (TextView) view.findViewById(R.id.textosegundonivel);
        // An out-of-range num_reel throws here, during view creation.
        textosegundonivel.setText(fragmentactivity.listareelprivados.get(fragmentactivity.num_reel).reel_name);

        //cargamos lista reel
        List<ElementoReel> listaelementos =  fragmentactivity.listareelprivados.get(fragmentactivity.num_reel).buttons;
        //las videos las metemos en la lista de videos
        List<ElementoReel> listavideos = FiltraVideos(fragmentactivity.listareelprivados.get(fragmentactivity.num_reel).buttons);
        //liberamos lista de videos de la lista de elementos
        listaelementos = FiltraNoVideos(listaelementos);
        //cargamos los videos
        LinearLayout layoutcarrusel = (LinearLayout)view.findViewById(R.id.LayoutVideos);
        // With no videos the whole carousel container is hidden, not just the list.
        if (listavideos.size() == 0)
        {
            //ocultamos carrusel
            layoutcarrusel.setVisibility(View.GONE);
        }
        else
        {
            //mostramos carrusel
            layoutcarrusel.setVisibility(View.VISIBLE);
            RecyclerView carrusel = (RecyclerView) view.findViewById(R.id.carousel);
            carrusel.setHasFixedSize(true);
            LinearSnapHelper snapHelper = new LinearSnapHelper();
            // The snap helper makes a fling settle with one item centred in the carousel.
            snapHelper.attachToRecyclerView(carrusel);
            carrusel.setOnFlingListener(snapHelper);

            carrusel.setLayoutManager(new Carrusel2LayoutManager(fragmentactivity, RecyclerView.HORIZONTAL, false, true));
            // Video mode with tipo 1 uses the default item layout and 4 dp favourite padding, and
            // shows the play icon.
            carrusel.setAdapter(new ReelAdapter(listavideos, true, 1));
        }

        RecyclerView reel = (RecyclerView) view.findViewById(R.id.recycler_view_reel);
        reel.setHasFixedSize(true);

        // Columns are reel_type+2 on "phone", one more on "tab", and two more on any other value.
        // For example, reel_type 1 gives 3, 4 or 5 columns.
        int numitems = fragmentactivity.listareelprivados.get(fragmentactivity.num_reel).reel_type +2;
        // screen_type is a string resource, so its value can change with the resource qualifiers
        // of the current configuration.
        String screen_type = getString(R.string.screen_type);
        if (!screen_type.contentEquals("phone"))
        {
            if (screen_type.contentEquals("tab"))
                numitems++;
            else
                numitems+=2;
        }
        reel.setLayoutManager(new GridLayoutManager(fragmentactivity, numitems));

        // tipo is reel_type+1, so reel_type 0 gives tipo 1, and reel_type 2 or more gives tipo
        // above 2, which selects the public item layout and 2 dp favourite padding.
        rcAdapter = new ReelAdapter(listaelementos, false, fragmentactivity.listareelprivados.get(fragmentactivity.num_reel).reel_type+1);
        reel.setAdapter(rcAdapter);
        return view;
    }

    /**
     * Keeps the elements whose type is exactly "video", in their original order. The match is
     * case-sensitive, and each element needs a non-null type.
     */
    List<ElementoReel> FiltraVideos(List<ElementoReel> lista)
    {
        List<ElementoReel> listanueva = new ArrayList<>();
        for(int a=0; a<lista.size( ); a++)
        {
            if (lista.get(a).type.contentEquals("video"))
                listanueva.add(lista.get(a));
        }
        return listanueva;
    }

    /**
     * This is the complement of FiltraVideos, so together the two split the reel into disjoint
     * lists.
     */
    List<ElementoReel> FiltraNoVideos(List<ElementoReel> lista)
    {
        List<ElementoReel> listanueva = new ArrayList<>();
        for(int a=0; a<lista.size( ); a++)
        {
            if (!lista.get(a).type.contentEquals("video"))
                listanueva.add(lista.get(a));
        }
        return listanueva;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");
        try
        {
            // Recomputes the grid column count with the same rule used in onCreateView, because
            // getString rereads screen_type for the new configuration. The carousel is left as it
            // is, and failures such as a missing view are caught and printed.
            RecyclerView reel = (RecyclerView) view.findViewById(R.id.recycler_view_reel);
            int numitems = fragmentactivity.listareelprivados.get(fragmentactivity.num_reel).reel_type +2;
            String screen_type = getString(R.string.screen_type);
            if (!screen_type.contentEquals("phone"))
            {
                if (screen_type.contentEquals("tab"))
                    numitems++;
                else
                    numitems+=2;
            }
            reel.setLayoutManager(new GridLayoutManager(fragmentactivity, numitems));
            // Forces the grid items to rebind under the new layout manager.
            rcAdapter.notifyDataSetChanged();
        }
        catch (Exception exception)
        {exception.printStackTrace();}
    }

    /**
     * This adapter is shared by the carousel and the grid. es_reelvideos turns on video sizing and
     * the play icon, and tipo picks the item layout and the favourite padding.
     */
    public class ReelAdapter extends RecyclerView.Adapter<ReelViewHolders>
    {
        private List<ElementoReel> itemList;
        boolean es_reelvideos;
        int tipo;

        public ReelAdapter(List<ElementoReel> itemList, boolean es_reelvideos, int tipo)
        {
            this.itemList = itemList;
            this.es_reelvideos = es_reelvideos;
            this.tipo = tipo;
        }

        /**
         * Swaps the list without notifying the RecyclerView, so a notify call is needed before the
         * change shows.
         */
        public void AsignaLista(List<ElementoReel> itemList)
        {
            this.itemList = itemList;
        }

        @Override
        public ReelViewHolders onCreateViewHolder(ViewGroup parent, int viewType)
        {
            //vista por defecto
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_reel, null);
            //para tipo mayor de 2 usamos la vista publica
            if (tipo > 2)
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_reel_publico, null);
            ReelViewHolders rcv = new ReelViewHolders(layoutView);
            return rcv;
        }

        @Override
        public void onBindViewHolder(ReelViewHolders holder, final int position)
        {
            if (es_reelvideos)
            {
                holder.imagenplay.setVisibility(View.VISIBLE);

                // Each video image is the screen width minus 80 dp, divided by 1 on phone, 2 on
                // tab and 4 otherwise. For example, a 1080 px screen at density 3 gives
                // 1080-240=840, so each image on a tab is 420 px wide.
                final int anchura = Utilidades.anchurapantalla(fragmentactivity) - Utilidades.convertDpToPixel(fragmentactivity, 80);
                int numitemsvideos = 1;
                String screen_type = getString(R.string.screen_type);
                if (!screen_type.contentEquals("phone"))
                {
                    if (screen_type.contentEquals("tab"))
                        numitemsvideos = 2;
                    else
                        numitemsvideos = 4;
                }

                int anchuraimagen = anchura / numitemsvideos;
                Log.d(TAG, "anchura: " + anchuraimagen);

                ViewGroup.LayoutParams layoutparamsvideo = holder.imagenreel.getLayoutParams();
                layoutparamsvideo.width = anchuraimagen;
                // The category text exists only in some layouts; when present it is shown only if
                // CadenaValida accepts the category.
                if (holder.textocategoria != null)
                {
                    holder.textocategoria.setText(itemList.get(position).category);
                    if(Utilidades.CadenaValida(itemList.get(position).category))
                        holder.textocategoria.setVisibility(View.VISIBLE);
                    else
                        holder.textocategoria.setVisibility(View.GONE);
                }
            }

            holder.itemView.setPadding(0, 0, 0, Utilidades.convertDpToPixel(fragmentactivity, 5));

            // The favourite button may be missing from the inflated layout. Its icon reflects
            // whether the activity's favoritos.buttons contains the element's idStats, and it
            // shows unselected when favoritos is null.
            if (holder.bFavoritoReel != null)
            {
                if (fragmentactivity.favoritos != null && fragmentactivity.favoritos.buttons.contains(itemList.get(position).idStats))
                    holder.bFavoritoReel.setImageResource(R.drawable.favorito_selec_reel);
                else
                    holder.bFavoritoReel.setImageResource(R.drawable.favorito_noselec);
                //uno
                if (tipo == 1)
                    holder.bFavoritoReel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 4), Utilidades.convertDpToPixel(fragmentactivity, 4), Utilidades.convertDpToPixel(fragmentactivity, 4), Utilidades.convertDpToPixel(fragmentactivity, 4));
                //dos
                if (tipo == 2)
                    holder.bFavoritoReel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 3), Utilidades.convertDpToPixel(fragmentactivity, 3), Utilidades.convertDpToPixel(fragmentactivity, 3), Utilidades.convertDpToPixel(fragmentactivity, 3));
                //tres o mas
                if (tipo > 2)
                    holder.bFavoritoReel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 2), Utilidades.convertDpToPixel(fragmentactivity, 2), Utilidades.convertDpToPixel(fragmentactivity, 2), Utilidades.convertDpToPixel(fragmentactivity, 2));

                holder.bFavoritoReel.setVisibility(View.VISIBLE);
                holder.bFavoritoReel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Membership is checked again at click time. The icon flips at once,
                        // before GrabaBorraFavoritos is called.
                        if (fragmentactivity.favoritos != null && fragmentactivity.favoritos.buttons.contains(itemList.get(position).idStats))
                        {
                            holder.bFavoritoReel.setImageResource(R.drawable.favorito_noselec);
                            // The request body is JSON with type 1, the idStats and an action of
                            // "delete" or "add".
                            String borrar = "{\"type\": 1, \"id\": \"" + itemList.get(position).idStats + "\", \"action\": \"delete\"}";
                            fragmentactivity.GrabaBorraFavoritos(borrar, itemList.get(position).idStats, holder.bFavoritoReel);
                        }
                        else
                        {
                            holder.bFavoritoReel.setImageResource(R.drawable.favorito_selec_reel);
                            String añadir = "{\"type\": 1, \"id\": \"" + itemList.get(position).idStats + "\", \"action\": \"add\"}";
                            fragmentactivity.GrabaBorraFavoritos(añadir, itemList.get(position).idStats, holder.bFavoritoReel);
                        }
                    }
                });
            }

            // Recycled holders can still show the effect overlay from an earlier click, so it is
            // hidden on every bind.
            holder.imagenefecto.setVisibility(View.GONE);

            // The name text is cleared when loading starts. It is filled only on failure, together
            // with a fallback drawable, so the name appears only when there is no image.
            fragmentactivity.imageLoader.displayImage(itemList.get(position).image_url, holder.imagenreel, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    holder.textonombrereel.setText("");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    Log.d(TAG, "onLoadingFailed - " + imageUri);
                    holder.imagenreel.setImageResource(R.drawable.caja_azul_gonvarri);
                    holder.textonombrereel.setText(itemList.get(position).name);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    Log.d(TAG, "onLoadingComplete - " + imageUri);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    Log.d(TAG, "onLoadingCancelled - " + imageUri);
                }
            });

            holder.imagenreel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //efecto de clic en boton
                    holder.imagenefecto.setVisibility(View.VISIBLE);
                    // The overlay stays visible for 500 ms. Then it is hidden and the element's
                    // action runs through RealizaAccionTipo.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            holder.imagenefecto.setVisibility(View.GONE);
                            Utilidades.RealizaAccionTipo(fragmentactivity, itemList.get(position));
                        }
                    }, 500);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // A null list is treated as empty.
            if (itemList == null)
                return 0;
            else
                return this.itemList.size();
        }
    }

    /**
     * Any view the inflated layout lacks is left null. The binder null-checks only textocategoria
     * and bFavoritoReel; imagenreel, imagenefecto and textonombrereel are used directly, and
     * imagenplay in video mode, so both item layouts need those.
     */
    public class ReelViewHolders extends RecyclerView.ViewHolder
    {
        public ImageView imagenreel;
        public ImageView imagenefecto;
        public TextView textonombrereel;
        public TextView textocategoria;
        public ImageView bFavoritoReel;
        public ImageView imagenplay;

        public ReelViewHolders(View itemView)
        {
            super(itemView);
            imagenreel = (ImageView) itemView.findViewById(R.id.imagenreel);
            imagenefecto = (ImageView) itemView.findViewById(R.id.imagenefecto);
            textonombrereel = (TextView) itemView.findViewById(R.id.textonombrereel);
            textocategoria = (TextView) itemView.findViewById(R.id.textocategoria);
            bFavoritoReel = (ImageView) itemView.findViewById(R.id.bFavoritoReel);
            imagenplay = (ImageView) itemView.findViewById(R.id.imagenplay);
        }
    }
}
