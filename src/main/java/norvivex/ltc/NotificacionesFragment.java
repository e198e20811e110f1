/*
 * Shows stored push messages in a ListView and keeps it current. On each resume it reloads the
 * list and registers a receiver for the app's message-received broadcast, and on pause it
 * unregisters it. Tapping an item marks it read, saves the list and sends that same broadcast so
 * other listeners update. It then opens a URL or a section depending on click_action. Back returns
 * home when the host is IntranetActivity and otherwise finishes the activity.
 */
package norvivex.ltc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Lista de las notificaciones push guardadas (la mas reciente arriba). Va en NotificacionesActivity y en InboxFragment (intranet).
public class NotificacionesFragment extends Fragment {

    static String TAG = "NotificacionesFragment";

    View vista;
    Activity fragmentactivity;

    ArrayList<DataFirebase> listapush = new ArrayList<DataFirebase>();
    NotificacionesAdapter adaptador;
    BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity is captured once here. It is used afterwards for storage, preferences,
        // receivers and starting screens.
        fragmentactivity = super.getActivity();

        vista = inflater.inflate(R.layout.frag_notificaciones, container, false);

        vista.findViewById(R.id.bAtrasNotificaciones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentactivity instanceof IntranetActivity) {
                    ((IntranetActivity) fragmentactivity).LanzaHome();
                } else {
                    fragmentactivity.finish();
                }
            }
        });

        ListView lista = vista.findViewById(R.id.listanotificaciones);
        lista.setEmptyView(vista.findViewById(R.id.textosinnotificaciones));
        adaptador = new NotificacionesAdapter();
        lista.setAdapter(adaptador);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes listapush directly. This holds because the adapter reads the
                // same list and the empty view is not a row.
                AbreNotificacion(listapush.get(position));
            }
        });

        return vista;
    }

    @Override
    public void onResume() {
        super.onResume();

        RefrescaLista();

        // A new receiver is created on every resume. The previous one was unregistered in onPause,
        // so only one is registered at a time. Errors while registering or unregistering are only
        // printed.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RefrescaLista();
            }
        };
        try {
            fragmentactivity.registerReceiver(receiver, new IntentFilter("gonvarri.onMessageReceived"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (receiver != null) fragmentactivity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void RefrescaLista() {
        // This replaces the list object rather than its contents. The adapter reads the field on
        // every call, so notifyDataSetChanged is enough to show the new data.
        listapush = Utilidades.RecuperaListaPush(fragmentactivity);
        adaptador.notifyDataSetChanged();
    }

    // la marca como leida y hace su accion como MainActivity.ProcesarPush: url al visor web, section a RealizaAccionTipo
    void AbreNotificacion(DataFirebase push) {

        // This changes the object held in listapush, then saves the whole list so the read flag
        // persists.
        push.leido = true;
        Utilidades.GrabaListaPush(fragmentactivity, listapush);
        adaptador.notifyDataSetChanged();
        // setPackage limits the broadcast to this app. This fragment's own receiver also gets it
        // and reloads the list from storage.
        fragmentactivity.sendBroadcast(new Intent("gonvarri.onMessageReceived").setPackage(fragmentactivity.getPackageName()));

        // Without click_action, a tap only marks the message as read.
        if (!Utilidades.CadenaValida(push.click_action)) return;

        Log.d(TAG, "AbreNotificacion - " + push.click_action + " " + push.url + " " + push.section);

        // click_action is compared case-insensitively. "url" with an empty url does nothing, and
        // so does "section" with an empty section.
        if (push.click_action.toLowerCase().contentEquals("url") && Utilidades.CadenaValida(push.url)) {
            Intent intenweb = new Intent(fragmentactivity, VisorWebActivity.class);
            intenweb.putExtra("web", push.url);
            intenweb.putExtra("titulo", push.title);
            startActivity(intenweb);
        }

        if (push.click_action.toLowerCase().contentEquals("section") && Utilidades.CadenaValida(push.section)) {
            // The section is lowercased to match BuscaElemento, which compares lowercased idStats.
            Utilidades.RealizaAccionTipo(fragmentactivity, BuscaElemento(push.section.toLowerCase()));
        }
    }

    // boton de los reels con ese idStats (publicos y, con sesion, privados), o uno con type = idStats = seccion
    ElementoReel BuscaElemento(String seccion) {

        // Copying into a new list lets private buttons be appended without modifying the list that
        // RecuperaReelPublico returned.
        List<ElementoReel> botones = new ArrayList<ElementoReel>(Utilidades.RecuperaReelPublico(fragmentactivity));

        // Private reels are added only when "logueado" is true. Null reel lists and reels with
        // null buttons are skipped.
        if (fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getBoolean("logueado", false)) {
            List<ReelPrivado> listaprivada = Utilidades.RecuperaReelPrivado(fragmentactivity);
            for (int i = 0; listaprivada != null && i < listaprivada.size(); i++) {
                if (listaprivada.get(i).buttons != null) botones.addAll(listaprivada.get(i).buttons);
            }
        }

        // The first match wins, and public buttons are checked before private ones.
        for (ElementoReel boton : botones) {
            if (boton.idStats != null && boton.idStats.toLowerCase().contentEquals(seccion)) return boton;
        }

        // Fallback when no button matches: both type and idStats are set to the lowercased
        // section, so RealizaAccionTipo gets the section as the type.
        ElementoReel elemento = new ElementoReel();
        elemento.type = seccion;
        elemento.idStats = seccion;
        return elemento;
    }

    class NotificacionesAdapter extends BaseAdapter {

        /**
         * There is one formatter per adapter, and it is used only from getView on the main thread.
         */
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        @Override
        public int getCount() {
            return listapush.size();
        }

        @Override
        public Object getItem(int position) {
            return listapush.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused. Every field is set below, so no data from a previous row
            // remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(fragmentactivity).inflate(R.layout.fila_notificacion, parent, false);
            }

            // tiempo_recepcion is passed to Date as epoch milliseconds. A value of 0 or less shows
            // an empty date.
            DataFirebase push = listapush.get(position);

            ((TextView) convertView.findViewById(R.id.textotitulopush)).setText(push.title);
            ((TextView) convertView.findViewById(R.id.textomensajepush)).setText(push.message);
            ((TextView) convertView.findViewById(R.id.textofechapush)).setText(push.tiempo_recepcion > 0 ? formato.format(new Date(push.tiempo_recepcion)) : "");
            // INVISIBLE rather than GONE keeps the mark's space, so read and unread rows stay
            // aligned.
            convertView.findViewById(R.id.marcanoleida).setVisibility(push.leido ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }
    }

}
