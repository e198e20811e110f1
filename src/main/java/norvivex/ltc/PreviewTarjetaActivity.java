/*
 * Draws a card preview from the JSON saved under "datospkpass": background colour, logo, one label
 * and value pair per detail, and a QR code of the vcard. Each part is optional: bad or missing
 * data skips or hides only that part.
 */
package norvivex.ltc;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

// Vista previa de la tarjeta (pkpass) del usuario con los datos que guarda Utilidades.RecuperaDatosPkPassTask
public class PreviewTarjetaActivity extends AppCompatActivity {

    static String TAG = "PreviewTarjetaActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_tarjeta);

        findViewById(R.id.bAtras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String json = getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("datospkpass", "");
        // An empty string makes Gson return null, so with no saved data the screen shows only its
        // layout and the back button works.
        ResultPassDetails tarjeta = new Gson().fromJson(json, ResultPassDetails.class);
        if (tarjeta == null)
            return;

        try {
            // A malformed colour throws and is caught here, and so does a null one. Either way the
            // layout keeps its default background.
            findViewById(R.id.LayoutTarjeta).setBackgroundColor(ColorTarjeta(tarjeta.background_color));
        } catch (Exception e) {
            Log.d(TAG, "color no valido: " + tarjeta.background_color);
        }

        // The Android-specific logo is preferred, with the general logo as the fallback.
        String logo = Utilidades.CadenaValida(tarjeta.logo_url_android) ? tarjeta.logo_url_android : tarjeta.logo_url;
        if (Utilidades.CadenaValida(logo)) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton. It is initialised here with default
            // settings only if nothing initialised it before.
            if (!imageLoader.isInited())
                imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            imageLoader.displayImage(logo, (ImageView) findViewById(R.id.imagenlogotarjeta));
        }

        // una etiqueta y su valor por cada dato de la tarjeta
        LinearLayout detalles = (LinearLayout) findViewById(R.id.LayoutDetallesTarjeta);
        if (tarjeta.passDetails != null) {
            for (PassDetails dato : tarjeta.passDetails) {
                TextView etiqueta = new TextViewNormalLight(this);
                etiqueta.setText(dato.label);
                etiqueta.setTextColor(Color.WHITE);
                etiqueta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Each label gets 10 dp of top padding to separate the pair from the one above.
                // Values get none, so they sit right under their label.
                etiqueta.setPadding(0, Utilidades.convertDpToPixel(this, 10), 0, 0);
                TextView valor = new TextViewAvenir(this);
                valor.setText(dato.value);
                valor.setTextColor(Color.WHITE);
                valor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                detalles.addView(etiqueta);
                detalles.addView(valor);
            }
        }

        // la vcard, en código QR
        ImageView imagenqr = (ImageView) findViewById(R.id.imagenqrtarjeta);
        if (Utilidades.CadenaValida(tarjeta.vcard)) {
            try {
                // The 200 dp side is converted to pixels so the QR code has the same physical size
                // at any screen density.
                int lado = Utilidades.convertDpToPixel(this, 200);
                imagenqr.setImageBitmap(new BarcodeEncoder().encodeBitmap(tarjeta.vcard, BarcodeFormat.QR_CODE, lado, lado));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            imagenqr.setVisibility(View.GONE);
    }

    // "#RRGGBB" o "rgb(r, g, b)" como en los pkpass
    static int ColorTarjeta(String color) {
        if (color.trim().startsWith("rgb")) {
            // Everything except digits and commas is stripped: "rgb(10, 20, 30)" becomes
            // "10,20,30" and then Color.rgb(10, 20, 30). Fewer than three numbers throws, and the
            // caller catches it.
            String[] partes = color.replaceAll("[^0-9,]", "").split(",");
            return Color.rgb(Integer.parseInt(partes[0]), Integer.parseInt(partes[1]), Integer.parseInt(partes[2]));
        }
        // Any other value goes to Color.parseColor, which accepts "#RRGGBB", "#AARRGGBB" and some
        // colour names, and throws IllegalArgumentException otherwise.
        return Color.parseColor(color.trim());
    }
}
