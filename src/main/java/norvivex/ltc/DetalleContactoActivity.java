/*
 * Shows a contact's detail screen and handles the results that change its profile photo. onCreate
 * parses the user JSON from the launching intent and hands the same string to a
 * DetalleContactoFragment, which every later callback and task reaches through fragdetalle. A
 * camera result goes through ModificaFotoTask, which only shows a progress dialog before starting
 * TaskEnviarImagen on a fixed cache file. A gallery pick resolves a file path and starts
 * TaskEnviarImagen directly. The upload task retries, then refreshes the fragment on success or
 * asks for a new token on failure.
 */
package norvivex.ltc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

public class DetalleContactoActivity extends AppCompatActivity {
    static String TAG = "DetalleContactoActivity";
    DetalleContactoFragment fragdetalle;
    Context contexto;
    /**
     * Parsed copy of the intent's user; ActualizaUsuarioTask replaces it with the copy fetched
     * from the service.
     */
    Usuario usuario;
    public ImageView bActualizar;

    /**
     * Read from the intent extra; when true, onResume refreshes the fragment's image and user on
     * every resume.
     */
    boolean es_usuario_logueado = false;

    /**
     * Activity-level token, read and filled only by ActualizaUsuarioTask; TaskEnviarImagen
     * declares its own field of the same name, which hides this one inside that task.
     */
    String token = null;

    /**
     * Its callback only logs, so the Uri returned by the photo picker is not kept anywhere.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactos_detalle_activ);
        contexto = this;

        // Replaces the process VM policy with one built with no detections enabled, so nothing set
        // earlier stays active.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        if (getString(R.string.screen_type).contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // registerForActivityResult must be called before the activity is started, which is why it
        // sits in onCreate.
        pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        // Callback is invoked after the user selects a media item or closes the
                        // photo picker.
                        Log.d("PhotoPicker", "galeria - retorno callback");
                    }
                });

        Utilidades.TextoBarraEstado(this, false);
        Utilidades.CambiaColorBarraEstado(contexto, "#FFFFFF");
        // Expects a "usuario" JSON string and an "es_usuario_logueado" boolean; a missing boolean
        // reads as false.
        Bundle extras = getIntent().getExtras();

        //Obtiene el usuario deserializado
        String usuariostring = extras.getString("usuario");
        es_usuario_logueado = extras.getBoolean("es_usuario_logueado");
        Gson gson = new Gson();
        Type type_usuario = new TypeToken<Usuario>(){}.getType();
        usuario = gson.fromJson(usuariostring, type_usuario);

        // The fragment receives the raw JSON string rather than the parsed Usuario object.
        fragdetalle = DetalleContactoFragment.newInstance(usuariostring, es_usuario_logueado);
        // commitAllowingStateLoss lets the commit go through even after state has been saved, at
        // the cost of the transaction not being restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentcontactodetalle, fragdetalle, "DetalleContactoFragment")
                .commitAllowingStateLoss();

        ImageView bAtras = (ImageView)findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DetalleContactoActivity.this.finish();
            }
        });
    }

    @Override
    public void onResume()
    {  // After a pause OR at startup
        super.onResume();

        if (es_usuario_logueado) {
            Log.d(TAG, "Refresca usuario");
            fragdetalle.RefrescaImagen();
            fragdetalle.RefrescaUsuario();
        }
    }

    /**
     * Same refresh as onResume but without the login check.
     */
    void ActualizaFoto()
    {
        fragdetalle.RefrescaImagen();
        fragdetalle.RefrescaUsuario();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult - requestCode == " + requestCode);
        // Camera result: the photo is expected in the cache file contactoimagen.jpg, the same path
        // the upload task later reloads for display.
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            Log.d(TAG, "onActivityResult - Camara");

            String destino = this.getExternalCacheDir().getAbsolutePath() + "/" + "contactoimagen.jpg";

            new ModificaFotoTask(destino).execute();
            return;
        }
        // Gallery result: both OK and the gallery request code are required, so a cancelled
        // gallery pick that still carries data falls through to the last branch.
        if (resultCode == Activity.RESULT_OK && requestCode == 222) {
            Log.d(TAG, "onActivityResult - Galeria");
            if (data != null) {
                try {
                    Uri imageFileUri = data.getData();
                    // The MediaStore DATA column yields a filesystem path, and only the first row
                    // of the cursor is read.
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(imageFileUri, filePath, null, null, null);
                    cursor.moveToFirst();
                    String imagePath;
                    try {
                        imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                    } finally {
                        cursor.close();
                    }

                    // A null Uri, a missing row or a null path throws inside this try and ends in
                    // the failure dialog instead of an upload.
                    new TaskEnviarImagen(new File(imagePath)).execute();

                } catch (Exception e) {
                    e.printStackTrace();
                    Utilidades.DialogoInfo(contexto, getString(R.string.atencion), getString(R.string.nosepudocompletaroperacion));
                }
            }
            return;
        }
        // Handled whatever the result code is; only RESULT_OK opens AutenticadorActivity with
        // esintranet set to false.
        if (requestCode == 555)
        {
            //Usuario no registrado, obtiene el resultado del logueo y lanza el autenticador
            if (resultCode == Activity.RESULT_OK) {
                Intent in = new Intent(contexto, AutenticadorActivity.class);
                in.putExtra("esintranet", false);
                contexto.startActivity(in);
            }
            else { // Result was a failure
                String errorMessage = getString(R.string.falloautenticacion);
                Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
            return;
        }

        if (requestCode == Utilidades.ADD_TO_GOOGLE_WALLET_REQUEST_CODE) {
            Log.d(TAG, "onActivityResult - google wallet");
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Pass was successfully saved
                    Log.d(TAG, "Pass saved successfully");
                    break;
                case Activity.RESULT_CANCELED:
                    // Save canceled
                    Log.d(TAG, "Save operation canceled");
                    break;
                // Result code 2 is the error case; the message is read from the
                // "extra_api_error_message" extra when data is present.
                case 2:
                    // Handle the error
                    if (data != null) {
                        String errorMessage = data.getStringExtra("extra_api_error_message");
                        Log.d(TAG, errorMessage);
                    }
                    break;
                default:
                    // Handle unexpected (non-API) exceptions
                    Log.d(TAG, "Handle unexpected (non-API) exception");
            }
            return;
        }

        // Fallback for any other request code that returns data: the data is treated as a picked
        // image, and failures here are only logged.
        if (data != null) {
            Log.d(TAG, "onActivityResult - ultimo caso - seleccionar imagen nuevo");
            try {
                Uri imageFileUri = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageFileUri, filePath, null, null, null);
                cursor.moveToFirst();
                String imagePath;
                try {
                    imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                } finally {
                    cursor.close();
                }

                new TaskEnviarImagen(new File(imagePath)).execute();

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "onActivityResult - ultimo caso - seleccionar imagen nuevo - fallo");
            }
        }

    }

    /**
     * doInBackground does no work and returns null, so the task's effect is a progress dialog
     * followed by starting the upload on path.
     */
    class ModificaFotoTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        String path;

        ModificaFotoTask(String path){
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(contexto, "", "Procesando imagen...", true);
        }

        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();
            new TaskEnviarImagen(new File(path)).execute();
        }

        @Override
        protected String doInBackground(String... strUrl) {
            return null;
        }
    }

    /**
     * Uploads file, then updates the fragment's preview and user, or shows an error and requests a
     * fresh token.
     */
    class TaskEnviarImagen extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        File file;
        /**
         * Set from the background thread and read in onPostExecute; it stays false when the token
         * is invalid or every attempt fails.
         */
        boolean enviook = false;
        String token =null;

        TaskEnviarImagen(File file){
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(contexto, "", getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();
            if (enviook) {

                // The preview is always decoded from the cache file contactoimagen.jpg, whichever
                // file was uploaded.
                String destino =getExternalCacheDir().getAbsolutePath()+"/"+"contactoimagen.jpg";
                file = new File(destino);
                ImageView imgFoto = (ImageView) fragdetalle.vista.findViewById(R.id.imagencontacto); // referencia a la imagen
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgFoto.setImageBitmap(bmp);

                fragdetalle.RefrescaUsuario();

                Utilidades.Estadisticas(contexto, "Imagen de usuario - Upload", null);

            }
            else
            {
                Utilidades.DialogoInfo(contexto, getString(R.string.atencion), getString(R.string.nosepudocompletaroperacion));

                // Stored email and pass (empty when absent) are passed to ObtieneToken so a later
                // attempt can use a new token.
                SharedPreferences settings = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                String email = settings.getString("email", "");
                String pass = settings.getString("pass", "");
                Utilidades.ObtieneToken(contexto, email, pass, false);
            }
        }

        @Override
        protected String doInBackground(String... strUrl) {

            try {
                SharedPreferences settings = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                token = settings.getString("mitoken", "");

                // An invalid stored token returns at once, which leaves enviook false and leads to
                // the failure branch.
                if (Utilidades.CadenaValida(token)) {
                    Log.d(TAG, "token obtenido nuevo");
                }
                else {
                    return null;
                }

                // Retry trace: the first call happens before the loop, then each failed loop call
                // increments x; the sixth loop call makes x 6 and returns. That gives up to 7
                // upload calls in total, with 500 ms sleeps after the first five failed loop
                // calls, about 2.5 s.
                int x=0;
                enviook = Utilidades.SubirImagen(contexto, file, token, fragdetalle.imageLoader);
                while (enviook==false)
                {
                    Log.d(TAG, "Intento SubirImagen");
                    enviook = Utilidades.SubirImagen(contexto, file, token, fragdetalle.imageLoader);
                    if(++x>5)
                        return null;
                    if (!enviook)
                        Thread.sleep(500);
                }

                } catch (Exception e) {
                e.printStackTrace();
            }



            return null;
        }
    }



    /**
     * Fetches the current user from the service in the background and, when one comes back, saves
     * it and pushes it into the activity and the fragment.
     */
    class ActualizaUsuarioTask extends AsyncTask<String, Void, String> {

        Usuario usuario_actualizado =  null;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result from ObtieneUsuario leaves the saved user, the activity and the
            // fragment unchanged.
            if (usuario_actualizado!=null) {
                Log.d(TAG, "usuario actualizado: " + usuario_actualizado.name);
                Utilidades.GrabaUsuario(contexto, usuario_actualizado);
                usuario = usuario_actualizado;
                fragdetalle.usuario = usuario_actualizado;
                if (fragdetalle!=null)
                {
                    fragdetalle.RefrescaImagen();
                }
            }

        }

        @Override
        protected String doInBackground(String... strUrl) {

            Log.d(TAG, "ActualizaUsuarioTask");

            Usuario usuario = Utilidades.RecuperaUsuario(contexto);

            // The activity token is filled from preferences only once, and only when the stored
            // value passes CadenaValida; otherwise it stays null for the request.
            if (token==null)
            {
                SharedPreferences settings = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                try {
                    String atoken = settings.getString("mitoken", "");

                    if (Utilidades.CadenaValida(atoken)) {
                        token = atoken;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Obtiene el usuario del servicio
            usuario_actualizado = Utilidades.ObtieneUsuario(contexto, usuario.username, token);

            return null ;
        }
    }

}
