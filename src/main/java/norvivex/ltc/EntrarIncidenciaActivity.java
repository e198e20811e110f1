/*
 * Shows a form for creating a ticket of the type passed in as JSON in the intent extra
 * "tipoticketing". The form has a title, a description, and three values (category, impact,
 * urgency) picked from server lists. Each picker opens a dialog and starts
 * TaskObtieneDatosSelector, which fetches the options in the background; a click on an option
 * stores it in categoria, impacto or urgencia. checkdatosBoton runs after every text change and
 * every pick, and enables bGuardar only when all five inputs are set. Pressing bGuardar runs
 * TaskCrearIncidencia, which builds an Incidencia, sends it, and on success sets the
 * "cerrarincidencia" preference before closing the screen.
 */
package norvivex.ltc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EntrarIncidenciaActivity extends AppCompatActivity {

    Context contexto;
    static String TAG="EntrarIncidenciaActivity";

    EditText editNomIncidencia, editDescIncidencia;
    TextView bGuardar;

    boolean enintranet=false;

    /**
     * Chooses the subtitle under the type name, incidencia when true and solicitud when false; it
     * defaults to true when the intent lacks the "esincidencia" extra.
     */
    boolean esincidencia=false;

    /**
     * categoria, impacto and urgencia stay null until chosen in the selector dialog, and
     * checkdatosBoton treats any null among them as an incomplete form.
     */
    Utilidades.TiposTicketing tiposTicketing, categoria=null, impacto=null, urgencia=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entrar_incidencia);
        contexto=this;
        // Portrait is locked only when the screen_type resource reads "phone"; any other value
        // leaves rotation free.
        if (getString(R.string.screen_type).contentEquals("phone"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        String jsontipo=getIntent().getStringExtra("tipoticketing");
        Log.d(TAG,"json tipo: "+jsontipo);
        // Gson fills tiposTicketing only when CadenaValida accepts the extra; its Id and Name
        // later feed the title, the image, the selector path and the new ticket's type.
        if (Utilidades.CadenaValida(jsontipo))
        {
            Gson gson=new Gson();
            tiposTicketing=gson.fromJson(jsontipo, Utilidades.TiposTicketing.class);
        }

        // Both flags default to true when the extra is absent.
        esincidencia=getIntent().getBooleanExtra("esincidencia",true);

        enintranet=getIntent().getBooleanExtra("esintranet",true);



        Utilidades.TextoBarraEstado(this,false);

        editNomIncidencia=(EditText)findViewById(R.id.editNomIncidencia);

        editDescIncidencia=(EditText)findViewById(R.id.editDescIncidencia);

        // Both watchers re-check the button in afterTextChanged, so it follows every edit,
        // including deletions that empty a field.
        editNomIncidencia.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkdatosBoton();
            }
        });

        editDescIncidencia.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkdatosBoton();
            }
        });


        ImageView bAtras=(ImageView)findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        String titulotipo=Utilidades.getNameIncidencia(tiposTicketing.Name);
        TextView textoTpo=(TextView)findViewById(R.id.TextoTpo);
        textoTpo.setText(titulotipo);

        TextView textoTipo=(TextView)findViewById(R.id.TextoDescripcionTipo);

        if (esincidencia)
        {
            textoTipo.setText(getString(R.string.incidencia));
        }
        else
        {
            textoTipo.setText(getString(R.string.solicitud));
        }

        bGuardar=(TextView)findViewById(R.id.bGuardar);
        // The button starts in the same disabled, half-transparent state that checkdatosBoton uses
        // for an incomplete form, because no values are picked yet.
        bGuardar.setEnabled(false);
        bGuardar.setAlpha((float) 0.5);
        bGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built on each click because an AsyncTask instance can be executed
                // only once; the empty string argument is not read by doInBackground.
                TaskCrearIncidencia crearIncidencia=new TaskCrearIncidencia();
                crearIncidencia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
            }
        });

        TextView textocategoria=(TextView)findViewById(R.id.textocategoria);
        textocategoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The codes 0, 1 and 2 mean category, impact and urgency, both in
                // DialogoSelector's title switch and in the selector's click handler.
                DialogoSelector(0);
            }
        });

        TextView textoimpacto=(TextView)findViewById(R.id.textoimpacto);
        textoimpacto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogoSelector(1);
            }
        });

        TextView textourgencia=(TextView)findViewById(R.id.textourgencia);
        textourgencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogoSelector(2);
            }
        });

        Bitmap imagenTipo=Utilidades.ObtieneImagenTicketing(contexto,tiposTicketing.Id);

        ImageView imageView=(ImageView)findViewById(R.id.imagentipo);

        // If no bitmap is found, the image from the layout stays in place.
        if (imagenTipo!=null)
        {
            imageView.setImageBitmap(imagenTipo);
        }

    }

    /**
     * Enables bGuardar at full opacity only when all three picks are set and both text fields pass
     * CadenaValida; otherwise it disables the button and sets alpha 0.5.
     */
    void checkdatosBoton()
    {
        boolean activo;

        // Example: category, impact and urgency are picked and the title is "Printer", but the
        // description is empty, so activo is false and the button stays disabled.
        if (categoria!=null && impacto!=null && urgencia!=null && Utilidades.CadenaValida(editNomIncidencia.getText().toString())
                &&
        Utilidades.CadenaValida(editDescIncidencia.getText().toString()))
        {
            activo=true;
        }
        else
        {
            activo=false;
        }

        if (activo)
        {
            bGuardar.setEnabled(true);
            bGuardar.setAlpha((float) 1.0);
        }
        else
        {
            bGuardar.setEnabled(false);
            bGuardar.setAlpha((float) 0.5);
        }
    }

    /**
     * Builds a fresh selector dialog, stores it in the shared dialogSelector field, starts the
     * background fetch of options for the given code, and shows the dialog while the list loads.
     */
    void DialogoSelector(int tipo)
    {
        dialogSelector=new Dialog(contexto,R.style.CustomDialog);

        dialogSelector.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSelector.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogSelector.setContentView(R.layout.selector_caracteristica_incidencia);

        // With neither cancel path enabled, the dialog closes only through the close image or a
        // pick in the list.
        dialogSelector.setCancelable(false);
        dialogSelector.getContext();

        dialogSelector.setCanceledOnTouchOutside(false);

        TextView textoTitulo=(TextView)dialogSelector.findViewById(R.id.textotituloselector);
        String textotitulo="";
        // An unexpected code leaves the title empty.
        switch (tipo)
        {
            case 0:
                textotitulo=getString(R.string.categoria);
                break;
            case 1:
                textotitulo=getString(R.string.impacto);
                break;
            case 2:
                textotitulo=getString(R.string.urgencia);
                break;
        }

        textoTitulo.setText(textotitulo);

        ImageView imagencerrar=(ImageView)dialogSelector.findViewById(R.id.imagencerrarselector);
        imagencerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSelector.dismiss();
            }
        });

        String path= Utilidades.ObtienePathTicketing(contexto,tiposTicketing.Id);

        Log.d(TAG,"TaskObtieneDatosSelector path: "+path);

        // The task must be created after dialogSelector is assigned, because its progressCarga
        // field initializer looks up the progress bar in dialogSelector at construction time.
        TaskObtieneDatosSelector obtienedatosSelector=new TaskObtieneDatosSelector(tipo,path);
        obtienedatosSelector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");


        // The dialog appears at once with the progress bar visible; the list is filled later in
        // onPostExecute.
        dialogSelector.show();
    }

    /**
     * Each DialogoSelector call overwrites this field. The task and the list listeners read the
     * field itself, not a captured copy, so they act on the most recently built dialog.
     */
    Dialog dialogSelector;

    /**
     * Loads the options for one picker (code 0, 1 or 2) from the ticket type's path. It fills the
     * dialog's list and turns a click into the matching stored pick.
     */
    class TaskObtieneDatosSelector extends AsyncTask<String,Void,String>
    {

        List<Utilidades.TiposTicketing> lista;

        int tipo;

        String path;

        /**
         * Field initializers run in the constructor on the UI thread, so the bar belongs to the
         * dialog current when the task is created.
         */
        ProgressBar progressCarga=(ProgressBar)dialogSelector.findViewById(R.id.progressCarga);

        TaskObtieneDatosSelector(int tipo, String path)
        {
            this.tipo=tipo;
            this.path=path;
        }

        @Override
        protected void onPreExecute() {
            progressCarga.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String token=Utilidades.ObtieneTokenTicketing();

            // A null result triggers exactly one retry with a freshly requested token; if that
            // also returns null, lista stays null.
            lista=Utilidades.ObtieneDatosSelector(token,tipo,path);

            if (lista==null)
            {
                //probar de nuevo
                lista=Utilidades.ObtieneDatosSelector(Utilidades.ObtieneTokenTicketing(),tipo,path);
            }

            // The outcome travels through the lista field, so the returned value is unused.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // When both attempts fail, an info dialog explains why, choosing between no internet
            // and a failed request via checkConex. The selector stays open with the progress bar
            // hidden and no list.
            if (lista==null)
            {
                if (Utilidades.checkConex(contexto)==Utilidades.NOINTERNET)
                {
                    Utilidades.DialogoInfo(contexto,getString(R.string.info),getString(R.string.sinconexionainternet));
                }
                else
                {
                    Utilidades.DialogoInfo(contexto,getString(R.string.info),getString(R.string.nohasidoposiblerealizarpeticion));
                }
                progressCarga.setVisibility(View.GONE);
                return;
            }

            ListView listaSelector=(ListView)dialogSelector.findViewById(R.id.ListaTipos);

            ListaSelectorAdapter listaAdapter=new ListaSelectorAdapter(lista);


            listaSelector.setAdapter(listaAdapter);

            // position indexes lista directly; the adapter draws rows in lista's order, so each
            // row maps to the same element.
            listaSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The task's tipo decides which field gets the pick. The matching label then
                    // shows the item's name, and the button is re-checked before the dialog is
                    // dismissed.
                    switch (tipo)
                    {
                        case 0:
                            categoria=lista.get(position);
                            TextView textocategoria=(TextView)findViewById(R.id.textocategoria);
                            String textoelem= Utilidades.getNameIncidencia(categoria.Name);
                            textocategoria.setText(textoelem);
                            checkdatosBoton();
                            break;
                        case 1:
                            impacto=lista.get(position);
                            TextView textoimpacto=(TextView)findViewById(R.id.textoimpacto);
                            textoelem= Utilidades.getNameIncidencia(impacto.Name);
                            textoimpacto.setText(textoelem);
                            checkdatosBoton();
                            break;
                        case 2:
                            urgencia=lista.get(position);
                            TextView textourgencia=(TextView)findViewById(R.id.textourgencia);
                            textoelem= Utilidades.getNameIncidencia(urgencia.Name);
                            textourgencia.setText(textoelem);
                            checkdatosBoton();
                            break;
                    }
                    dialogSelector.dismiss();
                }
            });

            progressCarga.setVisibility(View.GONE);
        }
    }

    /**
     * Draws one row per option, showing the name from getNameIncidencia.
     */
    public class ListaSelectorAdapter extends BaseAdapter {

        LayoutInflater layoutInflater=LayoutInflater.from(contexto);
        List<Utilidades.TiposTicketing> lista;

        public ListaSelectorAdapter(List<Utilidades.TiposTicketing> lista)
        {
            this.lista=lista;
        }

        @Override
        public int getCount() {
            return lista.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View myView=layoutInflater.inflate(R.layout.elemento_selector_incidencias, null);

            String textoelem= Utilidades.getNameIncidencia(lista.get(position).Name);

            TextView textotipo=(TextView)myView.findViewById(R.id.textotipo);
            textotipo.setText(textoelem);

            LinearLayout layouttipo=(LinearLayout) myView.findViewById(R.id.LayoutNombreSelector);

            // An inactive option hides its name layout, but the row itself stays in the list, so
            // positions still match lista.
            if (lista.get(position).Inactive)
            {
                layouttipo.setVisibility(View.GONE);
            }
            else
            {
                layouttipo.setVisibility(View.VISIBLE);
            }

            return myView;
        }
    }

    /**
     * Builds the ticket from the form, the stored user and server lookups, sends it on a worker
     * thread, and reports the outcome on the UI thread.
     */
    class TaskCrearIncidencia extends AsyncTask<String,Void,String>
    {

        ProgressDialog progress;
        /**
         * Set in doInBackground and read in onPostExecute.
         */
        boolean resultado;

        @Override
        protected void onPreExecute() {
            // An indeterminate, non-cancellable dialog covers the screen until onPostExecute
            // dismisses it, in either outcome.
            progress = ProgressDialog.show(contexto, "",
                    getString(R.string.enviando), true);
        }

        @Override
        protected String doInBackground(String... params) {

            // One token serves the user lookup, the technician lookup and the create call.
            String token=Utilidades.ObtieneTokenTicketing();

            Utilidades.Incidencia incidencia=new Utilidades.Incidencia();
            incidencia.Title=editNomIncidencia.getText().toString();
            incidencia.Description=editDescIncidencia.getText().toString();

            // Newlines become <br> before the footer is appended, so the footer's own \n\n
            // separators are left as plain newlines.
            incidencia.Description=incidencia.Description.replaceAll("\n","<br>");

            // A device language of "es" picks the Spanish footer; any other language gets the
            // English one.
            if (Locale.getDefault().getLanguage().toLowerCase().contentEquals("es"))
            {
                incidencia.Description+="\n\nTicket creado mediante la APP corporativa por [correo electrónico y/o username].";
            }
            else
            {
                incidencia.Description+="\n\nTicket created through the corporate APP by [correo electrónico y/o username].";
            }

            // Local time with a literal T between date and time and no zone offset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            Calendar cal = Calendar.getInstance();
            incidencia.CreationDate=sdf.format(cal.getTime());

            Usuario usuario = Utilidades.RecuperaUsuario(contexto);

            // The user id is looked up with usuario.email even when that email is not a valid
            // string.
            String id_usuario= Utilidades.ObtieneIdUsuario(token, usuario.email);

            String desc_usuario="";

            // Both email and username give "[email - username]", only one gives just that value in
            // brackets, and neither leaves desc_usuario empty. Example: username "user1" with no
            // email gives "[user1]".
            if (Utilidades.CadenaValida(usuario.email) && Utilidades.CadenaValida(usuario.username))
            {
                desc_usuario="["+usuario.email+" - "+usuario.username+"]";
            }
            else if (Utilidades.CadenaValida(usuario.email) && !Utilidades.CadenaValida(usuario.username))
            {
                desc_usuario="["+usuario.email+"]";
            }
            else if (!Utilidades.CadenaValida(usuario.email) && Utilidades.CadenaValida(usuario.username))
            {
                desc_usuario="["+usuario.username+"]";
            }
            // With a user description, the bracketed marker in the footer is replaced by it;
            // without one, the description is rebuilt from the field and the footer is dropped
            // entirely.
            if (Utilidades.CadenaValida(desc_usuario))
            {
                incidencia.Description=incidencia.Description.replace("[correo electrónico y/o username]",desc_usuario);
            }
            else
            {
                incidencia.Description=editDescIncidencia.getText().toString().replaceAll("\n","<br>");
            }

            Log.d(TAG,"Description: "+incidencia.Description);

            String id_tecnico = Utilidades.ObtieneIdTecnico(token);
            // The creator id is set only when the technician lookup returns a valid string;
            // otherwise it keeps Incidencia's default.
            if (Utilidades.CadenaValida(id_tecnico))
            {
                Log.d(TAG,"id_tecnico: "+id_tecnico);
                incidencia.PawSvcAuthUsers_idCreator = id_tecnico;
            }

            incidencia.PanUsers_idSource = id_usuario;
            incidencia.PadTypes_id = tiposTicketing.Id;
            // categoria, impacto and urgencia are non-null here, because bGuardar can only be
            // enabled by checkdatosBoton once all three are picked.
            incidencia.PadCategories_id=categoria.Id;
            incidencia.PadImpacts_id=impacto.Id;
            incidencia.PadUrgencies_id=urgencia.Id;

            Gson json = new Gson();
            // Gson is used here only to log the outgoing ticket.
            Log.d(TAG, "json crear incidencia:" + json.toJson(incidencia));

            resultado = Utilidades.CrearIncidencia(incidencia, token);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!resultado)
            {
                Utilidades.DialogoInfo(contexto,getString(R.string.info), getString(R.string.nohasidoposiblerealizarpeticion));
            }
            else
            {
                AlertDialog.Builder builder=new AlertDialog.Builder(contexto);

                String msgpeticionenviada=getString(R.string.peticionenviada);

                builder.setMessage(msgpeticionenviada);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "cerrarincidencia" flag is written to the "preferencias" store
                        // before finish(). apply() commits it in memory at once and writes to disk
                        // in the background.
                        SharedPreferences sharedPref = contexto.getSharedPreferences("preferencias",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=sharedPref.edit();
                        editor.putBoolean("cerrarincidencia",true);
                        editor.apply();

                        finish();
                    }
                });

                // A custom title view gives a centered, bold, 20-size black heading, with padding
                // converted from dp to pixels.
                TextView titulo=new TextView(contexto);
                String dialog_title=getString(R.string.info);
                titulo.setText(dialog_title);
                titulo.setGravity(Gravity.CENTER);
                titulo.setTextSize(20);
                titulo.setTextColor(Color.BLACK);
                titulo.setTypeface(null, Typeface.BOLD);
                titulo.setPadding(Utilidades.convertDpToPixel(contexto,5), Utilidades.convertDpToPixel(contexto,15), Utilidades.convertDpToPixel(contexto,5), 0);
                builder.setCustomTitle(titulo);

                AlertDialog alertDialog=builder.show();

                // The message view is looked up after show(), since the dialog's content exists
                // only once it is shown; it is then centered.
                TextView textomensaje=(TextView)alertDialog.findViewById(android.R.id.message);
                textomensaje.setGravity(Gravity.CENTER);
            }

            // The progress dialog is dismissed after the result dialog is shown, in both branches.
            progress.dismiss();
        }
    }

}
