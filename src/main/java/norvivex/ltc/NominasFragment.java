/*
 * Shows the user's payslips as two linked pagers: a strip of years on top and, below it, one page
 * per month with month-name tabs. When the view is created, a background task asks
 * Utilidades.ObtieneNominasAzure for the first and last payslip. From them it builds the year list
 * and the month list and stores both in shared fields. onPostExecute then attaches both adapters
 * to those fields and opens each pager on its latest entry. Selecting a month moves the year strip
 * to that month's year, and selecting a year moves the month pager into that year.
 */
package norvivex.ltc;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

public class NominasFragment extends Fragment {

    static String TAG = "NominasFragment";

    Activity fragmentactivity;
    Dialog dlgcargando;
    View view;
    String token ="";
    /**
     * Years as four-digit strings, oldest first. The task fills this list, and the year adapter
     * and both page listeners index into it.
     */
    List<String> listaanios;
    /**
     * Month entries in year/month form, oldest first. The first four characters of each entry are
     * its year, which the listeners compare against listaanios.
     */
    List<String> listafechas;
    TabLayout tabLayout;
    ViewPager pageranios;
    ObtieneNominasTask task;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentactivity = super.getActivity();
        view = inflater.inflate(R.layout.nominas, container, false);

        // The back arrow casts the host to IntranetActivity, so this fragment only works inside
        // that activity.
        ImageView bi = (ImageView)view.findViewById(R.id.bAtras);
        bi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((IntranetActivity)fragmentactivity).LanzaHome();
            }
        });

        // Obtiene la primera y la última nómina disponibles
        task = new ObtieneNominasTask();
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks rather than
        // waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling means onPostExecute will not run after the view is gone, so the pagers are
        // never set up on a destroyed layout.
        task.cancel(true);
        dlgcargando.dismiss();
    }

    // *************************************************************************
    // Obtiene las fechas de los datos disponibles en el WS
    // *************************************************************************
    class ObtieneNominasTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // The loading dialog is created on the UI thread before the fetch starts. It is closed
            // in onDestroyView, or in onPostExecute when there are no months.
            dlgcargando = Utilidades.Cargando(fragmentactivity);
        }

        @Override
        protected String doInBackground(String... strings) {

            // Recupera los datos de usuario
            Usuario usuario;
            usuario = Utilidades.RecuperaUsuario(fragmentactivity);

            List<Utilidades.DatosNominaAzure> lista;
            // The date string is expected to start with the year, so its first four characters are
            // parsed as an int, and -1 means no payslip was returned.
            lista = Utilidades.ObtieneNominasAzure(usuario,"/first");
            String datenominainicial="";
            int nominaanioinicial = -1;
            if (lista!=null&&lista.size()>0){
                datenominainicial = lista.get(0).date;
                nominaanioinicial = Integer.parseInt(datenominainicial.substring(0,4));
            }
            lista = Utilidades.ObtieneNominasAzure(usuario,"/last");
            String datenominafinal="";
            int nominaaniofinal = -1;
            if (lista!=null&&lista.size()>0){
                datenominafinal = lista.get(0).date;
                nominaaniofinal = Integer.parseInt(datenominafinal.substring(0,4));
            }


            // This list is assigned on the background thread and read only after onPostExecute
            // runs on the UI thread. If both lookups fail, no branch matches and the list stays
            // empty.
            listaanios = new ArrayList<>();
            Log.v(TAG,"Año inicial: " + String.valueOf(nominaanioinicial)+" - Año final: "+String.valueOf(nominaaniofinal));
            // Crea una lista con todos los años a partir del inicial
            if (nominaanioinicial==-1&&nominaaniofinal!=-1){
                // No hay nóminas anteriores
                listaanios.add(String.valueOf(nominaaniofinal));
            }else if (nominaanioinicial!=-1&&nominaaniofinal==-1){
                // No hay nóminas posteriores
                listaanios.add(String.valueOf(nominaanioinicial));
            }else if (nominaanioinicial!=-1&&nominaaniofinal!=-1&&nominaanioinicial==nominaaniofinal){
                // Todas las nóminas son del mismo año
                listaanios.add(String.valueOf(nominaanioinicial));
            }else if (nominaanioinicial!=-1&&nominaaniofinal!=-1){
                // Hay nóminas anteriores y posteriores
                for (int i = nominaanioinicial; i <= nominaaniofinal; i++) {
                    // Inclusive range, so a first year of 2019 and a last year of 2021 give the
                    // entries 2019, 2020 and 2021.
                    listaanios.add(String.valueOf(i));
                }
            }

            Log.v(TAG,"Lista años tam: " + String.valueOf(listaanios.size()));

            listafechas = CreaListaMeses(datenominainicial,datenominafinal);
            // The result is carried in the fields rather than the return value, and onPostExecute
            // ignores resp.
            return null;
        }

        @Override
        protected void onPostExecute(final String resp) {

            if (listafechas!=null&&listafechas.size()>0) {
                pageranios = (ViewPager) view.findViewById(R.id.pageranios);

                // Crea menú con la cronología de nóminas
                AniosPagerAdapter adapterpageranios = new AniosPagerAdapter(getChildFragmentManager());
                pageranios.setAdapter(adapterpageranios);
                pageranios.setOffscreenPageLimit(6);
                pageranios.setSaveEnabled(false);
                // The negative margin makes neighbouring pages overlap by the screen width minus
                // 100dp. Each following year label therefore starts 100dp after the previous one,
                // and setClipChildren(false) keeps those neighbours visible.
                pageranios.setPageMargin(-Utilidades.anchurapantalla(fragmentactivity) + Utilidades.convertDpToPixel(fragmentactivity, 100));
                pageranios.setClipChildren(false);

                // The year strip opens on the latest year, matching the month pager, which opens
                // on the latest month below.
                pageranios.setCurrentItem(listaanios.size() - 1);


                final ViewPager pagernominas = (ViewPager) view.findViewById(R.id.pagernominas);
                MesesPagerAdapter adapterpagermeses = new MesesPagerAdapter(getChildFragmentManager());
                pagernominas.setAdapter(adapterpagermeses);
                pagernominas.setOffscreenPageLimit(5);
                pagernominas.setSaveEnabled(false);

                pagernominas.setCurrentItem(listafechas.size() - 1);

                pagernominas.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Only acts when the selected month's year differs from the year currently
                        // shown. It then moves the year strip to the first matching entry and
                        // stops. For example, swiping from 2020/12 to 2021/1 moves the strip from
                        // 2020 to 2021.
                        if (!listafechas.get(position).substring(0, 4).contentEquals(listaanios.get(pageranios.getCurrentItem()))) {
                            for (int i = 0; i < listaanios.size(); i++) {
                                Log.v(TAG, "Compara: año: " + listaanios.get(i) + " - año fecha: " + listafechas.get(position).substring(0, 4));
                                if (listaanios.get(i).contentEquals(listafechas.get(position).substring(0, 4))) {
                                    pageranios.setCurrentItem(i,true);
                                    return;
                                }
                            }
                        }
                    }
                });

                // TabLayout para los meses
                tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
                tabLayout.setupWithViewPager(pagernominas);


                pageranios.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int position) {

                        // The loop does not stop at the first match, so the last call wins. The
                        // month pager lands on the latest month of the chosen year, such as
                        // 2020/12 when 2020 is picked.
                        if (!listafechas.get(pagernominas.getCurrentItem()).substring(0, 4).contentEquals(listaanios.get(position))) {
                            for (int i = 0; i < listafechas.size(); i++) {

                                if (listaanios.get(position).contentEquals(listafechas.get(i).substring(0, 4))) {
                                    pagernominas.setCurrentItem(i,true);
                                }
                            }
                        }
                    }
                });
            } else {
                // Sin meses no hay páginas que cierren el diálogo de carga
                dlgcargando.dismiss();
            }

            // Comprueba la caducidad de la sesión
            Utilidades.TaskCheckCredenciales task = new Utilidades.TaskCheckCredenciales(fragmentactivity);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    // *************************************************************************
    // Adapters para los menús de controles de nóminas
    // *************************************************************************
    // pagerAdapter del menú de años
    private class AniosPagerAdapter extends FragmentStatePagerAdapter {


        public AniosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {

            boolean seleccionada = false;
            // The page is marked selected only if it matches the current item when the fragment is
            // built. Pages created later keep the flag they were given.
            if (pageranios.getCurrentItem()==position){
                seleccionada = true;
            }
            return PaginaAnos.newInstance(listaanios.get(position),seleccionada);
        }

        @Override
        public int getCount() {
            return listaanios.size();
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }
    }


    // pagerAdapter del menú de nóminas
    private class MesesPagerAdapter extends FragmentStatePagerAdapter {


        public MesesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {

            // Each month page receives its year/month string and loads its own content from it.
            return PaginaMesesNominas.newInstance(listafechas.get(position));
        }

        @Override
        public int getCount() {
            return listafechas.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String mesnum = listafechas.get(position);
            // For an entry such as 2021/2, the text after the slash gives month 2. getMonths then
            // supplies index 1, the default locale's February, which is lowercased and passed to
            // ConvertirMayusculas.
            final String[] mesnumdiv = mesnum.split("/");
            int nummes = Integer.parseInt(mesnumdiv[1]);

            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] meses = dfs.getMonths();
            String nombre=Utilidades.ConvertirMayusculas(meses[nummes - 1].toLowerCase());

            return nombre;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }
    }

    // *************************************************************************
    // Crea lista de meses entre la nómina inicial y la final
    // *************************************************************************
    ArrayList<String> CreaListaMeses (String nominainicial, String nominafinal){

        // Both ends must pass CadenaValida. Otherwise null is returned and onPostExecute takes its
        // no-months branch.
        if (!Utilidades.CadenaValida(nominainicial)||!Utilidades.CadenaValida(nominafinal)){
            return null;
        }

        Log.v(TAG,"fecha inicial: "+nominainicial);
        Log.v(TAG,"fecha final: "+nominafinal);

        // Crea una lista con todos los meses entre las fechas indicadas
        ArrayList<String> lista=new ArrayList<>();

        // Formato de la lista
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M");

        try {
            Date date1 = format.parse(nominainicial);
            Date date2 = format.parse(nominafinal);

            Calendar mDate = Calendar.getInstance();
            mDate.setTime(date1);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(date2);

            // Nómina inicial
            lista.add(0,nominainicial);
            Log.v(TAG,"TaskCreacionLista - CreaListaMeses");

            // Both calendars come from the same pattern, so they hold the first instant of their
            // month in the same time zone. Stepping one month at a time reaches equality at the
            // final month. For example, 2020/11 to 2021/2 gives 2020/11, 2020/12, 2021/1 and
            // 2021/2.
            while (!mDate.equals(c2)) {
                Log.v(TAG,"TaskCreacionLista - CreaListaMeses bucle");
                mDate.add(Calendar.MONTH, 1);
                Log.v(TAG,"fechas: "+mDate.toString());
                String fecha=format.format(mDate.getTime());
                Log.v(TAG,"TaskCreacionLista - CreaListaMeses - fecha: "+fecha);
                lista.add(fecha);
            }

            int aniorecuperado = mDate.get(Calendar.YEAR);
            int mesrecuperado = mDate.get(Calendar.MONTH)+1;
            int anioactual = c2.get(Calendar.YEAR);
            int mesactual = c2.get(Calendar.MONTH)+1;


            return lista;

        } catch (Exception e) {
            // A parse error is logged and falls through to the null return, which the caller
            // treats the same as having no months.
            e.printStackTrace();
        }

        return null;
    }
}
