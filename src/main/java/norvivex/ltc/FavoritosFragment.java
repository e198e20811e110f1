/*
 * Shows the user's favourites as a vertical list of horizontal carousels: first a row of favourite
 * contacts, then one row per private reel that keeps only the buttons whose idStats are in the
 * favourites set. Data comes from the host IntranetActivity's favoritos and listareelprivados.
 * GeneraReels filters each reel through FiltraIdStats into listafavoritoscompleta, and CreaReels
 * inflates the rows from that list; RefrescaReels instead updates rows that already exist. Tapping
 * an item's heart starts GrabaBorraFavoritoTask, which sends an add or delete request in the
 * background. On success it updates and saves favoritos.buttons and rebuilds every row; on failure
 * it restores the icon and shows an error dialog.
 */
package norvivex.ltc;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FavoritosFragment extends Fragment {
    /**
     * Log tag shared by the fragment and its inner adapters and task.
     */
    static String TAG = "FavoritosFragment";

    /**
     * Host activity, set in onCreateView; it supplies favoritos, listareelprivados, imageLoader
     * and token, so every other method needs onCreateView to have run first.
     */
    IntranetActivity fragmentactivity;

    /**
     * Root of the inflated layout; CreaReels and RefrescaReels look up LayoutLista and
     * LayoutVacioFav inside it.
     */
    View view;
    /**
     * Filtered copy of the private reels, in the same order as listareelprivados, each holding
     * only its favourite buttons; RefrescaReels pairs LayoutLista rows with it by index.
     */
    List<ReelPrivado> listafavoritoscompleta;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        fragmentactivity = (IntranetActivity) super.getActivity();

        view = inflater.inflate(R.layout.favoritos, container, false);

        ImageView bAtras = (ImageView) view.findViewById(R.id.bAtras);

        // The back arrow does not navigate back; it opens the activity's drawer from the left
        // edge.
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) fragmentactivity.findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        Log.d(TAG, "favoritos: " + new Gson().toJson(fragmentactivity.favoritos));

        // With either source missing, only the empty-state layout is shown and no rows are built;
        // otherwise GeneraReels builds them and decides the empty state itself.
        if (fragmentactivity.favoritos == null || fragmentactivity.listareelprivados == null) {
            LinearLayout LayoutVacioFav = (LinearLayout) view.findViewById(R.id.LayoutVacioFav);

            LayoutVacioFav.setVisibility(View.VISIBLE);
        } else {
            GeneraReels();
        }

        return view;
    }

    /**
     * Rebuilds listafavoritoscompleta from scratch on every call (from onCreateView, after a
     * successful favourite change and on a configuration change), then CreaReels recreates all
     * views. When FiltraIdStats returns null, addAll throws and the catch skips only that reel, so
     * one bad reel does not stop the others.
     */
    void GeneraReels() {
        Log.d(TAG, "GeneraReels");

        listafavoritoscompleta = new ArrayList<>();

        for (int i = 0; i < fragmentactivity.listareelprivados.size(); i++) {
            // Each reel is copied into a new ReelPrivado so the activity's own button lists are
            // never cut down to favourites.
            try {
                List<ElementoReel> l = FiltraIdStats(fragmentactivity.listareelprivados.get(i).idStats);

                ReelPrivado r = new ReelPrivado();
                r.reel_type = fragmentactivity.listareelprivados.get(i).reel_type;
                r.idStats = fragmentactivity.listareelprivados.get(i).idStats;
                r.reel_name = fragmentactivity.listareelprivados.get(i).reel_name;
                r.buttons = new ArrayList<>();
                r.buttons.addAll(l);

                int tamanolista = l.size();

                listafavoritoscompleta.add(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CreaReels();
    }

    /**
     * Gathers, in reel order, the buttons of every reel whose idStats equals the argument and
     * whose own idStats is in favoritos.buttons. Two reels with the same idStats have their
     * matches merged. Example: a reel with buttons b1, b2, b3 and favourites {b2, x} gives [b2].
     * Any exception, such as a null argument or null favoritos, makes it return null instead of a
     * list.
     */
    List<ElementoReel> FiltraIdStats(String idstats) {
        try {
            List<ElementoReel> listaelementos = new ArrayList<>();

            for (int i = 0; i < fragmentactivity.listareelprivados.size(); i++) {
                if (idstats.contentEquals(fragmentactivity.listareelprivados.get(i).idStats)) {
                    for (int k = 0; k < fragmentactivity.listareelprivados.get(i).buttons.size(); k++) {
                        if (fragmentactivity.favoritos.buttons.contains(fragmentactivity.listareelprivados.get(i).buttons.get(k).idStats)) {
                            listaelementos.add(fragmentactivity.listareelprivados.get(i).buttons.get(k));
                        }
                    }
                }
            }

            return (listaelementos);
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * Clears LayoutLista and fills it again: an optional contacts row first, then one row for
     * every entry of listafavoritoscompleta. An exception is only logged, so the list can be left
     * partly built.
     */
    void CreaReels() {
        try {
            Log.d(TAG, "CreaReels");

            LinearLayout LayoutLista = (LinearLayout) view.findViewById(R.id.LayoutLista);

            LayoutLista.removeAllViews();

            List<Usuario> listacontactos = new ArrayList<>();

            // Contacts keep the order returned by RecuperaUsuarios; a user shows up only when
            // their username is in favoritos.contacts.
            List<Usuario> listausuarios = Utilidades.RecuperaUsuarios(fragmentactivity);

            for (int k = 0; k < listausuarios.size(); k++) {
                if (fragmentactivity.favoritos.contacts.contains(listausuarios.get(k).username)) {
                    listacontactos.add(listausuarios.get(k));
                }
            }

            Log.d(TAG, "num contactos fav: " + listacontactos.size());

            // The contacts row is added only when at least one favourite contact exists, so
            // RefrescaReels recognises it by its adapter type rather than by position.
            if (listacontactos.size() > 0) {
                LinearLayout reelfav = (LinearLayout) LayoutInflater.from(fragmentactivity).inflate(R.layout.reel, null);
                TextView textreel = (TextView) reelfav.findViewById(R.id.textotituloreel);
                TextView bverreel = (TextView) reelfav.findViewById(R.id.bVerMas);

                String tipopantalla = getString(R.string.screen_type);

                // On any screen_type other than "phone", the title and the hidden button get a 25
                // dp inner margin.
                if (!tipopantalla.contentEquals("phone")) {
                    textreel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 25F), 0, 0, 0);
                    bverreel.setPadding(0, 0, Utilidades.convertDpToPixel(fragmentactivity, 25F), 0);
                }

                bverreel.setVisibility(View.GONE);
                textreel.setText(getString(R.string.contactos));

                RecyclerView mlista1reel = (RecyclerView) reelfav.findViewById(R.id.carousel);

                // The contacts carousel gets 20 dp side padding on phones and 40 dp elsewhere.
                if (tipopantalla.contentEquals("phone")) {
                    mlista1reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 20F), 0, Utilidades.convertDpToPixel(fragmentactivity, 20F), 0);
                } else {
                    mlista1reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 40F), 0, Utilidades.convertDpToPixel(fragmentactivity, 40F), 0);
                }

                mlista1reel.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager =
                        new LinearLayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false);

                mlista1reel.setLayoutManager(layoutManager);

                ReelContactosAdapter reeladapter = new ReelContactosAdapter(listacontactos);

                mlista1reel.setAdapter(reeladapter);

                mlista1reel.smoothScrollToPosition(0);

                LayoutLista.addView(reelfav);
            }

            // The empty state is hidden up front and shown again at the end only if neither
            // contacts nor favourite buttons were found.
            LinearLayout LayoutVacioFav = (LinearLayout) view.findViewById(R.id.LayoutVacioFav);

            LayoutVacioFav.setVisibility(View.GONE);

            int numelementosfavsmostrados = 0;

            // A row is added for every reel, even one with no favourites (it is just set GONE), so
            // LayoutLista rows after the contacts row match listafavoritoscompleta index for
            // index.
            for (int k = 0; k < listafavoritoscompleta.size(); k++) {

                //inicio reel
                LinearLayout reelfav = (LinearLayout) LayoutInflater.from(fragmentactivity).inflate(R.layout.reel, null);
                TextView textreel = (TextView) reelfav.findViewById(R.id.textotituloreel);
                TextView bverreel = (TextView) reelfav.findViewById(R.id.bVerMas);

                String tipopantalla = getString(R.string.screen_type);

                if (!tipopantalla.contentEquals("phone")) {
                    textreel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 25F), 0, 0, 0);
                    bverreel.setPadding(0, 0, Utilidades.convertDpToPixel(fragmentactivity, 25F), 0);
                }

                bverreel.setVisibility(View.GONE);
                textreel.setText(listafavoritoscompleta.get(k).reel_name);

                RecyclerView mlista1reel = (RecyclerView) reelfav.findViewById(R.id.carousel);
                mlista1reel.setHasFixedSize(true);

                // reel_type picks the layout: 0 is a snapping Carrusel2LayoutManager carousel with
                // no extra padding, 1 is the same manager without snapping plus side padding, and
                // 2 is a plain horizontal LinearLayoutManager with padding. Any other value leaves
                // no layout manager set.
                switch (listafavoritoscompleta.get(k).reel_type) {
                    case 0:
                        LinearSnapHelper snaper = new LinearSnapHelper();
                        snaper.attachToRecyclerView(mlista1reel);
                        mlista1reel.setOnFlingListener(snaper);

                        mlista1reel.setLayoutManager(new Carrusel2LayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false, true));
                        break;

                    case 1:
                        mlista1reel.setLayoutManager(new Carrusel2LayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false, true));

                        if (tipopantalla.contentEquals("phone")) {
                            mlista1reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 20F), 0, Utilidades.convertDpToPixel(fragmentactivity, 20F), 0);
                        } else {
                            mlista1reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 40F), 0, Utilidades.convertDpToPixel(fragmentactivity, 40F), 0);
                        }

                        break;

                    case 2:
                        mlista1reel.setLayoutManager(new LinearLayoutManager(fragmentactivity, LinearLayoutManager.HORIZONTAL, false));

                        if (tipopantalla.contentEquals("phone")) {
                            mlista1reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 20F), 0, Utilidades.convertDpToPixel(fragmentactivity, 20F), 0);
                        } else {
                            mlista1reel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 40F), 0, Utilidades.convertDpToPixel(fragmentactivity, 40F), 0);
                        }

                        break;
                }

                Log.d(TAG, "reel tipo: " + fragmentactivity.listareelprivados.get(k).reel_type);
                Log.d(TAG, "botones size: " + fragmentactivity.listareelprivados.get(k).buttons.size());

                // The adapter gets reel_type + 1, so types 0, 1, 2 become tipo 1, 2, 3;
                // ReelAdapter uses tipo to choose the item layout and the width divisor.
                ReelAdapter reeladapter = new ReelAdapter(listafavoritoscompleta.get(k).buttons, listafavoritoscompleta.get(k).reel_type + 1);

                mlista1reel.setAdapter(reeladapter);

                if (listafavoritoscompleta.get(k).buttons.size() > 0) {
                    reelfav.setVisibility(View.VISIBLE);
                } else {
                    reelfav.setVisibility(View.GONE);
                }

                LayoutLista.addView(reelfav);

                // Running total of favourite buttons across reels; together with the contact count
                // it decides the empty state below.
                numelementosfavsmostrados += listafavoritoscompleta.get(k).buttons.size();

                Log.d(TAG, "suma favs botones: " + numelementosfavsmostrados);

                //fin reel
            }

            if (numelementosfavsmostrados == 0 && listacontactos.size() == 0) {
                LayoutVacioFav.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the rows already on screen without inflating new ones. It rebuilds
     * listafavoritoscompleta, then walks LayoutLista, skipping the contacts row and handing each
     * later row a fresh filtered list. p counts only reel rows: for rows [contacts, reelA, reelB],
     * row 1 uses p = 0 and row 2 uses p = 1.
     */
    void RefrescaReels() {
        Log.d(TAG, "RefrescaReels");

        listafavoritoscompleta = new ArrayList<>();

        for (int i = 0; i < fragmentactivity.listareelprivados.size(); i++) {
            try {
                List<ElementoReel> l = FiltraIdStats(fragmentactivity.listareelprivados.get(i).idStats);

                ReelPrivado r = new ReelPrivado();
                r.reel_type = fragmentactivity.listareelprivados.get(i).reel_type;
                r.idStats = fragmentactivity.listareelprivados.get(i).idStats;
                r.reel_name = fragmentactivity.listareelprivados.get(i).reel_name;
                r.buttons = new ArrayList<>();
                r.buttons.addAll(l);

                listafavoritoscompleta.add(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LinearLayout LayoutLista = (LinearLayout) view.findViewById(R.id.LayoutLista);

        Log.d(TAG, "Lista listafavoritoscompleta: " + listafavoritoscompleta.size());

        int p = 0;

        Log.d(TAG, "LayoutLista.getChildCount(): " + LayoutLista.getChildCount());

        int numelementosfavsmostrados = 0;

        for (int i = 0; i < LayoutLista.getChildCount(); i++) {
            View reel = LayoutLista.getChildAt(i);
            RecyclerView mlista1reel = (RecyclerView) reel.findViewById(R.id.carousel);

            // Contact items add to the total but are not filtered again, and they do not advance
            // p.
            if (mlista1reel.getAdapter() instanceof ReelContactosAdapter) {
                numelementosfavsmostrados += mlista1reel.getAdapter().getItemCount();
                continue;
            }

            // Made visible first so a row that was hidden before can reappear once it has
            // favourites again.
            reel.setVisibility(View.VISIBLE);

            try {
                List<ElementoReel> l = FiltraIdStats(listafavoritoscompleta.get(p).idStats);

                Log.d(TAG, "Lista " + p + " - tipo: " + (listafavoritoscompleta.get(p).reel_type + 1) + " - elementos: " + l.size() + " - datos: " + new Gson().toJson(l));

                numelementosfavsmostrados += l.size();

                // With no favourites the row is hidden, but its adapter keeps its previous list.
                if (l != null && l.size() > 0) {
                    Log.d(TAG, "Lista " + p + " - elementos: " + l.size());

                    ReelAdapter reeladapter = (ReelAdapter) mlista1reel.getAdapter();
                    reeladapter.AsignaLista(l);
                } else {
                    reel.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mlista1reel.getAdapter().notifyDataSetChanged();

            // The empty state is set again after each reel row from the running total, so the
            // value set on the last reel row is what stays on screen.
            LinearLayout LayoutVacioFav = (LinearLayout) view.findViewById(R.id.LayoutVacioFav);

            if (numelementosfavsmostrados == 0) {
                LayoutVacioFav.setVisibility(View.VISIBLE);
            } else {
                LayoutVacioFav.setVisibility(View.GONE);
            }

            p++;
        }
    }

    /**
     * Binds a reel's ElementoReel items; tipo (1 to 3) sets the item layout, the category label,
     * padding and the image width.
     */
    public class ReelAdapter extends RecyclerView.Adapter<ReelViewHolders> {

        private List<ElementoReel> itemList;

        int tipo;

        public ReelAdapter(List<ElementoReel> itemList, int tipo) {
            this.itemList = itemList;
            this.tipo = tipo;
        }

        /**
         * Swaps in the given list itself and refreshes the RecyclerView right away.
         */
        public void AsignaLista(List<ElementoReel> list) {
            this.itemList = list;
            notifyDataSetChanged();
        }


        @Override
        public ReelViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView;

            // tipo 1 and 2 use elemento_reel; tipo 3 uses elemento_reel_publico.
            if (tipo <= 2) {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_reel, null);
            } else {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_reel_publico, null);
            }

            ReelViewHolders rcv = new ReelViewHolders(layoutView);
            return rcv;
        }

        @Override
        public void onBindViewHolder(final ReelViewHolders holder, final int position) {
            // Holders are recycled, so the tap overlay from an earlier click is cleared on every
            // bind.
            holder.imagenefecto.setVisibility(View.GONE);

            boolean conCategoria = false;

            // factor divides the screen width: tipo 1 gives 1, tipo 2 gives 2, and tipo 3 gives 4
            // because of the increment below.
            int factor = tipo;

            if (tipo <= 2) {
                conCategoria = true;
            } else {
                factor++;
            }

            // The null check guards layouts that have no category view; the label shows only for
            // tipo 1 or 2 and when CadenaValida accepts the category.
            if (holder.textocategoria != null) {
                if (tipo == 2) {
                    holder.textocategoria.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 15F), Utilidades.convertDpToPixel(fragmentactivity, 6F), Utilidades.convertDpToPixel(fragmentactivity, 15F), Utilidades.convertDpToPixel(fragmentactivity, 6F));
                }

                holder.textocategoria.setText(itemList.get(position).category);

                if (conCategoria && Utilidades.CadenaValida(itemList.get(position).category)) {
                    holder.textocategoria.setVisibility(View.VISIBLE);
                } else {
                    holder.textocategoria.setVisibility(View.GONE);
                }
            }

            // The heart's initial state comes from favoritos.buttons at bind time.
            if (holder.bFavoritoReel != null) {
                if (fragmentactivity.favoritos != null && fragmentactivity.favoritos.buttons.contains(itemList.get(position).idStats)) {
                    holder.bFavoritoReel.setImageResource(R.drawable.favorito_selec_reel);
                } else {
                    holder.bFavoritoReel.setImageResource(R.drawable.favorito_noselec);
                }

                if (tipo == 2) {
                    holder.bFavoritoReel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 6F), Utilidades.convertDpToPixel(fragmentactivity, 6F), Utilidades.convertDpToPixel(fragmentactivity, 6F), Utilidades.convertDpToPixel(fragmentactivity, 6F));
                }

                if (tipo > 2) {
                    holder.bFavoritoReel.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 3F), Utilidades.convertDpToPixel(fragmentactivity, 3F), Utilidades.convertDpToPixel(fragmentactivity, 3F), Utilidades.convertDpToPixel(fragmentactivity, 3F));

                    holder.itemView.setPadding(Utilidades.convertDpToPixel(fragmentactivity, 25F), 0, 0, 0);
                }

                holder.bFavoritoReel.setVisibility(View.VISIBLE);

                // The icon is toggled right away, before the server replies;
                // GrabaBorraFavoritoTask restores it if the request fails. The JSON carries type
                // 1, the item's idStats and "add" or "delete", and the task later finds the action
                // by looking for "add" in this text.
                holder.bFavoritoReel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragmentactivity.favoritos != null && fragmentactivity.favoritos.buttons.contains(itemList.get(position).idStats)) {
                            holder.bFavoritoReel.setImageResource(R.drawable.favorito_noselec);

                            String json = "{\"type\": 1, \"id\": \"" + itemList.get(position).idStats + "\", \"action\": \"delete\"}";

                            new GrabaBorraFavoritoTask(json, itemList.get(position).idStats, holder.bFavoritoReel).execute();
                        } else {
                            holder.bFavoritoReel.setImageResource(R.drawable.favorito_selec_reel);

                            String json = "{\"type\": 1, \"id\": \"" + itemList.get(position).idStats + "\", \"action\": \"add\"}";

                            new GrabaBorraFavoritoTask(json, itemList.get(position).idStats, holder.bFavoritoReel).execute();
                        }
                    }
                });
            }

            // Example with a 1080 px wide screen, assuming convertDpToPixel turns 80 dp into 240
            // px and 40 dp into 120 px: tipo 1 on a phone gives 1080 − 240 = 840; tipo 2 gives 540
            // − 120 = 420; tipo 3 gives 270. On "tab" each result is then divided by 3, and on
            // other non-phone types by 4.
            int anchopantalla = Utilidades.anchurapantalla(fragmentactivity) / factor;

            String tipopantalla = getString(R.string.screen_type);

            if (tipo == 1) {
                anchopantalla = anchopantalla - Utilidades.convertDpToPixel(fragmentactivity, 80F);

                if (!tipopantalla.contentEquals("phone")) {
                    if (tipopantalla.contentEquals("tab")) {
                        anchopantalla = anchopantalla / 3;
                    } else {
                        anchopantalla = anchopantalla / 4;
                    }
                }
            }

            if (tipo == 2) {
                anchopantalla = anchopantalla - Utilidades.convertDpToPixel(fragmentactivity, 40F);

                if (!tipopantalla.contentEquals("phone")) {
                    if (tipopantalla.contentEquals("tab")) {
                        anchopantalla = anchopantalla / 3;
                    } else {
                        anchopantalla = anchopantalla / 4;
                    }
                }
            }

            if (tipo >= 3 && !tipopantalla.contentEquals("phone")) {
                if (tipopantalla.contentEquals("tab")) {
                    anchopantalla = anchopantalla / 3;
                } else {
                    anchopantalla = anchopantalla / 4;
                }
            }

            // Only the image width is set; the height comes from the layout.
            holder.imagenreel.getLayoutParams().width = anchopantalla;

            // The name text is cleared while loading and shown only if the image fails, together
            // with a placeholder drawable.
            fragmentactivity.imageLoader.displayImage(itemList.get(position).image_url, holder.imagenreel, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.textonombrereel.setText("");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.d(TAG, "onLoadingFailed - " + imageUri);
                    holder.imagenreel.setImageResource(R.drawable.caja_azul_gonvarri);
                    holder.textonombrereel.setText(itemList.get(position).name);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Log.d(TAG, "onLoadingComplete - " + imageUri);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Log.d(TAG, "onLoadingCancelled - " + imageUri);
                }
            });

            // A tap shows the overlay for 500 ms, then hides it and runs the item's action. The
            // Handler is created in the click callback on the main thread, so the delayed runnable
            // runs there too.
            holder.imagenreel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.imagenefecto.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            holder.imagenefecto.setVisibility(View.GONE);

                            Utilidades.RealizaAccionTipo(fragmentactivity, itemList.get(position));
                        }
                    }, 500);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items, so the RecyclerView shows nothing instead of
            // failing.
            if (this.itemList == null) return 0;
            return this.itemList.size();
        }

    }

    /**
     * Holds the views of one reel item; bFavoritoReel and textocategoria are null-checked before
     * use because a layout may not contain them.
     */
    public class ReelViewHolders extends RecyclerView.ViewHolder {
        public ImageView imagenreel;
        public ImageView imagenefecto;
        public ImageView bFavoritoReel;
        public TextView textonombrereel;
        public TextView textocategoria;

        public ReelViewHolders(View itemView) {
            super(itemView);

            imagenreel = (ImageView) itemView.findViewById(R.id.imagenreel);
            imagenefecto = (ImageView) itemView.findViewById(R.id.imagenefecto);
            bFavoritoReel = (ImageView) itemView.findViewById(R.id.bFavoritoReel);
            textonombrereel = (TextView) itemView.findViewById(R.id.textonombrereel);
            textocategoria = (TextView) itemView.findViewById(R.id.textocategoria);
        }
    }

    /**
     * Binds favourite contacts: full name, profile photo, a coloured marker picked from category
     * and company, and a tap that opens the contact's details.
     */
    public class ReelContactosAdapter extends RecyclerView.Adapter<ReelContactosViewHolders> {

        private List<Usuario> itemList;

        public ReelContactosAdapter(List<Usuario> itemList) {
            this.itemList = itemList;
        }

        /**
         * Unlike ReelAdapter.AsignaLista, this one does not notify the RecyclerView, so a caller
         * must call notifyDataSetChanged itself.
         */
        public void AsignaLista(List<Usuario> list) {
            this.itemList = list;
        }

        @Override
        public ReelContactosViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fav_contacto, null);
            ReelContactosViewHolders rcv = new ReelContactosViewHolders(layoutView);
            return rcv;
        }

        @Override
        public void onBindViewHolder(ReelContactosViewHolders holder, final int position) {
            holder.textName.setText(itemList.get(position).firstname + " " + itemList.get(position).lastname);

            // When last_update_profile is valid it is added to the photo URL as a t parameter, so
            // the URL, and with it the image loader's cache key, changes when the profile is
            // updated.
            String urlimagen = "";

            if (Utilidades.CadenaValida(itemList.get(position).last_update_profile)) {
                Log.d(TAG, "hay campo update profile");
                urlimagen += "&t=" + itemList.get(position).last_update_profile;
            }

            fragmentactivity.imageLoader.displayImage("https://intranet.example/mod/profile/icondirect.php?size=medium&guid=" + itemList.get(position).guid + urlimagen, holder.imagencontacto);

            // The marker defaults to visible and blue. color_category is compared in lower case
            // against five names, and an unknown name keeps the default. Company codes 3 or 4 from
            // TipoEmpresa hide the marker, except that one exact company name shows it again with
            // its own drawable. Any exception hides the marker.
            try {
                holder.imagenpetalo.setVisibility(View.VISIBLE);
                holder.textName.setTextColor(getResources().getColor(R.color.azul_gonvarri));
                holder.imagenpetalo.setImageResource(R.drawable.petalo_azul);

                Log.d(TAG, "usuario -> " + new Gson().toJson(itemList.get(position)));

                if (itemList.get(position).color_category != null) {
                    Log.d(TAG, "entra icono -> " + itemList.get(position).name + " - color_categoria: " + itemList.get(position).color_category);

                    if (itemList.get(position).color_category.toLowerCase().contentEquals("gss")) {
                        holder.imagenpetalo.setImageResource(R.drawable.petalo_azul);
                        Log.d(TAG, "entra en icono gss");
                    }

                    if (itemList.get(position).color_category.toLowerCase().contentEquals("people")) {
                        holder.imagenpetalo.setImageResource(R.drawable.petalo_rojo);
                    }

                    if (itemList.get(position).color_category.toLowerCase().contentEquals("efficiency")) {
                        holder.imagenpetalo.setImageResource(R.drawable.petalo_gris);
                    }

                    if (itemList.get(position).color_category.toLowerCase().contentEquals("innovation")) {
                        holder.imagenpetalo.setImageResource(R.drawable.petalo_amarillo);
                    }

                    if (itemList.get(position).color_category.toLowerCase().contentEquals("sustainability")) {
                        holder.imagenpetalo.setImageResource(R.drawable.petalo_verde);
                    }

                    Log.d(TAG, "fin color categoria valida");
                } else {
                    holder.imagenpetalo.setImageResource(R.drawable.petalo_azul);
                }

                // TipoEmpresa also returns 3 when the company string is not valid, so contacts
                // without a company never get a marker.
                if (TipoEmpresa(itemList.get(position).company) == 4) {
                    holder.imagenpetalo.setVisibility(View.GONE);
                }

                if (TipoEmpresa(itemList.get(position).company) == 3) {
                    holder.imagenpetalo.setVisibility(View.GONE);
                }

                if (Utilidades.CadenaValida(itemList.get(position).company) && itemList.get(position).company.contentEquals("GRI Renewable Industries")) {
                    holder.imagenpetalo.setVisibility(View.VISIBLE);
                    holder.imagenpetalo.setImageResource(R.drawable.petalo_gri);
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.imagenpetalo.setVisibility(View.GONE);
            }

            // Tapping opens DetalleContactoActivity and passes the whole user as JSON in the
            // "usuario" extra.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "click contacto: " + itemList.get(position).username);

                    Intent i = new Intent(fragmentactivity, DetalleContactoActivity.class);
                    i.putExtra("usuario", new Gson().toJson(itemList.get(position)).toString());
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            if (this.itemList == null) return 0;
            return this.itemList.size();
        }

    }

    public class ReelContactosViewHolders extends RecyclerView.ViewHolder {
        public ImageView imagencontacto;
        public ImageView imagenpetalo;
        public TextView textName;

        public ReelContactosViewHolders(View itemView) {
            super(itemView);

            imagencontacto = (ImageView) itemView.findViewById(R.id.imagencontacto);
            imagenpetalo = (ImageView) itemView.findViewById(R.id.imagenpetalo);
            textName = (TextView) itemView.findViewById(R.id.textName);
        }
    }

    /**
     * Sends one add or delete favourite request in the background, then updates the state and icon
     * on the main thread. status stays −1 until the request returns, and 0 counts as success.
     */
    class GrabaBorraFavoritoTask extends AsyncTask<String, Void, String> {
        int status = -1;
        String json;
        String id;
        ImageView imagen;

        GrabaBorraFavoritoTask(String json, String id, ImageView imagen) {
            this.id = id;
            this.json = json;
            this.imagen = imagen;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.d(TAG, "GrabaBorraFavoritoTask");

            // Runs on a worker thread; the result code from GuardaEliminaFav2 goes into status,
            // and the return value is not used.
            status = Utilidades.GuardaEliminaFav2(fragmentactivity.token, json);

            return null;
        }

        @Override
        protected void onPostExecute(String json_respuesta) {
            // On failure the optimistic toggle is undone: a failed add goes back to unselected, a
            // failed type 1 delete goes back to the reel's selected icon. An error dialog matching
            // the action is then shown.
            if (status != 0) {
                if (json.contains("add")) {
                    imagen.setImageResource(R.drawable.favorito_noselec);
                } else if (json.contains("\"type\": 1")) {
                    imagen.setImageResource(R.drawable.favorito_selec_reel);
                } else {
                    imagen.setImageResource(R.drawable.favorito_selec);
                }

                if (json.contains("add")) {
                    Utilidades.DialogoInfo(fragmentactivity, "", fragmentactivity.getString(R.string.errorguardarfavoritos));
                } else {
                    Utilidades.DialogoInfo(fragmentactivity, "", fragmentactivity.getString(R.string.errorborrarfavoritos));
                }
            } else {
                // On success the in-memory set is updated and saved with GrabaFavoritos, then
                // GeneraReels rebuilds every row so a removed item disappears and an added one
                // appears.
                if (json.contains("add")) {
                    fragmentactivity.favoritos.buttons.add(id);
                    imagen.setImageResource(R.drawable.favorito_selec_reel);
                } else {
                    fragmentactivity.favoritos.buttons.remove(id);
                    imagen.setImageResource(R.drawable.favorito_noselec);
                }

                Utilidades.GrabaFavoritos(fragmentactivity, fragmentactivity.favoritos);

                GeneraReels();
            }
        }
    }

    /**
     * Maps a company name to a numeric code by substring checks in a fixed order, and the first
     * match wins. A string that CadenaValida rejects gives 3, and a name matching none of the
     * patterns gives 1.
     */
    int TipoEmpresa(String empresa) {
        if (!Utilidades.CadenaValida(empresa)) return 3;

        if (empresa.contains("Gonvarri Industries")) return 1;
        if (empresa.contains("Gonvarri Material Handling")) return 2;
        if (empresa.contains("Gonvarri + GRI")) return 1;
        if (empresa.contains("GRI Renewable Industries")) return 3;
        if (empresa.contains("Acek Renewables")) return 4;
        if (empresa.contains("Elawan")) return 4;
        if (empresa.contains("Gestamp Biomass")) return 4;
        if (empresa.contains("Guests")) return 4;

        return 1;
    }

    /**
     * Rebuilds all rows so item widths are worked out again from the new screen width; an
     * exception is only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");

        try {
            GeneraReels();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
