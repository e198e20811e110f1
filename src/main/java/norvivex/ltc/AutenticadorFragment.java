/*
 * Shows the stored one-time-password profiles as a list of codes and lets the user add profiles by
 * QR scan, by manual entry, or from a pending string left in preferences. InicializaLista reloads
 * the profiles through Utilidades, builds a Token and fresh codes for each entry whose string
 * contains "//totp", saves them back and installs a new adapter. addTokenAndFinish parses a new
 * string, rejects exact duplicates, saves, and then calls InicializaLista. The adapter binds each
 * row; TOTP rows start a once-per-second countdown on handleresperatimer that reloads the whole
 * list at zero, while other rows regenerate their code on tap. listaperfiles is shared by all of
 * these, so each change is followed by GrabaPerfiles to persist it.
 */
package norvivex.ltc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.rambler.libs.swipe_layout.SwipeLayout;

public class AutenticadorFragment extends Fragment {
    /**
     * Tag for every Log.d call in this class, including those from the adapter and its runnables.
     */
    static String TAG = "AutenticadorFragment";

    View view;

    /**
     * Read by the adapter on every bind and count, and replaced as a whole by InicializaLista, so
     * the adapter always sees the latest list.
     */
    List<Perfil> listaperfiles;

    RecyclerView recycler_view_perfiles;
    LinearLayout LayoutPerfilesVacio;
    PerfilesAdapter perfilesAdapter;
    TextView bInstrucciones;

    /**
     * Captured in onCreateView; the later casts to IntranetActivity or MainActivity depend on
     * which activity actually hosts the fragment.
     */
    Activity fragmentactivity;

    CountDownTimer countDownTimer;

    /**
     * True only when the host's simple class name is exactly IntranetActivity; it is passed on to
     * the manual entry screen as "esintranet".
     */
    boolean enintranet = false;

    int segundos = 30;
    /**
     * Created with the looper of the thread that constructs the fragment. Row countdowns are
     * posted here with their ViewHolder as token, so they can be cleared one row at a time or all
     * at once with a null token.
     */
    Handler handleresperatimer = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentactivity = super.getActivity();

        view = inflater.inflate(R.layout.autenticador, container, false);

        Utilidades.Estadisticas(fragmentactivity, "Entrada Autentificador", null);

        enintranet = false;
        // Compares the runtime class name rather than using instanceof, so a subclass of
        // IntranetActivity would not set the flag.
        if (fragmentactivity.getClass().getSimpleName().contentEquals("IntranetActivity")) {
            enintranet = true;
        }

        ((ImageView) view.findViewById(R.id.bAtras)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the intranet host first; when the host is another activity the cast throws
                // and control falls through to MainActivity.RetornaHome.
                try {
                    ((IntranetActivity) fragmentactivity).LanzaHome();
                } catch (Exception e) {
                    e.printStackTrace();
                    ((MainActivity) fragmentactivity).RetornaHome();
                }

            }
        });

        ((ImageView) view.findViewById(R.id.bAgrega)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogoSeleccion();

            }
        });

        bInstrucciones = (TextView) view.findViewById(R.id.bInstrucciones);
        bInstrucciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Abre la página de instrucciones
                SharedPreferences preferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                // The logged-in flag only chooses which web viewer opens; both get the same
                // instructions page, with the device language code (for example "es") appended as
                // the lang parameter.
                if (preferences.getBoolean("logueado", false)) {
                    Intent vebframe = new Intent(fragmentactivity, VisorWebActivity.class);
                    vebframe.putExtra("web", "https://intranet.example/zapp/MFA_instructions/index.php?lang=" + Locale.getDefault().getLanguage());
                    vebframe.putExtra("titulo", getString(R.string.instrucciones));
                    startActivity(vebframe);
                } else {
                    Intent vebframe = new Intent(fragmentactivity, VisorWebNoIntranetActivity.class);
                    vebframe.putExtra("web", "https://intranet.example/zapp/MFA_instructions/index.php?lang=" + Locale.getDefault().getLanguage());
                    vebframe.putExtra("titulo", getString(R.string.instrucciones));
                    startActivity(vebframe);

                }

            }
        });

        LayoutPerfilesVacio = (LinearLayout) view.findViewById(R.id.LayoutPerfilesVacio);

        recycler_view_perfiles = (RecyclerView) view.findViewById(R.id.recycler_view_perfiles);

        recycler_view_perfiles.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(fragmentactivity);
        recycler_view_perfiles.setLayoutManager(mLayoutManager);

        perfilesAdapter = new PerfilesAdapter();
        recycler_view_perfiles.setAdapter(perfilesAdapter);

        // Fills the list and installs a fresh adapter; the adapter created just above is replaced
        // there.
        InicializaLista();


        return view;
    }

    /**
     * Rebuilds listaperfiles from storage and regenerates TOTP codes. Pending callbacks are
     * cleared first so countdowns bound to the old list and adapter stop firing. Entries without
     * "//totp" keep the token and code they were loaded with. Ends by saving and installing a new
     * adapter, which rebinds every row and so restarts every countdown.
     */
    void InicializaLista() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (handleresperatimer != null) {
            // A null token removes every pending runnable and message, that is, all rows'
            // countdowns together.
            handleresperatimer.removeCallbacksAndMessages(null);
        }

        segundos = 30;
        listaperfiles = Utilidades.RecuperaPerfiles(fragmentactivity);

        // A null result from storage is treated as an empty list, so the size checks below and the
        // adapter never see null.
        if (listaperfiles == null) {
            listaperfiles = new ArrayList<>();
        }

        if (listaperfiles.size() > 0) {
            Token objToken = null;
            for (int i = 0; i < listaperfiles.size(); i++) {
                if (listaperfiles.get(i).cadena.contains("//totp")) {
                    try {
                        objToken = new Token(listaperfiles.get(i).cadena);

                    } catch (Token.TokenUriInvalidException e) {
                        objToken = null;
                        e.printStackTrace();
                    }
                    listaperfiles.get(i).token = objToken;
                    listaperfiles.get(i).tokenCode = objToken.generateCodes();
                }
            }
        }

        // Saves the regenerated codes so the stored state matches what the rows show.
        Utilidades.GrabaPerfiles(fragmentactivity, listaperfiles);

        // A new adapter forces every row to rebind from the reloaded list.
        perfilesAdapter = new PerfilesAdapter();
        recycler_view_perfiles.setAdapter(perfilesAdapter);

        // Only hides the empty-state layout; making it visible again is done by the delete handler
        // once the last profile is removed.
        if (listaperfiles.size() > 0) {
            LayoutPerfilesVacio.setVisibility(View.GONE);
        }

    }

    /**
     * Offers scan, manual entry or cancel. The tapped choice is found by comparing its label with
     * the same string resources, not by index.
     */
    void DialogoSeleccion() {
        final CharSequence[] items = {getString(R.string.escanearqr), getString(R.string.introducirmanualmente), getString(R.string.cancelar)};

        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentactivity);
        builder.setTitle(getString(R.string.eligeopcion));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.escanearqr))) {
                    DialogoCaptura();
                } else if (items[item].equals(getString(R.string.introducirmanualmente))) {
                    //Abre la actividad de autenticación manual
                    Intent intent = new Intent(fragmentactivity, AutenticadorManualActivity.class);
                    intent.putExtra("esintranet", enintranet);
                    // No result is awaited here; onResume picks up any profile string left in the
                    // "cadenaperfil" preference.
                    fragmentactivity.startActivity(intent);
                } else if (items[item].equals(getString(R.string.cancelar))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }

    //Funciones del lector QR
    void DialogoCaptura() {
        Log.d(TAG, "Estado - DialogoCaptura - capturando: true");
        try {
            ((IntranetActivity) fragmentactivity).capturando = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                IntentIntegrator scanIntegrator = new IntentIntegrator(fragmentactivity);
                scanIntegrator.setPrompt("");
                scanIntegrator.setBeepEnabled(true);
                scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                scanIntegrator.setOrientationLocked(true);
                scanIntegrator.setCameraId(0);
                scanIntegrator.setBarcodeImageEnabled(false);

                scanIntegrator.initiateScan();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                try {
                    ((IntranetActivity) fragmentactivity).capturando = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.canceladospermisos))
                .setGotoSettingButtonText(getString(R.string.configuracion))
                .setDeniedCloseButtonText(getString(R.string.cerrar))
                .setPermissions(Manifest.permission.CAMERA)
                .check();

    }

    /**
     * Adds the scanned text as a profile, then clears the host's capturing flag one second later
     * on a new Handler.
     */
    void DespuesCaptura(String escaneado) {

        addTokenAndFinish(escaneado);

        Log.d(TAG, "Escaneado");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    ((IntranetActivity) fragmentactivity).capturando = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

    }

    /**
     * Parses the string into a Token; if it cannot be parsed, an error dialog is shown and nothing
     * is stored. Duplicates are detected by exact string equality, so the same secret with a
     * different label counts as a new profile. A new profile is saved before InicializaLista runs,
     * because that method reloads from storage and would otherwise drop it.
     */
    private void addTokenAndFinish(String otpauth) {
        Token objToken = null;
        try {
            objToken = new Token(otpauth);

        } catch (Token.TokenUriInvalidException e) {
            objToken = null;
            e.printStackTrace();
        }
        if (objToken == null) {
            Utilidades.DialogoInfo(fragmentactivity, getString(R.string.atencion), getString(R.string.nosepudocompletaroperacion));
            return;
        }

        boolean encontrado = false;
        for (int i = 0; i < listaperfiles.size(); i++) {
            // The loop runs to the end even after a match; any single equal string is enough to
            // refuse the add.
            if (listaperfiles.get(i).cadena.contentEquals(otpauth)) {
                encontrado = true;
            }
        }

        if (!encontrado) {
            Perfil neoperfil = new Perfil(otpauth, objToken);
            Log.d(TAG, "perfil nuevo: " + objToken.getID());
            listaperfiles.add(neoperfil);

            // Must come before InicializaLista, which rereads the stored list.
            Utilidades.GrabaPerfiles(fragmentactivity, listaperfiles);

            InicializaLista();
            Log.d(TAG, "objeto token: " + objToken.getLabel());

            if (listaperfiles.size() > 0) {
                LayoutPerfilesVacio.setVisibility(View.GONE);
            }
        } else {
            Utilidades.DialogoInfo(fragmentactivity, getString(R.string.info), getString(R.string.perfilrepetido));
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume AutenticadorFragment");

        // Any exception from the preference read or the add is caught and only printed, so a bad
        // pending string cannot break resuming.
        try {
            SharedPreferences preferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

            String cadenaperfil = preferences.getString("cadenaperfil", null);
            // A pending profile string is added once, then overwritten with an empty string so the
            // next resume does not offer it again.
            if (Utilidades.CadenaValida(cadenaperfil)) {
                addTokenAndFinish(cadenaperfil);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("cadenaperfil", "");
                // commit writes synchronously, so the cleared value is stored before onResume
                // returns.
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops every pending countdown so no runnable touches row views after the fragment's view
        // is destroyed.
        handleresperatimer.removeCallbacksAndMessages(null);
    }

    /**
     * Binds each profile to a swipeable row showing its code and label, with a delete action
     * behind the swipe.
     */
    public class PerfilesAdapter extends RecyclerView.Adapter<PerfilesAdapter.ViewHolder> {

        // Clase base
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView textocodigo;
            TextView textodatos;
            TextView textosegundos;
            ImageView imagenrefresca;
            CircularProgressBar progresscodigo;
            RelativeLayout LayoutPerfil;
            RelativeLayout LayoutBorrarPerfil;
            SwipeLayout LayoutCompleto;

            public ViewHolder(View itemView) {
                super(itemView);
                textocodigo = (TextView) itemView.findViewById(R.id.textocodigo);
                textodatos = (TextView) itemView.findViewById(R.id.textodatos);
                textosegundos = (TextView) itemView.findViewById(R.id.textosegundos);
                imagenrefresca = (ImageView) itemView.findViewById(R.id.imagenrefresca);
                progresscodigo = (CircularProgressBar) itemView.findViewById(R.id.progresscodigo);
                LayoutPerfil = (RelativeLayout) itemView.findViewById(R.id.LayoutPerfil);
                LayoutBorrarPerfil = (RelativeLayout) itemView.findViewById(R.id.LayoutBorrarPerfil);
                LayoutCompleto = (SwipeLayout) itemView.findViewById(R.id.LayoutCompleto);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Infla la vista por código
            View itemview = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.elemento_perfil, parent, false);

            // Pasa la vista base a la clase base
            return new PerfilesAdapter.ViewHolder(itemview);
        }

        @Override
        public void onBindViewHolder(@NonNull final PerfilesAdapter.ViewHolder holder, final int position) {
            // Resets the swipe offset so a recycled row does not appear already swiped open.
            holder.LayoutCompleto.setOffset(0);

            String codigodigitos = Utilidades.FormatoToken(listaperfiles.get(position).tokenCode.getCurrentCode());

            // A row whose string contains "hotp" and whose formatted code is not valid gets codes
            // generated on the spot, then the code is read again.
            if (!Utilidades.CadenaValida(codigodigitos) && listaperfiles.get(position).cadena.contains("hotp")) {
                GeneraNuevoTokenSinTiempo(position);

                codigodigitos = Utilidades.FormatoToken(listaperfiles.get(position).tokenCode.getCurrentCode());
            }

            holder.textocodigo.setText(codigodigitos);
            holder.textocodigo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Copiar al portapapeles
                    ClipboardManager clipboard = (ClipboardManager) fragmentactivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Spaces are stripped before copying, so a displayed "123 456" is copied as
                    // "123456".
                    ClipData clip = ClipData.newPlainText("code", holder.textocodigo.getText().toString().replaceAll(" ", ""));
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(fragmentactivity, getString(R.string.codigocopiado), Toast.LENGTH_SHORT).show();
                }
            });

            holder.textodatos.setText(listaperfiles.get(position).token.getID());

            if (listaperfiles.get(position).cadena.contains("//totp")) {
                holder.imagenrefresca.setVisibility(View.GONE);

                holder.progresscodigo.setVisibility(View.VISIBLE);
                holder.textosegundos.setVisibility(View.VISIBLE);
                // The progress ring's maximum is the token period in seconds, for example 30.
                holder.progresscodigo.setProgressMax(listaperfiles.get(position).token.getPeriod());

                // The current progress is scaled by period/1000 and used as the seconds left. With
                // progress 500 and period 30: 500 * 30 / 1000 = 15, shown as "15s". Integer
                // division truncates, so 990 * 30 / 1000 = 29.
                final int val30 = listaperfiles.get(position).tokenCode.getCurrentProgress() * listaperfiles.get(position).token.getPeriod() / 1000;
                Log.d(TAG, "val30: " + val30);
                holder.progresscodigo.setProgress(val30);
                holder.textosegundos.setText(val30 + "s");


                // Removes any countdown still posted for this holder, so a recycled holder runs
                // only one chain at a time.
                handleresperatimer.removeCallbacksAndMessages(holder);

                // Kept only so the log can show the old and new code side by side once the period
                // ends.
                final String codigoanterior = codigodigitos;
                final Runnable r = new Runnable() {
                    public void run() {

                        try {
                            int restante = listaperfiles.get(position).tokenCode.getCurrentProgress() * listaperfiles.get(position).token.getPeriod() / 1000;
                            holder.textosegundos.setText(restante + "s");
                            holder.progresscodigo.setProgress(restante);
                            // While seconds remain, the runnable reposts itself one second ahead
                            // with the same holder token; at zero it reloads the list, which
                            // clears every chain and rebinds all rows with new codes.
                            if (restante > 0) {
                                handleresperatimer.postAtTime(this, holder, SystemClock.uptimeMillis() + 1000);
                            } else {
                                InicializaLista();

                                Log.d(TAG, "codigo anterior: " + codigoanterior + " - codigo nuevo: " + listaperfiles.get(position).tokenCode.getCurrentCode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // The first tick runs one second after binding, because the initial value was
                // already shown above.
                handleresperatimer.postAtTime(r, holder, SystemClock.uptimeMillis() + 1000);


            } else {
                // Non-TOTP rows show a refresh icon instead of the countdown and get new codes
                // only when tapped.
                holder.imagenrefresca.setVisibility(View.VISIBLE);

                holder.progresscodigo.setVisibility(View.GONE);
                holder.textosegundos.setVisibility(View.GONE);
            }

            // Tapping a non-TOTP row generates new codes, saves them and rebinds from this
            // position onward; tapping a TOTP row copies its code.
            holder.LayoutPerfil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Refescar el número
                    if (!listaperfiles.get(position).cadena.contains("//totp")) {
                        try {
                            Log.d(TAG, "Nuevo token: " + listaperfiles.get(position).token.getLabel());

                            listaperfiles.get(position).tokenCode = listaperfiles.get(position).token.generateCodes();
                            Log.d(TAG, "digitos: " + listaperfiles.get(position).tokenCode.getCurrentCode());

                            Utilidades.GrabaPerfiles(fragmentactivity, listaperfiles);

                            notifyItemRangeChanged(position, listaperfiles.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        //Copiar al portapapeles
                        ClipboardManager clipboard = (ClipboardManager) fragmentactivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("code", holder.textocodigo.getText().toString().replaceAll(" ", ""));
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(fragmentactivity, getString(R.string.codigocopiado), Toast.LENGTH_SHORT).show();

                    }
                }
            });
            holder.LayoutBorrarPerfil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Elimina el perfil
                    Log.d(TAG, "Elimina elemento " + position);
                    // Removes the profile by the position captured when the row was bound.
                    listaperfiles.remove(position); // Esto elimina el elemento que seleccionaste de la lista.
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, listaperfiles.size());

                    // Saves right after removal so a later reload from storage does not bring the
                    // profile back.
                    Utilidades.GrabaPerfiles(fragmentactivity, listaperfiles);

                    // Shows the empty-state layout once the last profile is gone, and hides it
                    // otherwise.
                    if (listaperfiles == null || (listaperfiles != null && listaperfiles.size() == 0)) {
                        //Muestra la interfaz de primera vez
                        LayoutPerfilesVacio.setVisibility(View.VISIBLE);
                    } else {
                        LayoutPerfilesVacio.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Generates new codes for one profile, saves the whole list and rebinds from that position
         * onward; any exception is only printed.
         */
        void GeneraNuevoTokenSinTiempo(int pos) {
            try {
                Log.d(TAG, "Nuevo token: " + listaperfiles.get(pos).token.getLabel());

                listaperfiles.get(pos).tokenCode = listaperfiles.get(pos).token.generateCodes();
                Log.d(TAG, "digitos: " + listaperfiles.get(pos).tokenCode.getCurrentCode());

                Utilidades.GrabaPerfiles(fragmentactivity, listaperfiles);

                notifyItemRangeChanged(pos, listaperfiles.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {

            // Returns 0 while the list is null, so the adapter never reads a missing list.
            if (listaperfiles != null) {
                return listaperfiles.size();
            } else {
                return 0;
            }
        }
    }

}
