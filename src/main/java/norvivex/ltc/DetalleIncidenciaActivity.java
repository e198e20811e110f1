/*
 * Shows the details of one incident, which arrives as JSON in the launching intent. The code,
 * date, title, description and status fields are filled at once, while the category, impact and
 * urgency labels are loaded on a background thread. onCreate decodes the incident into the shared
 * incidencia field, fills the views and schedules a delayed check that collapses long descriptions
 * to three lines with a toggle. It then starts TaskObtieneDatosIncidencia, which reads incidencia
 * in doInBackground and writes its three labels in onPostExecute. Tapping the status opens
 * DetalleEstadoIncidenciaActivity with the incident serialized again and the intranet flag passed
 * along.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

public class DetalleIncidenciaActivity extends AppCompatActivity {


    static String TAG="DetalleIncidenciaActivity";
    Context contexto;

    /**
     * Stays null when the "incidencia" extra fails CadenaValida. The display code below checks for
     * null before reading fields, and the background task returns early on null.
     */
    Utilidades.DatosIncidencia incidencia;
    /**
     * Overwritten in onCreate from the "esintranet" extra, which defaults to true when absent, and
     * passed on unchanged to the status screen.
     */
    boolean enintranet=false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detalle_incidencia);

        contexto=this;

        // Only layouts whose screen_type resource is "phone" are locked to sensor portrait; other
        // screen types keep free rotation.
        if (getString(R.string.screen_type).contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        enintranet = getIntent().getBooleanExtra("esintranet", true);

        String json = getIntent().getStringExtra("incidencia");

        // Gson maps the JSON properties onto DatosIncidencia fields by name, so a property with no
        // matching field is simply not set.
        if (Utilidades.CadenaValida(json))  incidencia = new Gson().fromJson(json, Utilidades.DatosIncidencia.class);

        Utilidades.TextoBarraEstado(this, false);

        ImageView bAtras = (ImageView) findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Usuario usuario= Utilidades.RecuperaUsuario(contexto);

        TextView textousuario = (TextView) findViewById(R.id.textousuario);
        textousuario.setText(usuario.name);

        final TextView textocodigo = (TextView) findViewById(R.id.textocodigo);
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.Code)) textocodigo.setText(incidencia.Code);
        else textocodigo.setText("");

        final TextView textofecha = (TextView) findViewById(R.id.textofecha);
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.CreationDate))  textofecha.setText(Utilidades.ConvertirFechaServicio(incidencia.CreationDate));
        else textofecha.setText("");

        final TextView textotitulo = (TextView) findViewById(R.id.textotitulo);
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.Title))  textotitulo.setText(incidencia.Title);
        else textotitulo.setText("");

        final TextView textodescripcion = (TextView) findViewById(R.id.textodescripcion);

        if (incidencia!=null && Utilidades.CadenaValida(incidencia.Description))  {
            // The description starts transparent so it is never seen at full height before the
            // delayed runnable below counts its lines, clamps it to three lines and restores alpha
            // to 1.
            textodescripcion.setAlpha(0);
            textodescripcion.setText(Html.fromHtml(incidencia.Description));
        }
        else textodescripcion.setText("");

        final ImageView bAgrandarDescripcion = (ImageView) findViewById(R.id.bAgrandarDescripcion);
        bAgrandarDescripcion.setVisibility(View.GONE);
        final TextView textoagrandar = (TextView) findViewById(R.id.textoagrandar);


        // getLineCount reports 0 until the view has been laid out, so the count is read after a
        // 300 ms delay. For example, a description wrapping to 5 lines shows the toggle and is
        // clamped to 3, while one of 2 lines hides it.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                try {
                 if (textodescripcion.getLineCount()<=3)   bAgrandarDescripcion.setVisibility(View.GONE);
                 else  bAgrandarDescripcion.setVisibility(View.VISIBLE);

                        Log.d(TAG, "textodescripcion.getLineCount(): " +textodescripcion.getLineCount());

                    textodescripcion.setMaxLines(3);
                    textodescripcion.setAlpha(1);
                } catch (Exception e) {
                    e.printStackTrace();

                    // If measuring fails, the description is left expanded up to 100 lines and the
                    // toggle stays hidden.
                    textodescripcion.setMaxLines(100);
                    bAgrandarDescripcion.setVisibility(View.GONE);
                }
                // The caption copies the arrow's visibility so both appear or disappear together.
                textoagrandar.setVisibility(bAgrandarDescripcion.getVisibility());

            }
        }, 300);


        bAgrandarDescripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A count of exactly 3 is taken as the collapsed state, so the first tap expands
                // to 100 lines and shows "see less". Any other count collapses back to three lines
                // with "see more".
                if (textodescripcion.getLineCount()==3) {

                    textodescripcion.setMaxLines(100);
                    bAgrandarDescripcion.setImageResource(R.drawable.arriba);
                    textoagrandar.setText(R.string.vermenos);
                }

                else {
                    textodescripcion.setMaxLines(3);

                    bAgrandarDescripcion.setImageResource(R.drawable.abajo);
                    textoagrandar.setText(R.string.vermas);
                }


            }
        });


        final TextView textoestado = (TextView) findViewById(R.id.textoestado);
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.Status)) {

            textoestado.setText(incidencia.Status);
        }
        else textoestado.setText("");


        textoestado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The incident is serialized again with Gson because extras carry it as a string,
                // as in the intent that opened this screen.
                Intent a = new Intent(contexto,DetalleEstadoIncidenciaActivity.class);
                a.putExtra("esintranet",enintranet);
                a.putExtra("incidencia", (new Gson()).toJson(incidencia));
                contexto.startActivity(a);

            }
        });

        TaskObtieneDatosIncidencia taskObtieneDatosIncidencia= new TaskObtieneDatosIncidencia();
        // The task runs on the shared thread pool instead of the default serial executor, so it
        // does not wait behind other AsyncTasks.
        taskObtieneDatosIncidencia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    protected void onResume() {
        super.onResume();


    }



    class TaskObtieneDatosIncidencia extends AsyncTask<String, Void, String> {


        /**
         * These start empty so onPostExecute shows blank labels when an id is missing or the task
         * returns early.
         */
        String categoria="",impacto="",urgencia="";



        /**
         * This initializer runs when the task is constructed in onCreate, after setContentView, so
         * the lookup finds the inflated progress bar.
         */
        ProgressBar progressincidencias=(ProgressBar)findViewById(R.id.progressincidencias);

        @Override
        protected void onPreExecute() {
            progressincidencias.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... urls) {

            // With no incident the three labels stay empty, but onPostExecute still runs and hides
            // the progress bar.
            if (incidencia==null) return null;

            // A single token is fetched once and shared by all of the lookup requests below,
            // including the retries.
            String token=Utilidades.ObtieneTokenTicketing();

            // Each lookup is retried once if the first request returns nothing
            if (Utilidades.CadenaValida(incidencia.PadCategories_id)) {
                categoria=Utilidades.ObtieneCategoriaIncidencia(token,incidencia.PadCategories_id);
                if (!Utilidades.CadenaValida(categoria)) {
                    categoria=Utilidades.ObtieneCategoriaIncidencia(token,incidencia.PadCategories_id);
                }
            }

            if (Utilidades.CadenaValida(incidencia.PadImpacts_id)) {
                impacto=Utilidades.ObtieneImpactoIncidencia(token,incidencia.PadImpacts_id);
                if (!Utilidades.CadenaValida(impacto)) {
                    impacto=Utilidades.ObtieneImpactoIncidencia(token,incidencia.PadImpacts_id);
                }
            }

            if (Utilidades.CadenaValida(incidencia.PadUrgencies_id)) {
                urgencia=Utilidades.ObtieneUrgenciasIncidencia(token,incidencia.PadUrgencies_id);
                if (!Utilidades.CadenaValida(urgencia)) {
                    urgencia=Utilidades.ObtieneUrgenciasIncidencia(token,incidencia.PadUrgencies_id);
                }
            }


            return null;
        }

       /**
        * Runs on the UI thread after doInBackground has finished, so the three strings it wrote
        * are complete before they are shown.
        */
       protected void onPostExecute(String result) {

           final TextView textocategoria = (TextView) findViewById(R.id.textocategoria);
           textocategoria.setText(categoria);

           final TextView textourgencia = (TextView)findViewById(R.id.textourgencia);
           textourgencia.setText(urgencia);

           final TextView textoimpacto = (TextView) findViewById(R.id.textoimpacto);
           textoimpacto.setText(impacto);
           // The progress bar is hidden whether or not any lookup returned a value.
           progressincidencias.setVisibility(View.GONE);

       }
    }

}
