/*
 * Builds a vertical stack of horizontal carousels, one for each entry of the host activity's
 * listareelprivados. CreaReels inflates each row with a title, a "see more" button and a
 * RecyclerView. That RecyclerView's layout manager, padding and snapping depend on the reel's
 * reel_type and on the screen_type string resource. RefrescaReels later walks the existing rows by
 * index and rebinds them, so it relies on rows and list entries still lining up. Each row's
 * ReelAdapter holds only its reel index and reads that reel's buttons from the activity on every
 * bind. It sizes item images from the screen width and sends favourite toggles and item taps back
 * to the activity.
 */
package norvivex.ltc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ReelPrivateFragment extends Fragment
{
    static String TAG="ReelPrivateFragment";
    View view;

    /**
     * Host activity, set in onCreateView by casting getActivity(); the cast throws
     * ClassCastException if the fragment is attached to any other activity type.
     */
    IntranetActivity fragmentactivity;
    SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentactivity = (IntranetActivity) super.getActivity();

        view = inflater.inflate(R.layout.frag_reelprivado, container, false);

        ImageView bMenu = (ImageView) view.findViewById(R.id.bMenu);
        bMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // The drawer belongs to the activity layout, not to this fragment's view, so it is
                // looked up through the activity on every click.
                DrawerLayout mDrawerLayout = (DrawerLayout) fragmentactivity.findViewById(R.id.drawer_layout);
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // Must run after view is inflated, because CreaReels searches view for the list container.
        CreaReels();

        swipeLayout = (SwipeRefreshLayout) view.findViewById( R.id.swipe_container );
        swipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh()
            {
                // Only asks the activity to reload the private list; nothing here rebuilds the
                // rows or touches the refresh indicator.
                fragmentactivity.RefrescaListaPrivada();
            }
        });


        return view;
    }

    /**
     * Updates rows already built by CreaReels without re-inflating them: row i gets the title of
     * reel i and its adapter redraws from the activity's current data. Any exception, such as an
     * index past the end of a list that has shrunk, is printed and ends the pass for the remaining
     * rows. Reels added since the last CreaReels get no row here.
     */
    void RefrescaReels()
    {
        try
        {
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.LayoutLista);

            View child;
            for (int i = 0; i < ll.getChildCount(); i++)
            {
                child = ll.getChildAt(i);

                RecyclerView rv = (RecyclerView) child.findViewById(R.id.carousel);
                TextView textotituloreel = (TextView) child.findViewById(R.id.textotituloreel);
                textotituloreel.setText(fragmentactivity.listareelprivados.get(i).reel_name);

                TextView bVerMas = (TextView) child.findViewById(R.id.bVerMas);
                // Resets the button label from the string resource on every refresh.
                bVerMas.setText(getString(R.string.vermas));

                // The adapter re-reads buttons from the activity list when it binds, so this is
                // enough to show the new items of the reel.
                rv.getAdapter().notifyDataSetChanged();
                rv.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void CreaReels()
    {
        // With no list yet, whatever rows are already in LayoutLista are left as they are.
        if(fragmentactivity.listareelprivados == null) return;

        final LinearLayout superLay = (LinearLayout)view.findViewById(R.id.LayoutLista);
        // Clearing first keeps repeated calls from stacking duplicate rows.
        superLay.removeAllViews();

        for (int i=0; i < fragmentactivity.listareelprivados.size(); i++)
        {
            // Inflated with a null parent, so the root's layout_ attributes are not turned into
            // layout params; addView at the end supplies default ones.
            LinearLayout linearlayout =  (LinearLayout)LayoutInflater.from(fragmentactivity).inflate(R.layout.reel, null);

            TextView textotituloreel = (TextView) linearlayout.findViewById(R.id.textotituloreel);
            TextView bVerMas = (TextView) linearlayout.findViewById(R.id.bVerMas);

            // Any value other than "phone" counts as a larger screen in the branches below.
            String screen_type = getString(R.string.screen_type);
            if(screen_type.contentEquals("phone") == false)
            {
                // On larger screens the title gets a 25dp left inset and the button a 25dp right
                // inset.
                textotituloreel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 25), 0,0,0);
                bVerMas.setPadding(0,0, Utilidades.convertDpToPixel(fragmentactivity, 25), 0) ;
            }

            textotituloreel.setText(fragmentactivity.listareelprivados.get(i).reel_name);

            // Copy of the loop index for the listener, so each button opens the second level for
            // its own reel rather than the final value of i.
            final int pos = i;
            bVerMas.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    fragmentactivity.LanzaSegundoNivel(pos);
                }
            });


            RecyclerView reel = (RecyclerView) linearlayout.findViewById(R.id.carousel);
            reel.setHasFixedSize(true);

            // reel_type picks the presentation; a value other than 0, 1 or 2 leaves the
            // RecyclerView without a layout manager set here.
            switch(fragmentactivity.listareelprivados.get(i).reel_type)
            {
                // Type 1: plain horizontal list with 20dp side padding on phones and 40dp
                // elsewhere.
                case 1:
                    reel.setLayoutManager(new LinearLayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false));

                    //presentación en movil cuadrada con figura circular
                    if (screen_type.contentEquals("phone") == true)
                    {
                        reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 20), 0, Utilidades.convertDpToPixel(fragmentactivity, 20), 0);
                    }
                    else
                    {
                        reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 40), 0, Utilidades.convertDpToPixel(fragmentactivity, 40), 0);
                    }
                    break;

                // Type 0: carousel. On phones it adds a custom snap helper and uses
                // Carrusel2LayoutManager; elsewhere it uses a plain horizontal list.
                case 0:
                    if (screen_type.contentEquals("phone") == true)
                    {
                        // snap to the last visible item on a fast fling, otherwise to the first or current one
                        new LinearSnapHelper()
                        {
                            @Override
                            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY)
                            {
                                // Layout managers that cannot report a scroll direction get no
                                // snap target.
                                if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
                                    return RecyclerView.NO_POSITION;
                                }

                                // The view LinearSnapHelper would normally snap to; without it
                                // there is nothing to measure against.
                                View currentView = findSnapView(layoutManager);

                                if (currentView == null) {
                                    return RecyclerView.NO_POSITION;
                                }

                                // Cast assumes the layout manager is a LinearLayoutManager.
                                LinearLayoutManager myLayoutManager = (LinearLayoutManager) layoutManager;

                                int position1 = myLayoutManager.findFirstVisibleItemPosition();
                                int position2 = myLayoutManager.findLastVisibleItemPosition();

                                int currentPosition = layoutManager.getPosition(currentView);

                                int position;
                                // Threshold is 400 in velocity units (pixels per second for
                                // RecyclerView flings). Example: velocityX 900 goes to the last
                                // visible item, 200 or -200 stays on the snap view's item, and
                                // -900 goes to the first visible item.
                                if (velocityX > 400) {
                                    position = position2;
                                } else if (velocityX >= -400) {
                                    position = currentPosition;
                                } else {
                                    position = position1;
                                }

                                // The first and last visible positions can be NO_POSITION when no
                                // item is laid out, and that is passed through.
                                if (position == RecyclerView.NO_POSITION) {
                                    return RecyclerView.NO_POSITION;
                                }

                                return position;
                            }
                        }.attachToRecyclerView(reel);
                    }

                    //presentación carrusel
                    if (screen_type.contentEquals("phone") == true)
                    {
                        // Phones get the custom carousel manager; the trailing true is passed
                        // through unchanged.
                        reel.setLayoutManager(new Carrusel2LayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false, true));
                    }
                    else
                    {
                        reel.setLayoutManager(new LinearLayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false));
                    }

                    //padding left
                    if (screen_type.contentEquals("phone") == true)
                    {
                        reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 20), 0, Utilidades.convertDpToPixel(fragmentactivity, 20), 0);
                    }
                    else
                    {
                        reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 40), 0, Utilidades.convertDpToPixel(fragmentactivity, 40), 0);
                    }
                    break;

                // Type 2: horizontal list with the same 20dp or 40dp side padding as type 1.
                case 2:
                    //padding left
                    reel.setPadding(0,0,0,0);

                    reel.setLayoutManager(new LinearLayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false));
                    //presentación en movil cuadrada con figura circular
                    if (screen_type.contentEquals("phone") == true)
                    {
                        reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 20), 0, Utilidades.convertDpToPixel(fragmentactivity, 20), 0);
                    }
                    else
                    {
                        reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 40), 0, Utilidades.convertDpToPixel(fragmentactivity, 40), 0);
                    }
                    break;
            }

            Log.d(TAG, "reel tipo: " + fragmentactivity.listareelprivados.get(i).reel_type);
            Log.d(TAG, "botones size: " + fragmentactivity.listareelprivados.get(i).buttons.size());
            //creamos el adaptador pasandole la lista correspondiente a este reel
            ReelAdapter adapter = new ReelAdapter(i, fragmentactivity.listareelprivados.get(i).reel_type+1);
            reel.setAdapter(adapter);

            superLay.addView(linearlayout);
        }
    }



    //clase ReelAdapter
    public class ReelAdapter extends RecyclerView.Adapter<ReelViewHolders>
    {
        /**
         * Index of this adapter's reel in the activity's listareelprivados; every bind and count
         * goes through it.
         */
        int pos_reel = 0;
        /**
         * reel_type + 1 as passed by CreaReels: 1 carousel, 2 square with round figure, 3 large
         * square.
         */
        int tipo = 0;
        /**
         * Position of the last tapped item, written by the click listeners and used only for
         * logging.
         */
        int posicion_pulsado=0;

        public ReelAdapter(int pos_reel, int tipo)
        {
            this.pos_reel = pos_reel;
            this.tipo = tipo;
        }

        @Override
        public ReelViewHolders onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View layoutView;

            // tipo 3 uses the shadowless item layout; tipos 1 and 2 share the default one.
            if(this.tipo > 2)
            {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_reel_sinsombras, null);
            }
            else
            {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_reel, null);
            }

            ReelViewHolders rcv = new ReelViewHolders(layoutView);
            return rcv;
        }

        @Override
        public void onBindViewHolder( final ReelViewHolders holder, final int position)
        {
            // Fetched on every bind so refreshed data is picked up without a new adapter; the
            // listeners below capture this list as it was at bind time.
            final List<ElementoReel> itemList  = fragmentactivity.listareelprivados.get(pos_reel).buttons ;
            // Divisor of the screen width: 1 for tipo 1, 2 for tipo 2, and 4 for tipo 3 after the
            // increment below.
            int cuantos = tipo;
            // Holders are recycled, so the tap overlay left visible by an earlier item is hidden
            // again.
            holder.imagenefecto.setVisibility(View.GONE);

            boolean mostrar_nombre = true;
            if(tipo > 2)
            {
                mostrar_nombre = false;
                cuantos +=1;
            }

            // Play icon, category and favourite views may be missing from the item layout, hence
            // the null checks.
            if(holder.imagenplay != null)
            {
                if(itemList.get(position).type.contentEquals("video")) holder.imagenplay.setVisibility(View.VISIBLE);
                else holder.imagenplay.setVisibility(View.GONE);
            }

            if(holder.textocategoria != null)
            {
                if(tipo == 2)
                {
                    holder.textocategoria.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 15),
                            Utilidades.convertDpToPixel(fragmentactivity, 6),
                            Utilidades.convertDpToPixel(fragmentactivity, 15),
                            Utilidades.convertDpToPixel(fragmentactivity, 6));
                }
                holder.textocategoria.setText(itemList.get(position).category);

                // The category is shown only for tipos 1 and 2 and only when CadenaValida accepts
                // it.
                if((mostrar_nombre == true) && (Utilidades.CadenaValida(itemList.get(position).category)))
                {
                    holder.textocategoria.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.textocategoria.setVisibility(View.GONE);
                }
            }

            if(holder.bFavoritoReel != null)
            {

                // An item counts as favourite when its idStats is in the activity's favoritos
                // buttons; with no favoritos loaded, every item shows the unselected icon.
                if((fragmentactivity.favoritos != null) && (fragmentactivity.favoritos.buttons.contains(itemList.get(position).idStats)))
                {
                    holder.bFavoritoReel.setImageResource(R.drawable.favorito_selec_reel);
                }
                else
                {
                    holder.bFavoritoReel.setImageResource(R.drawable.favorito_noselec);
                }


                if(tipo == 2)
                {
                    holder.bFavoritoReel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 6),
                                                Utilidades.convertDpToPixel(fragmentactivity, 6),
                                                Utilidades.convertDpToPixel(fragmentactivity, 6),
                                                Utilidades.convertDpToPixel(fragmentactivity, 6));
                }

                if(tipo > 2)
                {
                    holder.bFavoritoReel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 3),
                            Utilidades.convertDpToPixel(fragmentactivity, 3),
                            Utilidades.convertDpToPixel(fragmentactivity, 3),
                            Utilidades.convertDpToPixel(fragmentactivity, 3));
                }

                holder.bFavoritoReel.setVisibility(View.VISIBLE);
                holder.bFavoritoReel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        posicion_pulsado = position;
                        Log.d(TAG, "click - posicion_pulsado: " + posicion_pulsado);


                        // Membership is checked again at click time. The icon is flipped at once,
                        // before GrabaBorraFavoritos receives the request with type 1, the item's
                        // idStats and action delete or add, together with the icon view.
                        if((fragmentactivity.favoritos != null) && (fragmentactivity.favoritos.buttons.contains(itemList.get(position).idStats)))
                        {
                            holder.bFavoritoReel.setImageResource(R.drawable.favorito_noselec);

                            String data = "{\"type\": 1, \"id\": \"" + itemList.get(position).idStats + "\", \"action\": \"delete\"}";
                            fragmentactivity.GrabaBorraFavoritos(data, itemList.get(position).idStats, holder.bFavoritoReel);
                        }
                        else
                        {
                            holder.bFavoritoReel.setImageResource(R.drawable.favorito_selec_reel);

                            String data = "{\"type\": 1, \"id\": \"" + itemList.get(position).idStats + "\", \"action\": \"add\"}";
                            fragmentactivity.GrabaBorraFavoritos(data, itemList.get(position).idStats, holder.bFavoritoReel);
                        }
                    }
                });
            }

            // Example on a 1080 px wide screen, supposing convertDpToPixel turns 40dp into 120 px.
            // For tipo 2 on a phone, 1080 / 2 = 540 and 540 - 120 = 420, while a "tab" screen gets
            // (int)(420 / 2.5) = 168. For tipo 3, 1080 / 4 = 270, or 108 on a "tab" screen. For
            // tipo 1, 1080 - 240 = 840, giving 336 on "tab" and 240 on other non-phone screens.
            int screen_width = Utilidades.anchurapantalla(fragmentactivity) / cuantos;
            int width = screen_width;

            String screen_type = getString(R.string.screen_type);

            //cuadradito con redondeles dentro
            if(tipo == 1)
            {
                // tipo 1 takes 80dp off the width before any tablet division.
                width -= Utilidades.convertDpToPixel(fragmentactivity, 80);
                if(screen_type.contentEquals("phone") == false)
                {
                    if(screen_type.contentEquals("tab"))
                    {
                        width = (int) (width / 2.5);
                    }
                    else
                    {
                        width = (int) (width / 3.5);
                    }

                }
            }



            if(tipo == 2)
            {
                // tipo 2 takes 40dp off the width before any tablet division.
                width -= Utilidades.convertDpToPixel(fragmentactivity, 40);
                if(screen_type.contentEquals("phone") == false)
                {
                    if(screen_type.contentEquals("tab"))
                    {
                        width = (int) (width / 2.5);
                    }
                    else
                    {
                        width = (int) (width / 3.5);
                    }
                }
            }

            //cuadrado grande o más pequeño
            if(tipo == 3)
            {
                // tipo 3 keeps the width from the divisor and only shrinks it on non-phone
                // screens.
                if(screen_type.contentEquals("phone") == false)
                {
                    if(screen_type.contentEquals("tab"))
                    {
                        width = (int) (width / 2.5);
                    }
                    else
                    {
                        width = (int) (width / 3.5);
                    }

                }
            }

            // Only the width is forced; the height stays as the item layout defines it.
            holder.imagenreel.getLayoutParams().width = width;

            fragmentactivity.imageLoader.displayImage(itemList.get(position).image_url, holder.imagenreel, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String arg0, View arg1)
                {
                    // Clears the name left by a recycled holder; the name appears only when
                    // loading fails.
                    holder.textonombrereel.setText("");
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
                {
                    Log.d(TAG, "onLoadingFailed - " + arg0);

                    // On failure a placeholder drawable is shown with the item name written over
                    // it.
                    holder.imagenreel.setImageResource(R.drawable.caja_azul_gonvarri);
                    holder.textonombrereel.setText(itemList.get(position).name);
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
                {
                    Log.d(TAG, "onLoadingComplete - " + arg0);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1)
                {
                    Log.d(TAG, "onLoadingCancelled - " + arg0);
                }
            });


            // A tap shows the effect overlay for 300 ms, then hides it and runs the item's action
            // with the item at the bound position of the list captured at bind time.
            holder.imagenreel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    posicion_pulsado = position;
                    Log.d(TAG, "click - posicion_pulsado: " + posicion_pulsado);

                    holder.imagenefecto.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            holder.imagenefecto.setVisibility(View.GONE);
                            Utilidades.RealizaAccionTipo(fragmentactivity, itemList.get(position));
                        }
                    }, 300);

                }
            });
        }

        @Override
        public int getItemCount()
        {
            try
            {
                // A reel with null buttons shows no items, and any exception, such as pos_reel
                // being past the end of a shorter list, also yields 0 instead of crashing the
                // RecyclerView.
                if(fragmentactivity.listareelprivados.get(pos_reel).buttons == null) return 0;
                return fragmentactivity.listareelprivados.get(pos_reel).buttons.size();
            } catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }

        }
    }


    /**
     * Caches the item views once per inflated layout. Any view whose id is missing from the layout
     * stays null; onBindViewHolder checks imagenplay, textocategoria and bFavoritoReel for that,
     * but uses imagenreel, imagenefecto and textonombrereel directly.
     */
    public class ReelViewHolders extends RecyclerView.ViewHolder {
        public ImageView imagenreel, imagenefecto;
        public ImageView bFavoritoReel;
        public TextView textonombrereel, textocategoria;
        public ImageView imagenplay;


        public ReelViewHolders(View itemView) {
            super(itemView);
            imagenreel = (ImageView) itemView.findViewById(R.id.imagenreel);
            imagenefecto = (ImageView) itemView.findViewById(R.id.imagenefecto);
            bFavoritoReel = (ImageView) itemView.findViewById(R.id.bFavoritoReel);

            textonombrereel = (TextView) itemView.findViewById(R.id.textonombrereel);
            textocategoria = (TextView) itemView.findViewById(R.id.textocategoria);

            imagenplay = (ImageView) itemView.findViewById(R.id.imagenplay);
        }
    }

}
