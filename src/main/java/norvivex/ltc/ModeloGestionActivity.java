/*
 * Shows an introduction screen for the management model. It animates two rosette images into their
 * resting place, styles the title and description strings as HTML, and places a VacioFragment in
 * layoutfrag. Tapping either the next button or the rosette opens VisorWebActivity on the drive
 * page, in a language chosen from a resource string, and then closes this screen.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import static norvivex.ltc.Utilidades.*;

public class ModeloGestionActivity extends AppCompatActivity {

    Context contexto;
    static String TAG = "ModeloGestionActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modelogestion);
        contexto = this;
        String screen_type = getString(R.string.screen_type);

        if(screen_type.contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Unlike the login screen, the statistic is logged without first checking connectivity.
        Estadisticas(contexto,"Consulta en Drive",null);
        TextoBarraEstado(this,false);
        CambiaColorBarraEstado(contexto,"#FFFFFF");

        ImageView bAtras = (ImageView) findViewById(R.id.imagenatras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ImageView bSeguirModeloGestion = (ImageView) findViewById(R.id.bSeguirModeloGestion);
        bSeguirModeloGestion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent oIntent = new Intent(contexto, VisorWebActivity.class);
                // The Spanish page is chosen when R.string.grupo, upper-cased, equals "GRUPO";
                // otherwise the English page is used. The rosette layout listener below repeats
                // the same choice.
                oIntent.putExtra("web", getString(R.string.grupo).toUpperCase().contentEquals("GRUPO")?"https://intranet.company.example/drive/?lang=es":"https://intranet.company.example/drive/?lang=en");
                oIntent.putExtra("titulo", getString(R.string.modelodegestion).toUpperCase());
                startActivity(oIntent);
                finish();
            }
        });

        final ImageView imagenRoseton = (ImageView) findViewById(R.id.imagenroseton);
        final ImageView imagenRoseton2 = (ImageView) findViewById(R.id.imagenroseton2);
        // Both branches apply identical start values and animations, so screen type has no effect
        // here.
        if(screen_type.contentEquals("phone")) {
            // The pivot sits half a pixel above the top-left corner, so the second image shrinks
            // from 1.5 to 1 toward that corner.
            imagenRoseton2.setPivotY(-0.5f);
            imagenRoseton2.setPivotX(0);
            // The first image starts at 55% size, offset by -2 dp vertically and 48 dp
            // horizontally, and rotated 360 degrees.
            imagenRoseton.setScaleX(0.55f);
            imagenRoseton.setScaleY(0.55f);
            imagenRoseton.setTranslationY(convertDpToPixel(contexto, -2));
            imagenRoseton.setTranslationX(convertDpToPixel(contexto, 48));
            imagenRoseton.setRotation(360);
            imagenRoseton2.setScaleX(1.50f);
            imagenRoseton2.setScaleY(1.50f);
            // Over 1000 ms the first image returns to full size and zero offset, and rotates from
            // 360 to 0 (one full turn). The overshoot interpolator makes it pass its end values
            // briefly before settling.
            imagenRoseton.animate().scaleX(1f).scaleY(1f).translationY(0).translationX(0).rotation(0).setInterpolator(new OvershootInterpolator()).setDuration(1000);
            imagenRoseton2.animate().scaleX(1f).scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(1000);
        } else {
            imagenRoseton2.setPivotY(-0.5f);
            imagenRoseton2.setPivotX(0);
            imagenRoseton.setScaleX(0.55f);
            imagenRoseton.setScaleY(0.55f);
            imagenRoseton.setTranslationY(convertDpToPixel(contexto, -2));
            imagenRoseton.setTranslationX(convertDpToPixel(contexto, 48));
            imagenRoseton.setRotation(360);
            imagenRoseton2.setScaleX(1.50f);
            imagenRoseton2.setScaleY(1.50f);
            imagenRoseton.animate().scaleX(1f).scaleY(1f).translationY(0).translationX(0).rotation(0).setInterpolator(new OvershootInterpolator()).setDuration(1000);
            imagenRoseton2.animate().scaleX(1f).scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(1000);
        }

        RelativeLayout Layour_Roseton = findViewById(R.id.LayoutRoseton);
        Layour_Roseton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent oIntent = new Intent(contexto, VisorWebActivity.class);
                oIntent.putExtra("web", getString(R.string.grupo).toUpperCase().contentEquals("GRUPO")?"https://intranet.company.example/drive/?lang=es":"https://intranet.company.example/drive/?lang=en");
                oIntent.putExtra("titulo", getString(R.string.modelodegestion).toUpperCase());
                startActivity(oIntent);
                finish();
            }
        });

        TextView textotitulo = (TextView) findViewById(R.id.textotitulodrive);
        // Only the word "DRIVE" in the resource string is bolded.
        textotitulo.setText(Html.fromHtml(getString(R.string.descubreel).replace("DRIVE","<b>DRIVE</b>")));

        TextView textodrive = (TextView) findViewById(R.id.textodescripciondrive);
        // Order matters. The full company name is wrapped first, and the short-name replacement
        // then also matches inside it, leaving a colored short name nested in the bold full name.
        // Each language-specific replacement swaps that language's word for people with "People";
        // the Turkish one also bolds the phrase.
        String textoenriquecido = getString(R.string.infomodelogestion)
                .replace("Northwind Metal Works","<b>Northwind Metal Works</b>")
                .replace("Northwind","<b><font color = \"#005782\">Northwind</font></b>")
                .replace("(NMW)","<b>(NMW)</b>")
                .replace("DRIVE","<b><font color = \"#005782\">DRIVE</font></b>")
                .replace("Sostenibilidad, Eficiencia, Personas e Innovación.", "Sostenibilidad, Eficiencia, People e Innovación.")
                .replace("Sustainability, Efficiency, People and Innovation.", "Sustainability, Efficiency, People and Innovation.")
                .replace("Nachhaltigkeit, Effizienz, Personen und Innovation darstellen", "Nachhaltigkeit, Effizienz, People und Innovation darstellen")
                .replace("udržitelnost, efektivita, lidé a inovace", "udržitelnost, efektivita, People a inovace")
                .replace("zrównoważony rozwój, skuteczność, osoby i innowacja.", "zrównoważony rozwój, skuteczność, People i innowacja.")
                .replace("Sustentabilidade, a Eficiência, as Pessoas e a Inovação.", "Sustentabilidade, a Eficiência, as People e a Inovação.")
                .replace("Устойчивое развитие, Эффективность, Люди и Инновации","Устойчивое развитие, Эффективность, People и Инновации")
                .replace("udržateľnosť, efektivita, ľudia a inovácie.", "udržateľnosť, efektivita, People a inovácie.")
                .replace("sürdürülebilirlik, verimlilik, halk ve yenilik","<b>sürdürülebilirlik, verimlilik, People ve yenilik</b>");
        textodrive.setText(Html.fromHtml(textoenriquecido));

        VacioFragment vFragment = VacioFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // commitAllowingStateLoss lets the replace go through even if the activity state has
        // already been saved.
        fragmentTransaction.replace(R.id.layoutfrag, vFragment,"VacioFragment").commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
