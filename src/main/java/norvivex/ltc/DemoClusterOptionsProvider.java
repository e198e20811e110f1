/*
 * Builds the cluster icons for a map: each cluster gets a base bitmap scaled by how many digits
 * its marker count has, with that count drawn in white at its centre. Finished icons are cached by
 * marker count, so later clusters of the same size reuse the same descriptor without redrawing.
 * Any failure while building an icon yields null instead of options.
 */
package norvivex.ltc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import androidx.collection.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

public class DemoClusterOptionsProvider implements ClusterOptionsProvider {
    BitmapFactory.Options options;

    /**
     * Keyed only by marker count, so two clusters of equal size share one icon whatever their
     * markers are; at most 128 counts are kept.
     */
    private LruCache<Integer, BitmapDescriptor> cache = new LruCache<Integer, BitmapDescriptor>(128);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();
    /**
     * Anchoring at the centre puts the middle of the icon on the cluster position.
     */
    private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);

    Bitmap baseBitmap;
    Bitmap baseBitmaphead;
    Bitmap baseBitmapofi;
    Bitmap baseBitmapproy;
    Resources resources;
    /**
     * Compares the second comma-separated field of each marker title with the first marker's; it
     * needs a non-empty list and titles with at least one comma, or it throws.
     */
    boolean TipoCentroIguales(List<Marker> markers)
    {
        String title1 = markers.get(0).getTitle();
        String[] parts1 = title1.split(",");
        String centro1 = parts1[1];
        for(int i=1;i<markers.size();i++){
            String titlei = markers.get(i).getTitle();
            String[] partsi = titlei.split(",");
            String centroi = partsi[1];
            if (!centroi.contentEquals(centro1))
            {
                Log.v("Compara TIPOS", "NO IGUALES");
                return false;
            }
        }
        return true;
    }

    public DemoClusterOptionsProvider(Resources res) {
        resources = res;
        baseBitmap = BitmapFactory.decodeResource(res, R.drawable.mapa_grupo, this.options);
        baseBitmaphead = BitmapFactory.decodeResource(res, R.drawable.mapa_headquarter, this.options);
        baseBitmapofi = BitmapFactory.decodeResource(res, R.drawable.mapa_oficina, this.options);
        baseBitmapproy = BitmapFactory.decodeResource(res, R.drawable.mapa_planta, this.options);
        // The text paint is set up once here and reused for every icon drawn later.
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(resources.getDimension(R.dimen.fuentemapa));
    }
  
    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        try {
            int markersCount = markers.size();

            BitmapDescriptor icon = cache.get(markersCount);

            if (icon != null) {
                return clusterOptions.icon(icon);
            }

            // Icon size depends on the number of digits to draw
            Bitmap bitmap = this.baseBitmap;
            try {
                // Digit count picks the size: 150 uses the large dimension, 42 the normal one, and
                // 7 the small one.
                if (markersCount > 99)
                    bitmap = Bitmap.createScaledBitmap(bitmap, resources.getDimensionPixelSize(R.dimen.fuentemapa_tamgrande), resources.getDimensionPixelSize(R.dimen.fuentemapa_tamgrande), false);
                else if (markersCount > 9)
                    bitmap = Bitmap.createScaledBitmap(bitmap, resources.getDimensionPixelSize(R.dimen.fuentemapa_tamnormal), resources.getDimensionPixelSize(R.dimen.fuentemapa_tamnormal), false);
                else
                    bitmap = Bitmap.createScaledBitmap(bitmap, resources.getDimensionPixelSize(R.dimen.fuentemapa_tampeq), resources.getDimensionPixelSize(R.dimen.fuentemapa_tampeq), false);
            }catch (Exception e){
                e.printStackTrace();
                // If scaling to the chosen size failed, it retries at the small size; a second
                // failure reaches the outer catch.
                bitmap = Bitmap.createScaledBitmap(bitmap, resources.getDimensionPixelSize(R.dimen.fuentemapa_tampeq), resources.getDimensionPixelSize(R.dimen.fuentemapa_tampeq), false);
            }

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.vacio, this.options);
            }

            // Canvas needs a mutable bitmap, so this copy is drawn on rather than the scaled
            // bitmap.
            Bitmap bmpTinted = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            String text = String.valueOf(markersCount);
            paint.getTextBounds(text, 0, text.length(), bounds);

            float x = bmpTinted.getWidth() / 2.0f;
            // bounds.top is negative above the baseline, so for a 60 px icon with text bounds from
            // -20 to 0, y = (60 - 20) / 2 + 20 = 40, centring the digits vertically.
            float y = (bmpTinted.getHeight() - bounds.height()) / 2.0f - bounds.top;

            Canvas canvas = new Canvas(bmpTinted);
            canvas.drawText(text, x, y, paint);

            icon = BitmapDescriptorFactory.fromBitmap(bmpTinted);
            cache.put(markersCount, icon);
            return clusterOptions.icon(icon);

        }catch(Exception e){
            // Callers receive null rather than an exception when any step fails.
            e.printStackTrace();
            return null;
        }
    }
}
