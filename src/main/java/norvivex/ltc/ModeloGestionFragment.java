/*
 * Builds the intranet's management-model screen, reached through a host that must be an
 * IntranetActivity because the activity is cast to that type. It logs a statistics event, plays an
 * entry animation on two rosette images and formats the title and description text as HTML. The
 * menu icon opens the host's left drawer. The follow button and the rosette area each open
 * VisorWebActivity with "web" and "titulo" extras, then one second later ask the host to go home
 * through LanzaHome. An empty fragment is also swapped into the host's layoutfrag container.
 */
package norvivex.ltc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class ModeloGestionFragment extends Fragment {
    static String TAG = "BaseFragment";

    View view;
    IntranetActivity fragmentactivity;
    boolean desactiva_slide = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast throws ClassCastException under any other host; the reference is kept for the
        // click handlers and the delayed runnables, which run after this method returns.
        fragmentactivity = (IntranetActivity) super.getActivity();

        view = inflater.inflate(R.layout.modelogestion, container, false);

        Utilidades.Estadisticas(fragmentactivity, "Consulta en Drive", null);
        //Roseton
        final ImageView imagenRoseton = view.findViewById(R.id.imagenroseton);
        final ImageView imagenRoseton2 = view.findViewById(R.id.imagenroseton2);

        if (getString(R.string.screen_type).contentEquals("phone")) {
            // Pivot values are in pixels, so the back rosette scales from about its top-left
            // corner rather than its centre.
            imagenRoseton2.setPivotY(-0.5f);
            imagenRoseton2.setPivotX(0);

            // Start state: front rosette at 55% size, shifted 48dp right and 2dp up, turned a full
            // 360 degrees; back rosette at 150%. The animations below bring both back to their
            // layout values over 1000 ms.
            imagenRoseton.setScaleX(0.55f);
            imagenRoseton.setScaleY(0.55f);
            imagenRoseton.setTranslationY(Utilidades.convertDpToPixel(fragmentactivity,-2));
            imagenRoseton.setTranslationX(Utilidades.convertDpToPixel(fragmentactivity,48));
            imagenRoseton.setRotation(360);
            imagenRoseton2.setScaleX(1.5f);
            imagenRoseton2.setScaleY(1.5f);

            // Going from 360 to 0 spins the front rosette one full turn back;
            // OvershootInterpolator passes the target slightly and settles, while the back rosette
            // eases in and out with no overshoot.
            imagenRoseton.animate().scaleX(1).scaleY(1).translationY(0).translationX(0).rotation(0)
                    .setInterpolator(new OvershootInterpolator()).setDuration(1000);

            imagenRoseton2.animate().scaleX(1).scaleY(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(1000);
        }
        else {
            imagenRoseton2.setPivotY(-0.5f);
            imagenRoseton2.setPivotX(0);

            imagenRoseton.setScaleX(0.55f);
            imagenRoseton.setScaleY(0.55f);
            imagenRoseton.setTranslationY(Utilidades.convertDpToPixel(fragmentactivity,-2));
            imagenRoseton.setTranslationX(Utilidades.convertDpToPixel(fragmentactivity,48));
            imagenRoseton.setRotation(360);
            imagenRoseton2.setScaleX(1.5f);
            imagenRoseton2.setScaleY(1.5f);

            imagenRoseton.animate().scaleX(1).scaleY(1).translationY(0).translationX(0).rotation(0)
                    .setInterpolator(new OvershootInterpolator()).setDuration(1000);

            imagenRoseton2.animate().scaleX(1).scaleY(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(1000);
        }

        // The back-arrow image is reused as a menu button: its icon is swapped and the menu label,
        // hidden otherwise, is shown.
        ImageView imagenAtras = ((ImageView) view.findViewById(R.id.imagenatras));
        imagenAtras.setImageResource(R.drawable.menu_azul);
        view.findViewById(R.id.textobotonmenu).setVisibility(View.VISIBLE);
        imagenAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vista) {
                // The drawer is looked up in the host activity's layout, not in this fragment's
                // view.
                DrawerLayout drawer_layout = fragmentactivity.findViewById(R.id.drawer_layout);
                drawer_layout.openDrawer(Gravity.LEFT);
            }
        });

        // Boton Seguir
        ((ImageView) view.findViewById(R.id.bSeguirModeloGestion)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(fragmentactivity, VisorWebActivity.class);
                // The address comes from Utilidades.RecuperaUrlDrive; the title is the upper-cased
                // management-model string.
                i.putExtra("web", Utilidades.RecuperaUrlDrive(fragmentactivity));
                i.putExtra("titulo", getString(R.string.modelodegestion).toUpperCase());
                startActivity(i);

                // A no-argument Handler posts to the current thread's Looper, the main thread
                // here. The runnable keeps a reference to the host and runs after 1000 ms whether
                // or not this fragment is still shown.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Abro home
                        fragmentactivity.LanzaHome();
                    }
                }, 1000); // Tiempo en milisegundos
            }
        });

        ((RelativeLayout) view.findViewById(R.id.LayoutRoseton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(fragmentactivity, VisorWebActivity.class);

                // Language choice: only when the upper-cased group string is exactly "GRUPO" is
                // the Spanish address used; any other value, e.g. "GROUP", gives the English one.
                String grupo = getString(R.string.grupo).toUpperCase();
                String cadena_web = "https://intranet.company.example/drive/?lang=es";
                if (!grupo.contentEquals("GRUPO")) {
                    cadena_web = "https://intranet.company.example/drive/?lang=en";
                }

                i.putExtra("web", cadena_web);
                i.putExtra("titulo", getString(R.string.modelodegestion).toUpperCase());
                startActivity(i);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Abro home
                        fragmentactivity.LanzaHome();
                    }
                }, 1000); // Tiempo en milisegundos
            }
        });

        TextView titulo = ((TextView) view.findViewById(R.id.textotitulodrive));
        // replace is literal and case-sensitive, so only upper-case "DRIVE" is made bold; other
        // spellings stay plain.
        titulo.setText(Html.fromHtml(getString(R.string.descubreel).replace("DRIVE", "<b>DRIVE</b>")));

        TextView texto = view.findViewById(R.id.textodescripciondrive);
        // The replacements run in order on each previous result. The second one's word also occurs
        // inside the phrase bolded by the first, so it gets its colour tags nested inside that
        // bold markup; reordering them changes the output. The later phrase swaps put one English
        // word into each translated variant, and a phrase that is not found leaves the text
        // unchanged.
        texto.setText(Html.fromHtml(getString(R.string.infomodelogestion)
                .replace("Norvalia Metal Group", "<b>Norvalia Metal Group</b>")
                .replace("Norvalia", "<b><font color = \"#005782\">Norvalia</font></b>")
                .replace("(NMG)", "<b>(NMG)</b>")
                .replace("DRIVE", "<b><font color = \"#005782\">DRIVE</font></b>")
                .replace("Sostenibilidad, Eficiencia, Personas e Innovación.", "Sostenibilidad, Eficiencia, People e Innovación.")
                .replace("Sustainability, Efficiency, People and Innovation.", "Sustainability, Efficiency, People and Innovation.")
                .replace("Nachhaltigkeit, Effizienz, Personen und Innovation darstellen", "Nachhaltigkeit, Effizienz, People und Innovation darstellen")
                .replace("udržitelnost, efektivita, lidé a inovace", "udržitelnost, efektivita, People a inovace")
                .replace("zrównoważony rozwój, skuteczność, osoby i innowacja.", "zrównoważony rozwój, skuteczność, People i innowacja.")
                .replace("Sustentabilidade, a Eficiência, as Pessoas e a Inovação.", "Sustentabilidade, a Eficiência, as People e a Inovação.")
                .replace("Устойчивое развитие, Эффективность, Люди и Инновации", "Устойчивое развитие, Эффективность, People и Инновации")
                .replace("udržateľnosť, efektivita, ľudia a inovácie.", "udržateľnosť, efektivita, People a inovácie.")
                .replace("sürdürülebilirlik, verimlilik, halk ve yenilik", "<b>sürdürülebilirlik, verimlilik, People ve yenilik</b>")));

        // Replaces whatever is in the host's layoutfrag container. commitAllowingStateLoss lets
        // the commit run after the host has saved its state, at the cost of the change possibly
        // being lost on restore.
        VacioFragment fragmento = VacioFragment.newInstance();

        // Cambio el fragmento
        fragmentactivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutfrag, fragmento, "VacioFragment").commitAllowingStateLoss();

        return view;
    }
}
