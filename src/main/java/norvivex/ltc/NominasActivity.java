/*
 * Shows a user's payslips in two linked pagers, one for years and one for months. At creation an
 * AsyncTask fetches the first and last payslip entries for the stored user. From them it derives
 * the year list and, through CreaListaMeses, every "yyyy/M" month in between; both lists are kept
 * in fields that the adapters read. onPostExecute builds the pagers only when the month list is
 * non-empty, selects the latest entries and keeps the two pagers in step through page-change
 * listeners. It then dismisses the loading dialog and starts a credential check, and an activity
 * result for request code 555 either opens the authenticator or shows a failure toast.
 */
package norvivex.ltc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NominasActivity extends AppCompatActivity {
    static String TAG = "NominasActivity";

    Context contexto;

    boolean webiniciada = false;
    String token = "";

    /**
     * Both lists are filled on the background thread and then read on the UI thread by
     * onPostExecute, the listeners and the adapters. Years are ascending strings; months are
     * ascending "yyyy/M" strings.
     */
    List<String> listaanios;
    List<String> listafechas;

    ObtieneNominasTask tarea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nominas);

        contexto = this;

        // Forzamos visualizacion vertical
        if (getString(R.string.screen_type).contentEquals("phone"))
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        Utilidades.TextoBarraEstado(this, false);
        Utilidades.CambiaColorBarraEstado(contexto, "#FFFFFF");

        ImageView bAtras = findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tarea = new ObtieneNominasTask();
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing on the serial default executor.
        tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no pager is built
        // once the activity is being destroyed.
        tarea.cancel(true);
        super.onDestroy();
    }

    class ObtieneNominasTask extends AsyncTask<String, Void, String> {

        Dialog dlgcargando;

        @Override
        protected void onPreExecute() {
            // Shown before any network work; onPostExecute dismisses it.
            dlgcargando = Utilidades.Cargando(contexto);
        }

        @Override
        protected String doInBackground(String... params) {

            Usuario usuario = Utilidades.RecuperaUsuario(contexto);

            // -1 means no entry was found for that end of the range.
            int anioinicial = - 1;
            int aniofinal = - 1;

            String fechainicial = "";
            String fechafinal = "";

            List<Utilidades.DatosNominaAzure> listanominasparcial = Utilidades.ObtieneNominasAzure(usuario, "/first");
            if ((listanominasparcial != null) && (listanominasparcial.size() > 0)) {
                // Only the first element of each response is used, and its year is the first four
                // characters, e.g. "2019/3" gives 2019.
                fechainicial = listanominasparcial.get(0).date;
                anioinicial = Integer.parseInt(fechainicial.substring(0, 4));
            }

            listanominasparcial = Utilidades.ObtieneNominasAzure(usuario, "/last");
            if ((listanominasparcial != null) && (listanominasparcial.size() > 0)) {
                fechafinal = listanominasparcial.get(0).date;
                aniofinal = Integer.parseInt(fechafinal.substring(0, 4));
            }

            listaanios = new ArrayList<String>();

            Log.v(TAG, "Año inicial: " + anioinicial + " - Año final: " + aniofinal);

            // Rellenamos la lista de años según las claves disponibles; si hay de las dos, con el rango
            if ((anioinicial == - 1) && (aniofinal != - 1))
                listaanios.add(String.valueOf(aniofinal));
            else if ((anioinicial != - 1) && (aniofinal == - 1))
                listaanios.add(String.valueOf(anioinicial));
            else if ((anioinicial != - 1) && (aniofinal != - 1) && (anioinicial == aniofinal))
                listaanios.add(String.valueOf(anioinicial));
            else if ((anioinicial != - 1) && (aniofinal != - 1)) {
                // With two different years every year in between is added, e.g. 2019 and 2022 give
                // "2019", "2020", "2021", "2022". If neither end was found, the list stays empty.
                for (int ano = anioinicial; ano<= aniofinal; ano++)
                    listaanios.add(String.valueOf(ano));
            }

            Log.v(TAG, "Lista años tam: " + listaanios.size());

            // This is null when either date is missing, which makes onPostExecute skip the pager
            // setup.
            listafechas = CreaListaMeses(fechainicial, fechafinal);

            // The result is not used; the data travels through the listaanios and listafechas
            // fields.
            return null;
        }

        @Override
        protected void onPostExecute(final String resultado) {

            if ((listafechas != null) && (listafechas.size() > 0)) {
                final ViewPager pageranios = findViewById(R.id.pageranios);
                AniosPagerAdapter pager_adapter_anios = new AniosPagerAdapter(getSupportFragmentManager());
                pageranios.setAdapter(pager_adapter_anios);
                pageranios.setOffscreenPageLimit(6);
                // The negative margin is the screen width minus 100dp, so consecutive year pages
                // start 100dp apart. With clipChildren off, neighbouring years show beside the
                // selected one.
                pageranios.setPageMargin(- Utilidades.anchurapantalla(contexto) + Utilidades.convertDpToPixel(contexto, 100));
                pageranios.setClipChildren(false);
                // Starts on the newest year; the month pager likewise starts on its last month.
                pageranios.setCurrentItem(listaanios.size()-1);

                final ViewPager pagernominas = findViewById(R.id.pagernominas);
                MesesPagerAdapter pager_adapter_nominas = new MesesPagerAdapter(getSupportFragmentManager());
                pagernominas.setAdapter(pager_adapter_nominas);
                pagernominas.setOffscreenPageLimit(5);
                pagernominas.setCurrentItem(listafechas.size()-1);
                pagernominas.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                    @Override public void onPageScrollStateChanged(int state) {}

                    @Override
                    public void onPageSelected(int position) {
                        // Month to year sync: when the selected month's four-digit year differs
                        // from the current year page, the first matching year page is selected
                        // with animation.
                        String fechaselec = listafechas.get(position).substring(0, 4);
                        String anioselec = listaanios.get(pageranios.getCurrentItem());

                        if (!fechaselec.contentEquals(anioselec)) {
                            for (int a = 0; a < listaanios.size(); a++) {
                                Log.v(TAG, "Compara: año: " + listaanios.get(a) + " - año fecha: " + listafechas.get(position).substring(0, 4));
                                if (listaanios.get(a).contentEquals(listafechas.get(position).substring(0, 4))) {
                                    pageranios.setCurrentItem(a, true);
                                    return;
                                }
                            }
                        }
                    }
                });

                TabLayout tabLayout = findViewById(R.id.sliding_tabs);
                // The tabs take their labels from MesesPagerAdapter.getPageTitle, i.e. month
                // names.
                tabLayout.setupWithViewPager(pagernominas);

                pageranios.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                    @Override public void onPageScrollStateChanged(int state) {}

                    @Override
                    public void onPageSelected(int position) {
                        // Year to month sync: the loop does not stop at the first match, so it
                        // settles on the last month of the chosen year, e.g. choosing 2020 lands
                        // on "2020/12" if present. Each jump fires the month listener, but the
                        // years then match, so the year pager stays put.
                        String fechaselec = listafechas.get(pagernominas.getCurrentItem()).substring(0, 4);
                        String anioselec = listaanios.get(position);

                        if (!fechaselec.contentEquals(anioselec)) {
                            for (int b = 0; b < listafechas.size(); b++) {
                                if (listaanios.get(position).contentEquals(listafechas.get(b).substring(0, 4))) {
                                    pagernominas.setCurrentItem(b, true);
                                }
                            }
                        }
                    }
                });

            }

            dlgcargando.dismiss();

            // The credential check starts after loading finishes, whether or not any payslips were
            // found.
            new Utilidades.TaskCheckCredenciales(contexto).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns null if either date is invalid or cannot be parsed. Otherwise it lists every month
     * from start to end inclusive, e.g. "2021/11" and "2022/2" give "2021/11", "2021/12",
     * "2022/1", "2022/2". The first entry keeps the caller's text, while later entries come from
     * the formatter.
     */
    ArrayList<String> CreaListaMeses(String fechainicial, String fechafinal) {

        if (!Utilidades.CadenaValida(fechainicial))
            return null;

        if (!Utilidades.CadenaValida(fechafinal))
            return null;

        Log.v(TAG, "fecha inicial: " + fechainicial);
        Log.v(TAG, "fecha final: " + fechafinal);

        ArrayList<String> fechas = new ArrayList<String>();

        // "yyyy/M" parses one- or two-digit months, formats them without a leading zero, and
        // places each date on day 1 at midnight in the default time zone.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy/M");

        try {
            Date inicio = formato.parse(fechainicial);
            Date fin = formato.parse(fechafinal);
            Calendar calinicio = Calendar.getInstance();
            calinicio.setTime(inicio);
            Calendar calfin = Calendar.getInstance();
            calfin.setTime(fin);
            String fecha = "";
            fechas.add(0, fechainicial);

            // Creo lista con los meses que hay entre inicio y fin

            Log.v(TAG, "TaskCreacionLista - CreaListaMeses");

            // Both calendars come from getInstance with the same settings, so they become equal
            // once the stepped month reaches the end month.
            while (!calinicio.equals(calfin)) {

                Log.v(TAG, "TaskCreacionLista - CreaListaMeses bucle");

                calinicio.add(Calendar.MONTH, + 1);

                Log.v(TAG, "fechas: " + calinicio.toString());

                fecha = formato.format(calinicio.getTime());

                Log.v(TAG, "TaskCreacionLista - CreaListaMeses - fecha: " + fecha);

                fechas.add(fecha);
            }

            int anios = calinicio.get(Calendar.YEAR) - calfin.get(Calendar.YEAR);

            int meses = calinicio.get(Calendar.YEAR) * 12 + calinicio.get(Calendar.MONTH);
            meses -= calfin.get(Calendar.YEAR) * 12 + calfin.get(Calendar.MONTH);

            // Al salir del while tendremos el array de fechas con todas las fechas desde inicio a fin

        } catch (Exception error) {
            // Any parse error ends here, and the caller then gets null.
            error.printStackTrace();
            return null;
        }

        return fechas;
    }

    private class AniosPagerAdapter extends FragmentStatePagerAdapter {

        public AniosPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
                return PaginaAnos.newInstance(listaanios.get(position), false);
        }

        // Fuerza que se recreen las páginas al notificar cambios
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        // Returns the number of page to be displayed

        public int getCount()
        {
            // The count follows the field, which is only set once doInBackground has run, before
            // the adapter is attached.
            return listaanios.size();
        }
    }

    // Pager Adapter

    private class MesesPagerAdapter extends FragmentStatePagerAdapter {

        public MesesPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
                return PaginaMesesNominas.newInstance(listafechas.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String fecha = listafechas.get(position);
            String[] partes = fecha.split("/");
            // The month number follows the slash and indexes the default locale's month names,
            // e.g. "2022/3" gives index 2, the third month. The name is lowercased and then passed
            // to ConvertirMayusculas.
            int mes = Integer.parseInt(partes[1]);
            String titulo = new DateFormatSymbols().getMonths()[mes-1];

            titulo = Utilidades.ConvertirMayusculas(titulo.toLowerCase());

            return titulo;
        }

        // Fuerza que se recreen las páginas al notificar cambios
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        // Returns the number of page to be displayed

        public int getCount()
        {
            return listafechas.size();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        Log.d(TAG, "onActivityResult - requestCode == " + requestCode);

        switch (requestCode) {
            // Only request code 555 is handled: RESULT_OK opens AutenticadorActivity with
            // esintranet false, and any other result shows an authentication-failure toast. Other
            // codes are ignored.
            case 555:
                // Hemos regresado del Login
                if (resultCode == RESULT_OK) {

                    // Lanzo login
                    Intent autenticador = new Intent(contexto, AutenticadorActivity.class);
                    autenticador.putExtra("esintranet", false);
                    contexto.startActivity(autenticador);

                } else {

                    Toast.makeText(NominasActivity.this, getString(R.string.falloautenticacion), Toast.LENGTH_SHORT).show();

                }
        }
    }
}
