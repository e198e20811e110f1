/*
 * Shows one month's payslips in a grid. onCreateView reads a "year/month" argument set by
 * newInstance and titles the page with the localized month name. It then starts a background task
 * that fills the shared listanominas field through Utilidades.ObtieneNominasAzure. When that task
 * ends on the UI thread, it attaches ListaNominasAdapter, which reads the same field; a null list
 * while online instead triggers a stored-token check. Each grid cell writes its PDF under the
 * external cache dir by name, then opens it with showPdf or offers it through a share chooser via
 * a FileProvider URI.
 */
package norvivex.ltc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.List;

public class PaginaMesesNominas extends Fragment {
    static String TAG = "PaginaMesesNominas";
    /**
     * Written by the background task and read by the adapter and its click handlers; the adapter
     * is only created once this list is non-null and non-empty.
     */
    List<Utilidades.DatosNominaAzure> listanominas;

    /**
     * Cached host activity, used as the Context from the background thread and from click
     * handlers.
     */
    Activity fragmentactivity;
    View vista;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vista = inflater.inflate(R.layout.pagina_mes_listanominas, container, false);

        fragmentactivity = getActivity();

        // Expected as two numeric parts separated by "/", year first and month second; a missing
        // part or a non-number throws here.
        String fecha = getArguments().getString("fecha");

        String[] valores = fecha.split("/");
        int year = Integer.parseInt(valores[0]);
        int month= Integer.parseInt(valores[1]);

        // getMonths() is zero-based, so month 1 maps to index 0.
        String monthString = new DateFormatSymbols().getMonths()[month-1];

        monthString= Utilidades.ConvertirMayusculas(monthString.toLowerCase());

        monthString+=" de "+year;

        TextView titulomes=(TextView)vista.findViewById(R.id.textomesnomina);
        titulomes.setText(monthString);

        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks; the date goes through the constructor, not execute().
        new TaskCreacionListaFicheros(fecha).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return vista;
    }

    private class TaskCreacionListaFicheros extends AsyncTask<String, Void, String> {
        String fecha;

        TaskCreacionListaFicheros(String fecha)
        {
            this.fecha=fecha;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(final String... args) {
            Usuario usuario= Utilidades.RecuperaUsuario(fragmentactivity);

            // Prefixed with "/" before being passed as the month selector; done in doInBackground
            // so the UI thread is not held while the list is obtained.
            listanominas= Utilidades.ObtieneNominasAzure(usuario, "/"+fecha);

            if(listanominas!=null&&listanominas.size()>0)
                Log.d(TAG, "numero nominas: "+listanominas.size());
            else
                Log.d(TAG, "sin lista nominas");
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Null is treated as a failed fetch, while an empty list simply leaves the grid
            // without an adapter.
            if(listanominas!=null) {
                if (listanominas.size() > 0) {
                    GridView gvListaAlertas = (GridView) vista.findViewById(R.id.ListaNominas);

                    // On the horizontal tablet layout the grid takes half the screen width, e.g.
                    // 1920 px gives 960 px.
                    if (fragmentactivity.getString(R.string.screen_type).contentEquals("tab_horizontal"))
                        gvListaAlertas.getLayoutParams().width = Utilidades.anchurapantalla(fragmentactivity) / 2;

                    gvListaAlertas.setAdapter(new ListaNominasAdapter());
                }
            }
            else
            {
                // A null result is only blamed on authentication when a connection exists: if the
                // stored "mitoken" value fails CadenaValida, FalloAutenticacion is called.
                if(Utilidades.checkConex(fragmentactivity)!=Utilidades.NOINTERNET)
                {
                    SharedPreferences settingsfile = fragmentactivity.getSharedPreferences("preferencias", Activity.MODE_PRIVATE);
                    String token = settingsfile.getString("mitoken", "");

                    if(!Utilidades.CadenaValida(token))
                        Utilidades.FalloAutenticacion(fragmentactivity);
                }
            }

            // Closes the loading dialog held by the activity's payslip fragment; any failure here,
            // such as a failed cast or a null dialog, is printed instead of thrown.
            try {
                ((IntranetActivity)fragmentactivity).fragnominas.dlgcargando.dismiss();
            } catch (Exception e) { e.printStackTrace();}
        }
    }

    /**
     * Recomputes the grid width after rotation: half the screen width for the horizontal tablet
     * layout and full width otherwise, so the width set in onPostExecute does not carry over to
     * the other layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged Nominas");

        GridView gvListaAlertas = (GridView) vista.findViewById(R.id.ListaNominas);

        if (fragmentactivity.getString(R.string.screen_type).contentEquals("tab_horizontal"))
            gvListaAlertas.getLayoutParams().width = Utilidades.anchurapantalla(fragmentactivity) / 2;
        else
            gvListaAlertas.getLayoutParams().width = Utilidades.anchurapantalla(fragmentactivity);
    }

    /**
     * Grid adapter over listanominas; each cell shows a numbered title plus the payslip name and
     * wires view and share actions.
     */
    public class ListaNominasAdapter extends BaseAdapter
    {
        LayoutInflater layoutInflater;

        public ListaNominasAdapter()
        {
            layoutInflater = LayoutInflater.from(fragmentactivity);
        }

        @Override
        public int getCount() {
            return listanominas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new view is inflated for every position; convertView is not reused.
            View view = layoutInflater.inflate(R.layout.elemento_nomina, null);

            try {
                TextView nombrenomina=(TextView)view.findViewById(R.id.textotitulonomina);
                // Position 0 is shown as number 1, position 1 as 2, and so on.
                nombrenomina.setText(getString(R.string.nomina) + " " + (position+1));

                TextView textonomina=(TextView)view.findViewById(R.id.textonomina);
                textonomina.setText(listanominas.get(position).name);

                ImageView bCompartir=(ImageView)view.findViewById(R.id.bCompartir);
                bCompartir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The share below looks for the file at externalCacheDir/name, so
                        // CreaFichero must have produced it there before the URI is built.
                        Utilidades.CreaFichero(listanominas.get(position).fileNomina, listanominas.get(position).name, fragmentactivity);

                        File file = new File(fragmentactivity.getExternalCacheDir().getAbsolutePath() + "/" + listanominas.get(position).name);

                        // Sharing goes through a content URI from the "<package>.provider"
                        // FileProvider rather than a raw file path.
                        Uri photoURI = FileProvider.getUriForFile(fragmentactivity, fragmentactivity.getPackageName()+".provider", file);

                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("application/pdf");
                        i.putExtra(Intent.EXTRA_STREAM, photoURI);
                        fragmentactivity.startActivity(Intent.createChooser(i, getString(R.string.compartir)));
                    }
                });

                LinearLayout FichaNomina=(LinearLayout) view.findViewById(R.id.FichaNomina);
                FichaNomina.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file is written again on every tap before it is opened.
                        Utilidades.CreaFichero(listanominas.get(position).fileNomina, listanominas.get(position).name, fragmentactivity);
                        showPdf(listanominas.get(position).name);
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }

            return view;
        }
    }

    /**
     * Downloads via DownloadPDFNominas with the activity's token, then views or shares the fixed
     * cache file nomina.pdf depending on visualiza.
     */
    private class TaskDescargaVisualizaComparte extends AsyncTask<String, Void, String> {
        String rutafichero;
        boolean visualiza;

        TaskDescargaVisualizaComparte(String rutafichero, boolean visualiza)
        {
            this.rutafichero=rutafichero;
            this.visualiza=visualiza;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(final String... args) {
            Utilidades.DownloadPDFNominas(fragmentactivity, rutafichero, ((IntranetActivity)fragmentactivity).token);
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (visualiza)
                showPdf("nomina.pdf");
            else {
                File file = new File(fragmentactivity.getExternalCacheDir().getAbsolutePath() + "/nomina.pdf");

                Uri photoURI = FileProvider.getUriForFile(fragmentactivity, fragmentactivity.getPackageName()+".provider", file);

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("application/pdf");
                i.putExtra(Intent.EXTRA_STREAM, photoURI);
                fragmentactivity.startActivity(Intent.createChooser(i, getString(R.string.compartir)));
            }
        }
    }

    /**
     * Opens a cached PDF by name in an external viewer through a FileProvider URI; if no app
     * handles the view intent, an info dialog is shown instead.
     */
    public void showPdf(String fichero_nombre) {
        try {
            File file = new File(fragmentactivity.getExternalCacheDir().getAbsolutePath() + "/" + fichero_nombre);

            PackageManager packageManager = fragmentactivity.getPackageManager();
            Intent testIntent = new Intent(Intent.ACTION_VIEW);
            testIntent.setType("application/pdf");
            List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            String provider=fragmentactivity.getPackageName()+".provider";

            Log.d(TAG, "provider: "+provider);

            Uri photoURI = FileProvider.getUriForFile(fragmentactivity, provider, file);
            intent.setDataAndType(photoURI, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Without this grant the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            Utilidades.DialogoInfo(fragmentactivity, getResources().getString(R.string.errorapppdf), getResources().getString(R.string.senecesitaconexionainternetparainiciarsesion));
        }
    }

    /**
     * Stores the "year/month" string that onCreateView reads; a fragment created without this
     * factory has null arguments there.
     */
    public static PaginaMesesNominas newInstance(String fecha) {
        PaginaMesesNominas pagina = new PaginaMesesNominas();
        Bundle args = new Bundle();
        args.putString("fecha", fecha);
        pagina.setArguments(args);
        return pagina;
    }
}
