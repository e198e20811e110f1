/*
 * Shows the host MainActivity's listareelpublico as a two-column vertical staggered grid. When the
 * stored "logueado" flag is set, it greets the user by first name. The grid fades in on the first
 * launch only. The adapter keeps the list reference it is given: RefrescaLista swaps in the
 * activity's current list and redraws, while pull-to-refresh only asks the activity to reload.
 * Tapping an item shows an effect overlay for 500 ms, then hands the item to
 * Utilidades.RealizaAccionTipo.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ReelPublicFragment extends Fragment
{
    static String TAG="ReelPublicFragment";
    View view;
    MainActivity fragmentactivity;

    ReelAdapter rcAdapter;
    SwipeRefreshLayout swipeLayout;

    boolean primeravez = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        fragmentactivity = (MainActivity) super.getActivity();

        view = inflater.inflate(R.layout.frag_reelpublico, container, false);

        try
        {
            // Any failure here, such as RecuperaUsuario returning no user, is printed and the
            // greeting keeps its layout text.
            if(fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getBoolean("logueado", false) == true)
            {
                Usuario un_usuario = Utilidades.RecuperaUsuario(fragmentactivity);
                TextView t = (TextView) (view.findViewById(R.id.textobienvenido));
                t.setText(getString(R.string.bienvenido) + " " + un_usuario.firstname);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        ImageView bMenu = (ImageView) view.findViewById(R.id.bMenu);
        bMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                DrawerLayout mDrawerLayout = (DrawerLayout) fragmentactivity.findViewById(R.id.drawer_layout);
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_reel);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        //fade in
        final SharedPreferences prefs = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // Defaults to true, so the grid starts fully transparent until the delayed task below
        // fades it in.
        final boolean primer_arranque_publica = prefs.getBoolean("primer_arranque_publica", true);
        if(primer_arranque_publica == true) recyclerView.setAlpha(0.0f);

        rcAdapter = new ReelAdapter(fragmentactivity.listareelpublico);
        recyclerView.setAdapter(rcAdapter);

        // After 1 s the grid fades to full opacity over 2 s. The flag is then stored as false, so
        // later creations of this fragment show the grid at once. The flag is written even when no
        // fade ran.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(primer_arranque_publica == true) recyclerView.animate().alpha(1.0f).setDuration(2000);

                    //grabar que ya no es el primer arranque
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("primer_arranque_publica", false);
                    // apply() writes the preference asynchronously, so this fragment never waits
                    // on disk.
                    editor.apply();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 1000);

        swipeLayout = (SwipeRefreshLayout) view.findViewById( R.id.swipe_container );
        swipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh()
            {
                fragmentactivity.RefrescaListaPublica();
            }
        });


        return view;
    }

    /**
     * Must be called only after onCreateView, because rcAdapter is created there.
     */
    public void RefrescaLista()
    {
        rcAdapter.AsignaLista(fragmentactivity.listareelpublico);
        rcAdapter.notifyDataSetChanged();
    }


    //clase ReelAdapter
    public class ReelAdapter extends RecyclerView.Adapter<ReelViewHolders>
    {
        private List<ElementoReel> itemList;
        private Context context;

        public ReelAdapter(List<ElementoReel> itemList)
        {
            this.itemList = itemList;
        }

        /**
         * Only replaces the reference; the caller has to notify the adapter, as RefrescaLista
         * does.
         */
        public void AsignaLista(List<ElementoReel> itemList)
        {
            this.itemList = itemList;
        }

        @Override
        public ReelViewHolders onCreateViewHolder(ViewGroup parent, int viewType)
        {

            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_reel_publico, null);
            ReelViewHolders rcv = new ReelViewHolders(layoutView);
            return rcv;
        }


        @Override
        public void onBindViewHolder( final ReelViewHolders holder, final int position)
        {

            holder.imagenefecto.setVisibility(View.GONE);
            // Holders are recycled, so the overlay and any name shown after an earlier load
            // failure are reset first.
            holder.textonombrereel.setText("");

            fragmentactivity.imageLoader.displayImage(itemList.get(position).image_url, holder.imagenreel, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                    Log.d(TAG, "onLoadingFailed - " + arg0);

                    // On failure a placeholder drawable is shown with the item name written over
                    // it.
                    holder.imagenreel.setImageResource(R.drawable.caja_azul_gonvarri);
                    holder.textonombrereel.setText(itemList.get(position).name);
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    Log.d(TAG, "onLoadingComplete - " + arg0);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                    Log.d(TAG, "onLoadingCancelled - " + arg0);
                }
            });


            holder.imagenreel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    holder.imagenefecto.setVisibility(View.VISIBLE);
                    // The item is read when the tap happens, before the 500 ms delay, so the
                    // action uses that item even if the list is swapped meanwhile.
                    final ElementoReel elemento = itemList.get(position);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            holder.imagenefecto.setVisibility(View.GONE);
                            Utilidades.RealizaAccionTipo(fragmentactivity, elemento);
                        }
                    }, 500);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // A null list, as before the activity has loaded one, shows an empty grid.
            if(this.itemList == null)return 0;
            return this.itemList.size();
        }
    }


    /**
     * Caches the image, overlay and name views of the public item layout once per inflated view.
     */
    public class ReelViewHolders extends RecyclerView.ViewHolder
    {
        public ImageView imagenreel, imagenefecto;
        public TextView textonombrereel;

        public ReelViewHolders(View itemView)
        {
            super(itemView);
            imagenreel = (ImageView) itemView.findViewById(R.id.imagenreel);
            imagenefecto = (ImageView) itemView.findViewById(R.id.imagenefecto);
            textonombrereel = (TextView) itemView.findViewById(R.id.textonombrereel);
        }
    }



}
