/*
 * Shows a splash screen with a logo and a background image, then on Android M and later asks for
 * internet and network-state permissions before moving on. onCreate builds the layout and calls
 * Permisos. On older versions Permisos goes straight to SaltaMain; otherwise the system answers
 * through onRequestPermissionsResult. If no result is denied, SaltaMain starts MainActivity two
 * seconds later and finishes this activity. If any result is denied, a dialog appears whose single
 * button finishes the activity.
 */
package norvivex.ltc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashActivity extends Activity
{
    static String TAG = "SplashActivity";

    /**
     * Kept so the anonymous listener and Runnable below can use this activity as a Context.
     */
    Context contexto;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult returns without acting
     * on answers that carry any other code.
     */
    private final int MY_PERMISSIONS_REQUEST = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        contexto = this;

        // ajuste proyecto para IU movil
        String screen_type = this.getString(R.string.screen_type);
        // Only the value "phone" locks orientation to sensor portrait (either way up); any other
        // value leaves the default orientation.
        if (screen_type.contentEquals("phone"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Lets the layout draw behind the status bar while keeping a stable inset.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Utilidades.TextoBarraEstado(this, true);

        ImageView imagenlogo = (ImageView) findViewById(R.id.imagenlogo);

        imagenlogo.setImageResource(R.drawable.logo_splash);

        Utilidades.CargaImagenAsset(this, (ImageView) findViewById(R.id.imagenfondo), "imagenes/splash.jpg");

        // Called last so the splash views are already set up before the flow, which may go
        // straight on toward MainActivity.
        Permisos();
    }

    void Permisos()
    {
        // Runtime permission requests exist only from API 23 (M); below that, permissions are
        // granted at install time, so the splash moves on directly.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        { requestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,}, MY_PERMISSIONS_REQUEST);}
        else
        { SaltaMain(); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Starts true and is cleared by any denied entry, so a cancelled request with an empty
        // result array still counts as accepted and reaches SaltaMain.
        boolean todoaceptado = true;

        switch(requestCode)
        {
            case  MY_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                for (int a=0; a<grantResults.length; a++)
                {
                    if (grantResults[a] != PackageManager.PERMISSION_GRANTED)
                    {
                        Log.d(TAG, "No aceptado permiso "+a);
                        todoaceptado = false;
                    }
                    else
                        Log.d(TAG, "Aceptado permiso "+a);
                }
                break;
            default:
                // Any other request code ends here without starting MainActivity or showing the
                // dialog.
                return;
        }

        if (todoaceptado)
            SaltaMain();
        else
        {
            // Uses the Material light alert theme; its one positive button closes this activity
            // through finish.
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(contexto, android.R.style.Theme_Material_Light_Dialog_Alert);
            alertdialog.setMessage(getString(R.string.canceladospermisos));

            alertdialog.setPositiveButton(getString(R.string.salir), new DialogInterface.OnClickListener()
            {
                @Override public void onClick (DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            // A custom title view replaces the default so the title can be centered, bold, black
            // and 20sp, with 5dp side and 15dp top padding converted to pixels.
            TextView title = new TextView(contexto);
            title.setText(getString(R.string.atencion));
            title.setGravity(Gravity.CENTER);
            title.setTextSize(20);
            title.setTextColor(Color.BLACK);
            title.setTypeface(null, Typeface.BOLD);
            title.setPadding(Utilidades.convertDpToPixel(contexto,5), Utilidades.convertDpToPixel(contexto,15), Utilidades.convertDpToPixel(contexto,5), 0);
            alertdialog.setCustomTitle(title);
            AlertDialog alert = alertdialog.show();
            // The dialog's message view is only available after show(), so centering it has to
            // come after that call.
            TextView message = (TextView) alert.findViewById(android.R.id.message);
            message.setGravity(Gravity.CENTER);
        }
        return;
    }

    void SaltaMain()
    {
        // The Handler is created on the thread calling SaltaMain, which here is the main thread,
        // so the Runnable runs there after 2000 ms.
        Handler handlersplash = new Handler();
        handlersplash.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(contexto, MainActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so pressing Back in
                // MainActivity does not return here.
                finish();
            }
        }, 2000);
    }
}
