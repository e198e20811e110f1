/*
 * Shows one remote image full screen, with a shared-element transition from the caller's
 * thumbnail, and can let the user pick a replacement image to upload. start puts the URL and an
 * edit flag into the intent. onCreate loads a "medium" variant of the URL at once and the full URL
 * half a second later into the same view, hiding the spinner when the second load ends. A chosen
 * or captured image comes back through onActivityResult, which resolves it to a file and hands it
 * to TaskEnviarImagen. That task uploads the file with a stored token and retries, then either
 * closes the screen or shows an error and asks for a fresh token.
 */
package norvivex.ltc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ActivityFullFoto extends AppCompatActivity {

    static String TAG = "ActivityFullFoto";

    /**
     * Intent extra keys, written by start and read in onCreate; the transition name must be the
     * same on the caller's view and on imagendialogo for the animation to pair them.
     */
    private static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final String EXTRA_EDITAR = "EXTRA_EDITAR";

    private static final String TRANSITION_NAME_PHOTO = "TRANSITION_NAME_PHOTO";

    Context contexto;
    ImageView imagendialogo;

    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Written by TaskEnviarImagen on its background thread and read in its onPostExecute; enviook
     * starts false, so an upload that returns early for lack of a token counts as a failure.
     */
    String token = "";
    boolean enviook = false;


    /**
     * urlimagen is the full-resolution URL; imageView is the caller's view, paired with
     * TRANSITION_NAME_PHOTO so it animates into imagendialogo. If editar is never set, onCreate
     * reads false.
     */
    public static void start(Activity context, final String urlimagen, final ImageView imageView, boolean editar) {
        final Intent intent = new Intent(context, ActivityFullFoto.class);
        intent.putExtra(EXTRA_IMAGE_URL, urlimagen);
        intent.putExtra(EXTRA_EDITAR, editar);

        ActivityCompat.startActivity(context, intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(context, Pair.create((View) imageView, TRANSITION_NAME_PHOTO)).toBundle());

    }

    /**
     * uri holds the full URL from the intent; options and imageLoader are built in onCreate and
     * reused by the delayed load, the close button and back handling.
     */
    String uri;
    DisplayImageOptions options;
    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialogo_pantalla_completa_imagen);

        contexto = this;


        // uri must not be null, because the replaceAll calls below dereference it.
        uri = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        boolean activareditar = getIntent().getBooleanExtra(EXTRA_EDITAR, false);

        // Registers a photo picker activity launcher in single-select mode.
        pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        // Callback is invoked after the user selects a media item or closes the
                        // photo picker.
                        Log.d("PhotoPicker", "galeria - retorno callback");
                    }
                });

        imageLoader = ImageLoader.getInstance();

        // Images are cached in memory and on disk, fade in over 500 ms, and an empty URI shows the
        // sin_imagen drawable.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .showImageForEmptyUri(R.drawable.sin_imagen)
                .build();


        final ProgressBar progressImagen = findViewById(R.id.progressImagen);
        progressImagen.setVisibility(View.VISIBLE);

        imagendialogo = findViewById(R.id.imagendialogo);

        //primero cargamos la imagen de baja resolucion y medio segundo despues cargaremos la imagen con la resolucion real
        imageLoader.displayImage(uri.replaceAll("master", "medium"), imagendialogo, options);

        // replaceAll treats "master" as a regex and replaces every match, so ".../master/foto.jpg"
        // becomes ".../medium/foto.jpg". The Handler posts to the thread that creates it, so the
        // full-resolution request runs on the UI thread 500 ms later, for the same view.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                imageLoader.displayImage(uri, imagendialogo, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // The spinner is hidden on every end state: failure, completion and
                        // cancellation. onLoadingStarted leaves it alone because onCreate already
                        // made it visible.
                        progressImagen.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        // A bitmap of 100 bytes or fewer is treated as no image. For example, a
                        // 2x2 ARGB_8888 bitmap is 16 bytes, so the placeholder is shown instead.
                        if (bitmap != null && bitmap.getByteCount() > 100) {
                            Log.d(TAG,"imagen - url: "+ s + " - size:"+ bitmap.getByteCount());
                        }else{
                            imagendialogo.setImageResource(R.drawable.sin_imagen);
                        }

                        progressImagen.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        progressImagen.setVisibility(View.GONE);
                    }
                });

            }
        }, 500);



        ImageView bCerrar = findViewById(R.id.bCerrar);
        bCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Puts the medium variant back in the view before finishing, so that variant is
                // what the exit transition shows.
                imageLoader.displayImage(uri.replaceAll("master", "medium"), imagendialogo, options);
                // From Lollipop on, finishAfterTransition plays the reverse shared-element
                // animation. Older versions fall back to finish. The ActivityCompat call below
                // does its own version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }

                ActivityCompat.finishAfterTransition((Activity)contexto);


            }
        });


        final LinearLayout LayoutEditar = findViewById(R.id.LayoutEditar);
        // The edit panel is shown only when editar was true and checkConex does not report
        // NOINTERNET.
        if (!activareditar || Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
            //si no se permite la edicion de imagenes o no hay conexion, ocultamos botones
            LayoutEditar.setVisibility(View.GONE);
        } else {
            //si se permite la edicion y hay conexion, mostramos el boton
            LayoutEditar.setVisibility(View.VISIBLE);
            LayoutEditar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the image-source dialog and passes it the photo-picker launcher
                    // registered above.
                    Utilidades.DialogoSeleccionarImagen((Activity) contexto, pickMedia);
                }
            });
        }

        // Set after setContentView so the entering transition can find the view by name.
        ViewCompat.setTransitionName(imagendialogo, TRANSITION_NAME_PHOTO);

    }

    @Override
    public void onBackPressed() {
        imageLoader.displayImage(uri.replaceAll("master", "medium"), imagendialogo, options);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
        ActivityCompat.finishAfterTransition((Activity)contexto);



    }


    /**
     * Request code 111 means a camera capture, stored in the fixed cache file contactoimagen.jpg.
     * Code 222 means a gallery pick. Any other result that carries data, even one that is not
     * RESULT_OK, goes to the last branch. Picked content URIs are turned into file paths through
     * the MediaStore DATA column.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult - requestCode == " + requestCode);

        if (resultCode == RESULT_OK && requestCode == 111) {

            Log.d(TAG, "onActivityResult - Camara");

            String path = getExternalCacheDir().getAbsolutePath() + "/contactoimagen.jpg";
            new ActivityFullFoto.ModificaFotoTask(path).execute();



        } else if (resultCode == RESULT_OK && requestCode == 222) {

            Log.d(TAG, "onActivityResult - Galeria");
            //Seleccionar imagen de Galeria

            if (data != null) {
                try {
                    final Uri imageUri = data.getData();
                    final String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // If the query gives a null cursor, no row or no DATA column, a later call
                    // throws and the catch below reports it.
                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    //Obtenemos indice de la columna
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String mediaPath;
                    try {
                        // finally closes the cursor even when getString throws.
                        mediaPath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    final File file = new File(mediaPath);
                    new ActivityFullFoto.TaskEnviarImagen(file).execute();

                } catch (Exception e) {
                    e.printStackTrace();
                    Utilidades.DialogoInfo(contexto, getString(R.string.atencion), getString(R.string.nosepudocompletaroperacion));
                }
            }
        } else {
            //si ya vienen de otros intent, realizamos estas acciones

            if (data != null) {

                Log.d(TAG, "onActivityResult - ultimo caso - seleccionar imagen nuevo");

                // Same path resolution as the gallery branch, but a failure here is only logged
                // and no dialog is shown.
                try {
                    final Uri imageUri = data.getData();
                    final String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    //Obtenemos indice de la columna
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String mediaPath;
                    try {
                        mediaPath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    final File file = new File(mediaPath);
                    new ActivityFullFoto.TaskEnviarImagen(file).execute();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "onActivityResult - ultimo caso - seleccionar imagen nuevo - fallo");
                }
            }

        }
    }


    //Procesa la imagen capturada con camara y luego la envia
    class ModificaFotoTask extends AsyncTask<String, Void, String> {


        /**
         * The background step does no work. The task shows a progress dialog and then, on the UI
         * thread, starts TaskEnviarImagen for the file at path.
         */
        ProgressDialog progress;
        String path;

        ModificaFotoTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable; onPostExecute dismisses it.
            progress = ProgressDialog.show(contexto, "", "Procesando imagen...", true);

        }


        @Override
        protected String doInBackground(String... args) {

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // dismiss the progress dialog
            progress.dismiss();

            final File file = new File(path);
            new ActivityFullFoto.TaskEnviarImagen(file).execute();

        }

    }


    /**
     * Uploads one file off the UI thread behind a blocking progress dialog, and then either closes
     * the activity or reports the failure.
     */
    class TaskEnviarImagen extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        File file;
        boolean primerintento = true;

        TaskEnviarImagen(File file) {
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(contexto, "", getString(R.string.espere), true);
        }


        @Override
        protected String doInBackground(String... args) {


            try {
                // Reads the token from the "preferencias" store. If CadenaValida rejects it, the
                // method returns at once and enviook keeps its previous value.
                SharedPreferences settings = getSharedPreferences("preferencias", MODE_PRIVATE);
                String tokenslecto = settings.getString("mitoken", "");
                if (Utilidades.CadenaValida(tokenslecto)) {
                    token = tokenslecto;
                    Log.d(TAG, "token obtenido nuevo");
                } else {
                    return null;
                }

                enviook = Utilidades.SubirImagen(contexto, file, token, imageLoader);


                // One upload attempt is made before the loop, and the loop adds attempts until one
                // succeeds or i passes 5. If every attempt fails, the loop runs with i = 1..6, so
                // there are 7 calls in all. The 500 ms sleep follows only the loop's failed calls
                // 1 to 5, about 2.5 s at most.
                int i = 0;

                while (!enviook) {
                    Log.d(TAG, "Intento SubirImagen");

                    enviook = Utilidades.SubirImagen(contexto, file, token, imageLoader);
                    i++;

                    if (i > 5) {

                        break;
                    }

                    if (!enviook) {
                        Thread.sleep(500);
                    }
                }


            } catch (Exception e) {
                // Any exception, including an interrupted sleep, is swallowed, and enviook keeps
                // its last value.
                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            progress.dismiss();

            if (enviook) {

                // On success the view shows the cached camera file contactoimagen.jpg if it
                // exists, whichever file was uploaded, and the activity then finishes.
                String path = getExternalCacheDir().getAbsolutePath() + "/contactoimagen.jpg";
                file = new File(path);

                ImageView fotoperfil = findViewById(R.id.imagendialogo);
                if (file.exists()) {
                    fotoperfil.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }

                finish();

            } else {

                // On failure it shows a dialog, then asks for a new token using the email and pass
                // stored in the same preferences.
                Utilidades.DialogoInfo(contexto, getString(R.string.atencion), getString(R.string.nosepudocompletaroperacion));

                //volvemos a obtener el token
                SharedPreferences settings = getSharedPreferences("preferencias", MODE_PRIVATE);
                String email = settings.getString("email", "");
                String pass = settings.getString("pass", "");
                Utilidades.ObtieneToken(contexto, email, pass, false);

            }


        }

    }



}
