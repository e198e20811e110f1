/*
 * Shows a full-screen info screen whose pages are PaginaGrupo fragments in a ViewPager, with a dot
 * indicator that fades in shortly after opening and a back image that closes the activity.
 * onCreate sets up everything in one pass: it sets the orientation and window flags, logs a
 * statistics event, wires the adapter to the pager and the indicator to the pager, then schedules
 * the fade-in.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

public class InfoGrupoActivity extends AppCompatActivity {

    static String TAG = "InfoGrupoActivity";
    Context contexto;

    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grupoinfo);
        contexto = InfoGrupoActivity.this;

        // The screen_type resource picks the case: when it reads "phone", orientation is held to
        // portrait, either way up, following the sensor, and other values keep free rotation.
        if (getString(R.string.screen_type).contentEquals("phone"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);


        // Lets the layout extend behind the system bars while keeping its insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The statistics event is sent only when Utilidades.checkConex reports something other
        // than NOINTERNET.
        if (Utilidades.checkConex(contexto)!=Utilidades.NOINTERNET)
        {
            Utilidades.Estadisticas(contexto, "Entrada en Info", null);
        }

        pager = findViewById(R.id.pager);
        GruposPagerAdapter adapter = new GruposPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        //Oculto inicialmente, aparece después con una animación:
        indicator.setAlpha(0f);

        if (adapter.getCount() == 1) {
            //Oculta el indicador cuando solo hay una página
            indicator.setVisibility(View.GONE);
        }

        pager.setCurrentItem(3);

        final CircleIndicator finalIndicator = indicator;
        Handler handlerTimer = new Handler();
        // After 500 ms the indicator goes from alpha 0 to 1 over 300 ms, on the thread that ran
        // onCreate.
        handlerTimer.postDelayed(new Runnable() {
            public void run() {
                finalIndicator.animate().alpha(1f).setDuration(300);
            }
        }, 500);


        ImageView bAtras = findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Each page is built by PaginaGrupo.newInstance with its index.
     */
    private class GruposPagerAdapter extends FragmentStatePagerAdapter {

        public GruposPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return PaginaGrupo.newInstance(i);
        }

        @Override
        public int getCount() {
            return 1;
        }


        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // reusing existing fragments.
            return PagerAdapter.POSITION_NONE;
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
