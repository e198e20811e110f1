/*
 * Shows a web page in a WebView after copying session cookies from the JVM-wide java.net cookie
 * store into WebKit's cookie manager. onCreate reads stored credentials and the link list,
 * installs the default CookieHandler, checks connectivity and starts TaskCookiesVisor. That task's
 * onPostExecute attaches the WebView clients, download listener and toolbar buttons, then loads
 * the start URL. Link taps go through shouldOverrideUrlLoading, which sends some URLs to other
 * apps, restarts the cookie task with a fresh token on login pages, and remembers the previous URL
 * so it can be reloaded after a language change. Downloads are enqueued in DownloadManager and
 * opened by a broadcast receiver, and file chooser results return through onActivityResult.
 */
package norvivex.ltc;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class VisorWebActivity extends AppCompatActivity
{
    static String TAG = "VisorWebActivity";
    Context contexto;
	/**
	 * Start URL taken from the "web" intent extra. The literal value "contenidohtml" is a
	 * sentinel: instead of loading a URL, the HTML stored in preferences under that key is loaded.
	 */
	String url_home = "";
	String titulo = "";
    boolean webiniciada = false;
    /**
     * Last visited URL that is neither a language-switch URL (containing "?lang=") nor the bare
     * intranet root. It is reloaded after a language change, and cleared when the root is reached
     * while yaredirigido is true.
     */
    String urlprevia = "";
    /**
     * Set to true when urlprevia is reloaded, and reset to false by every ordinary load in
     * shouldOverrideUrlLoading. While it is true, a navigation to the intranet root empties
     * urlprevia, so the same page is not replayed twice.
     */
    boolean yaredirigido = false;

    /**
     * taskcookiesvisor is started from onCreate with the stored token. taskcookiesvisorlogin is
     * started with a freshly requested token when a login page is intercepted. Starting a login
     * task cancels both, and onDestroy cancels both.
     */
    TaskCookiesVisor taskcookiesvisor;
    TaskCookiesVisor taskcookiesvisorlogin;
    /**
     * Loaded from the "mitoken" preference in onCreate and overwritten by TaskCookiesVisor. It is
     * set to null when a login page is intercepted, so a forced task must supply a new one.
     */
    String token = null;
    /**
     * URL fragments decoded from the "listalinks" JSON preference. Any navigated URL containing
     * one of them is handed to another app. It stays null when the preference is empty or not
     * valid.
     */
    List<String> links = null;
    int cuentalogins = 0;

    /**
     * Single-URI callback from the openFileChooser overloads. It is answered in onActivityResult
     * for FILECHOOSER_RESULTCODE on devices below Lollipop.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-URI callback from onShowFileChooser. It is answered in onActivityResult for
     * REQUEST_SELECT_FILE on Lollipop and later.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request codes that onActivityResult uses to tell the two chooser paths apart.
     */
    private final static int FILECHOOSER_RESULTCODE=1;
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Name and MIME type of the most recent download. They are written when storage permission is
     * granted and read by the completion receiver. Only one pair is kept, so a second download
     * started before the first finishes replaces them.
     */
    String nom_fich_descarga = "";
    String mimetype = "";
    /**
     * Guards registerReceiver so the receiver is added once, and lets onDestroy unregister only a
     * receiver that was actually registered.
     */
    boolean receptorregistrado = false;
    /**
     * Runs when DownloadManager reports a finished download. It rebuilds the file's path in the
     * public Downloads folder from nom_fich_descarga and opens it with a viewer for the saved MIME
     * type. If no viewer app exists, the receiver does nothing.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                Log.d(TAG, "Descarga completada");
                // Creates the Downloads folder if missing, so the path built next refers to an
                // existing directory.
                File folder = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS);
                if (!folder.exists())
                    folder.mkdirs();
                File addjunto = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, nom_fich_descarga);
                Log.d(TAG, "path fichero: " + addjunto.getAbsolutePath());
                try
                {
                    Intent opendownload = new Intent(Intent.ACTION_VIEW);
                    // Wraps the file in a content URI under the authority packageName +
                    // ".provider". The read-permission flag on the next line lets the viewer app
                    // open that URI. The provider must be declared with this authority or
                    // getUriForFile throws.
                    opendownload.setDataAndType(FileProvider.getUriForFile(contexto, contexto.getPackageName() + ".provider", addjunto), mimetype);
                    opendownload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(opendownload);
                }
                catch (ActivityNotFoundException anfe)
                {
                }
            }
        }
    };

    DefaultHttpClient httpClient = null;
    CookieStore cookieStore = null;
    HttpContext localContext = null;

    /**
     * Runs in this order: load preferences, log statistics, set the title and close button, stop
     * early if offline, configure the WebView, then start the cookie task. Everything that needs
     * the session (clients, buttons, the first load) is deferred to the task's onPostExecute.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visorweb);

        contexto = this;

        // Installs a process-wide java.net cookie store. TaskCookiesVisor later reads the intranet
        // cookies from this same store, so it must be installed before that task runs.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        // Carga usuario y password
        SharedPreferences pref = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String email = pref.getString("email", "");
        String pass = pref.getString("pass", "");
        // The preference holds a JSON array of strings decoded with Gson. "mailto:" and "tel:" are
        // appended so mail and phone links also leave the WebView. For example, ["example.org"]
        // becomes ["example.org", "mailto:", "tel:"].
        String listalinks = pref.getString("listalinks", "");
        if (Utilidades.CadenaValida(listalinks))
        {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<List<String>>(){}.getType();
            links = gson.fromJson(listalinks, collectionType);
            if (links != null)
            {
                links.add("mailto:");
                links.add("tel:");
            }
        }
        // Cached token. TaskCookiesVisor with fuerzatoken false reads the same preference again on
        // its background thread.
        token = pref.getString("mitoken", "");

        // For every account except "planta", builds form data in which only the password is
        // URL-encoded; for example "a&b" becomes "a%26b". If encoding fails, the raw password is
        // used. For "planta", postData stays empty.
        String postData = "";
        if (!email.contentEquals("planta"))
        {
            String passcodificada;
            try
            {
                passcodificada = URLEncoder.encode(pass, "UTF-8");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                passcodificada = pass;
            }
            postData = "email=" + email + "&password=" + passcodificada;
        }
        // La password no se escribe en el log
        Log.d(TAG, "urlintrapost: " + (postData.isEmpty() ? "" : "email=" + email + "&password=***"));
		// titulo is dereferenced right below, so the "titulo" extra must be present.
		url_home = getIntent().getStringExtra("web");
		titulo = getIntent().getStringExtra("titulo");

        Log.d(TAG, "url web: "+url_home);
        // Picks the statistics event by screen title. Only the generic branch attaches the URL,
        // and only the first two branches skip logging when offline.
        if (titulo.contentEquals(getString(R.string.norvivex)))
        {
            // Estadistica
            if (Utilidades.checkConex(contexto) != Utilidades.NOINTERNET)
                Utilidades.Estadisticas(contexto, "Entrada en ZP Intranet", null);
        }
        else
        if (titulo.contentEquals(getString(R.string.university)) || titulo.contentEquals("Welcome Pack"))
        {
            // Estadistica
            if (Utilidades.checkConex(contexto) != Utilidades.NOINTERNET)
                Utilidades.Estadisticas(contexto, "Entrada en ZP University", null);
        }
        else
        {
            // Estadistica
            Bundle bundle = new Bundle();
            bundle.putString("URL", url_home);
            Utilidades.Estadisticas(contexto, "Entrada en Visor Web", bundle);
        }

        ((TextView)findViewById(R.id.textotitulo)).setText(titulo.toUpperCase());


        ((TextView)findViewById(R.id.bAtras)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utilidades.CerrarTeclado2(contexto);
                finish();
            }
        });

        // When offline, the method returns before the WebView is configured and before the cookie
        // task starts. The page stays blank, and only the close button has a listener.
        if (Utilidades.checkConex(contexto) == Utilidades.NOINTERNET)
        {
            // SIN CONEXION
            Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
            return;
        }

        // Clears the cache and history on each start, so a previous session's pages are neither
        // served from cache nor reachable with the back button.
        final WebView Browser = (WebView) findViewById(R.id.webvisor);
        Browser.clearCache(true);
        Browser.clearHistory();

        Browser.getSettings().setJavaScriptEnabled(true);
        Browser.getSettings().setPluginState(WebSettings.PluginState.ON);
        Browser.getSettings().setSupportZoom(true);
        Browser.getSettings().setBuiltInZoomControls(true);
        Browser.getSettings().setDisplayZoomControls(false);
        Browser.getSettings().setLoadWithOverviewMode(true);
        Browser.getSettings().setUseWideViewPort(true);

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progressweb);
        // Tints the indeterminate spinner white.
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(contexto, R.color.blanco), PorterDuff.Mode.SRC_IN);
        progress.setVisibility(View.VISIBLE);

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // A maximum of 100 matches the 0–100 range that onProgressChanged passes to setProgress.
        progressBar.setMax(100);

        // Obtains the WebKit cookie manager singleton on the UI thread before the background task
        // uses it.
        android.webkit.CookieManager.getInstance();
        // With fuerzatoken false, the task uses the stored token instead of requesting a new one.
        taskcookiesvisor = new TaskCookiesVisor(email, pass, false);
        taskcookiesvisor.execute();
    }

    /**
     * Hands any URL to the system with ACTION_VIEW. If the URL cannot be parsed or no app can show
     * it, the exception is printed and nothing else happens.
     */
    void AbrirYoutube(String video)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Logs in with a fresh HTTP client, downloads url into the public Downloads folder under its
     * last path segment, then opens it with showPdf on the UI thread. A progress dialog is shown
     * before the work starts and dismissed when it ends.
     */
    private class TaskDescargaPDFNuevo extends AsyncTask<String, Void, String>
    {
        String url;
        ProgressDialog progressDialog;
        String nomfichero = null;

        TaskDescargaPDFNuevo(String url)
        {
            this.url = url;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(contexto);
            progressDialog.setMessage(getString(R.string.descargando));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            InputStream myInput;
            // Replaces httpClient, cookieStore and localContext, and the GET below reuses them.
            // The GET is sent whatever IniciaLogin returns.
            IniciaLogin();
            try
            {
                HttpGet request = new HttpGet(url);
                HttpResponse response = httpClient.execute(request, localContext);
                Log.v("datos pdf", "size : " + response.getEntity().getContentLength());

                // getContentLength is -1 when the length is unknown, so only an explicit zero
                // stops the download. In that case the entity is consumed and nomfichero stays
                // null, so nothing is shown.
                if (response.getEntity().getContentLength() == 0)
                {
                    response.getEntity().consumeContent();
                    return null;
                }
                else
                {
                    // The file name is the text after the last "/" with %20 turned into spaces.
                    // For example, ".../docs/Plan%20A.pdf" becomes "Plan A.pdf". nomfichero is set
                    // before the write, so showPdf is still attempted if the write throws.
                    String[] nombre = url.split("/");
                    nomfichero = nombre[nombre.length - 1];
                    nomfichero = nomfichero.replace("%20", " ");
                }

                try
                {
                    // Writes straight to external storage, so storage permission must already be
                    // granted.
                    File myFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + nomfichero);

                    myInput = response.getEntity().getContent();
                    FileOutputStream myOutput = new FileOutputStream(myFile);
                    try
                    {
                        int read;
                        // Copies the body in 4096-byte chunks until read returns -1. The finally
                        // block closes the output even when a write fails.
                        byte[] buffer = new byte[4096];
                        while ((read = myInput.read(buffer)) != -1)
                        {
                            myOutput.write(buffer, 0, read);
                        }
                        myOutput.flush();
                    }
                    finally
                    {
                        try
                        {
                            myOutput.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(String resultado)
        {
            // Runs on the UI thread after doInBackground, so it can start the viewer and dismiss
            // the dialog.
            if (nomfichero != null)
            {
                Log.v(TAG, "Muestra " + nomfichero);
                showPdf(nomfichero);
            }
            Log.v(TAG, "Fin PDF");
            progressDialog.dismiss();
        }
    }


    /**
     * Opens the named file from the public Downloads folder in a PDF viewer through a FileProvider
     * content URI. If no viewer is installed, an info dialog is shown instead.
     */
    public void showPdf(String nomfichero)
    {
        try
        {
            File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + nomfichero);
            PackageManager packageManager = getPackageManager();
            Intent testIntent = new Intent(Intent.ACTION_VIEW);
            testIntent.setType("application/pdf");
            packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);

            // A content URI under packageName + ".provider", together with the read grant below,
            // gives the viewer access to the file.
            Uri uri_pdf = FileProvider.getUriForFile(contexto, getPackageName() + ".provider", file);

            intent.setDataAndType(uri_pdf, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            Utilidades.DialogoInfo(contexto, getResources().getString(R.string.atencion), getResources().getString(R.string.errorapppdf));
        }
    }

    /**
     * Builds a new client and cookie context on each call, replacing the fields, and posts the
     * stored user's email and password as a form. It returns true for status codes below 400 (for
     * example, 302 gives true and 401 gives false). It returns false when any exception is thrown,
     * including when RecuperaUsuario returns null.
     */
    boolean IniciaLogin()
    {
        try
        {
            cookieStore = new BasicCookieStore();
            localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            httpClient = new DefaultHttpClient();
            // Allows redirect chains that revisit a URL, so a redirect after login that loops back
            // is followed instead of rejected.
            httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
            HttpPost request = new HttpPost("https://intranet.portal.example/action/login");

            SharedPreferences pref = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String email = pref.getString("email", "");
            String pass = pref.getString("pass", "");

            Usuario usuario = Utilidades.RecuperaUsuario(contexto);

            List<NameValuePair> datos = new ArrayList<NameValuePair>(2);
            datos.add(new BasicNameValuePair("email", usuario.email));
            datos.add(new BasicNameValuePair("password", usuario.password));

            request.setEntity(new UrlEncodedFormEntity(datos));
            HttpResponse response = httpClient.execute(request, localContext);

            Log.d("IniciaLogin", "response stat code " + response.getStatusLine().getStatusCode());

            // Cookies set by the response stay in cookieStore through localContext, where later
            // requests on httpClient pick them up.
            if (response.getStatusLine().getStatusCode() >= 400)
                return false;
            else
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * In the background, obtains a token (stored or freshly requested), loads the user and copies
     * the intranet cookies into WebKit. onPostExecute then wires the WebView and loads the start
     * page. It does this after each task finishes, even when doInBackground returned early without
     * copying cookies.
     */
    private class TaskCookiesVisor extends AsyncTask<String, Void, String>
    {
        String email;
        String pass;
        boolean fuerzatoken;
        java.net.CookieStore rawCookieStore;

        TaskCookiesVisor(String email, String pass, boolean fuerzatoken)
        {
            this.email = email;
            this.pass = pass;
            this.fuerzatoken = fuerzatoken;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... webpages)
        {
            // Creates the sync manager that older WebView versions need before cookie calls are
            // made.
            CookieSyncManager.createInstance(contexto);

            android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();
            webkitCookieManager.setAcceptCookie(true);

            // Reads the store installed as the default handler in onCreate. The cast requires that
            // handler to still be a java.net.CookieManager.
            rawCookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
            Log.d(TAG, "cookies antes intranet: "+ ((CookieManager)CookieHandler.getDefault()).getCookieStore().getCookies().toString());

            // username stays empty when no user is stored. In that case the check below skips the
            // user load and the cookie copy.
            String username = "";
            Usuario usuario = Utilidades.RecuperaUsuario(contexto);
            if (usuario != null)
                username = usuario.username;
            // Without fuerzatoken, a missing stored token ends the task early. The page is still
            // loaded afterwards, but without copied cookies.
            if (!fuerzatoken)
            {
                SharedPreferences pref = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                String tokepref = pref.getString("mitoken", "");
                if (!Utilidades.CadenaValida(tokepref))
                {
                    return null;
                }
                else
                    token = tokepref;
            }
            else
            {
                // With fuerzatoken, a token is requested with the task's email and password. A
                // username in the response overrides the stored one, and a missing token ends the
                // task early.
                Utilidades.RespuestaToken respuesta = Utilidades.ObtieneToken(contexto, email, pass, false);
                if (respuesta != null && respuesta.result != null)
                {
                    Log.d(TAG, "Token obtenido");
                }
                if (respuesta != null && respuesta.result != null && respuesta.result.token != null)
                {
                    token = respuesta.result.token;
                    if (Utilidades.CadenaValida(respuesta.result.username))
                        username = respuesta.result.username;
                }
                else
                    return null;
            }

            // Both a token and a username are needed for the user load and the cookie copy.
            if (Utilidades.CadenaValida(token) && Utilidades.CadenaValida(username))
            {
                Log.d(TAG, "ObtieneUsuario: "+username);
                // Runs before the copy below, so any cookies it leaves in the default store are
                // included in what WebKit receives.
                Utilidades.ObtieneUsuario(contexto, username, token);

                // Pasa las cookies del dominio de la intranet al WebView
                URI uri = null;
                try
                {
                    uri = new URI("https://intranet.portal.example");

                }
                catch (URISyntaxException e1)
                {
                }

                // Takes the cookies the default store holds for the intranet origin. Each is set
                // on WebKit's manager against that origin, with its domain and path appended.
                List<HttpCookie> listacookies = rawCookieStore.get(uri);
                Log.d(TAG, "lista Cookies-> "+new Gson().toJson(listacookies));
                String auxiliar = uri.toString();
                for (HttpCookie cookie: listacookies)
                {
                    // For example, a cookie whose toString is "SID=abc", with domain d and path
                    // "/", is passed as "SID=abc; domain=d; path=/".
                    String aux = cookie.toString();
                    aux += "; domain=" + cookie.getDomain();
                    aux += "; path=" + cookie.getPath();
                    Log.d(TAG, "Cookie-> " + aux);
                    webkitCookieManager.setCookie(auxiliar, aux);
                }
            }
            return null;
        }

        /**
         * Re-finds the views and installs new clients and listeners each time a task finishes. So
         * after a forced login task, the handlers are replaced and url_home (or the stored HTML)
         * is loaded again.
         */
        @Override
        protected void onPostExecute(String result)
		{
            final WebView Browser = (WebView) findViewById(R.id.webvisor);
            final ProgressBar progress = (ProgressBar) findViewById(R.id.progressweb);
            final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);

            Browser.setWebViewClient(new WebViewClient()
			{

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url)
				{
                    // Once the activity is finishing, returns false so the WebView loads the URL
                    // itself without any routing.
                    if (((VisorWebActivity)contexto).isFinishing())
                        return false;
                    Log.v(TAG, "shouldOverrideUrlLoading - url: " + url);

                    int estadoconexion = Utilidades.checkConex(contexto);
                    // When offline, shows the dialog and returns false, so the WebView still tries
                    // the load itself.
                    if (estadoconexion == Utilidades.NOINTERNET)
                    {
                        // SIN CONEXION
                        Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
                        return false;
                    }

                    // Swallows the asset base URL and about:blank so they neither load nor reach
                    // the routing below.
                    if (url.equals("file:///android_asset/webkit/") || url.contentEquals("about:blank"))
						return true;

                    // Inline HTML data URLs are swallowed as well.
                    if (url.contains("data:text/html"))
                    {
                        Log.d(TAG, "data:text - url: "+url);
                        Log.d(TAG, "data:text - urlprevia: "+urlprevia);
                        return true;
                    }

					// Vuelve a la web tras cambiar idioma
                    if (url.contentEquals("https://intranet.portal.example/") && yaredirigido)
                    {
                        // A hit on the root right after urlprevia was replayed ends the replay
                        // cycle.
                        urlprevia = "";
                        Log.d(TAG, "vacio urlprevia");
                    }
					// Remembers the URL unless it is a language switch or the bare root. For
					// example, ".../news/5" is stored and ".../news/5?lang=en" is not.
					if (!url.contains("?lang=") && !url.contains("https://intranet.portal.example/?lang=") && !url.contentEquals("https://intranet.portal.example/"))
					{
						urlprevia = url;
                        Log.d(TAG, "url: " + url);
                        Log.d(TAG, "url urlprevia: " + urlprevia);
					}

                    // En la autenticacion de sharepoint cierra el visor a los 2 segundos
                    if (url.contains("https://empresa.sharepoint.example/sites") && url.contains("Authenticate.aspx"))
                    {
                        // On the authenticate page, the activity is closed after 2000 ms. The
                        // method does not return here, so the URL still goes through the checks
                        // below.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Log.d(TAG, "Cierra browser por abrir en app externa");
                                finish();
                            }
                        }, 2000);
                    }

                    // URLs carrying the "openin=app360" marker are opened by another app and not
                    // loaded here.
                    if (url.contains("openin=app360"))
                    {
                        Log.d(TAG, "openin=app360");
                        AbrirYoutube(url);
                        return true;
                    }
                    else
                    if (url.contains("intranet.portal.example/login") || url.contentEquals("https://intranet.portal.example/"))
                    {
                        // For a login URL or the bare root, the token is dropped, running tasks
                        // are cancelled and a forced-token task is started. Returning true stops
                        // this load; the new task's onPostExecute then reloads url_home with fresh
                        // cookies.
                        Log.d(TAG, "Login y recarga");
                        token = null;
                        if (taskcookiesvisor != null)
                            taskcookiesvisor.cancel(true);
                        if (taskcookiesvisorlogin != null)
                            taskcookiesvisorlogin.cancel(true);
                        taskcookiesvisorlogin = new TaskCookiesVisor(email, pass, true);
                        taskcookiesvisorlogin.execute();
                        return true;
                    }
                    else
                    if (url.contains("drivetour"))
                    {
                        Log.d(TAG, "drivetour");
                        AbrirYoutube(url);
                        return true;
                    }
                    else
                    {
                        // The URL leaves the WebView if it contains any fragment from links, the
                        // loaded list plus "mailto:" and "tel:".
                        boolean esdelservicio = false;
                        if (links != null && links.size() > 0)
                        {
                            for (int a = 0; a < links.size(); a++)
                            {
                                if (url.contains(links.get(a)))
                                    esdelservicio = true;
                            }
                        }
                        if (esdelservicio)
                        {
                            Log.d(TAG, "links del servicio");
                            AbrirYoutube(url);
                            return true;
                        }
                        else
                        if (!yaredirigido && url.contentEquals("https://intranet.portal.example/") && !urlprevia.isEmpty() && !urlprevia.contains(".pdf"))
                        {
                            // Replays the page seen before a language change, unless that page was
                            // a PDF. yaredirigido is set first so the replay is not repeated.
                            Log.d(TAG, "!yaredirigido && url.contentEquals(\"https://intranet.portal.example/\") && !urlprevia.isEmpty()");
                            yaredirigido = true;
                            view.loadUrl(urlprevia);
                            Log.d(TAG, "redirige urlprevia despues de cambiar idioma: " + urlprevia);
                        }
                        else
                        {
                            // Ordinary links are loaded by this WebView itself with loadUrl, which
                            // also clears the replay flag.
                            yaredirigido = false;
                            Log.d(TAG, "url: " + url);
                            view.loadUrl(url);
                            // && binds tighter than ||, so this means: "repository?lang=" is in
                            // the URL, or "?lang=" is in the URL while urlprevia contains
                            // "wellcomepack". In either case urlprevia is reloaded 2000 ms later.
                            if (url.contains("repository?lang=") || url.contains("?lang=") && urlprevia.contains("wellcomepack"))
                            {
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        view.loadUrl(urlprevia);
                                        Log.d(TAG, "Recarga urlprevia alfresco o university: "+urlprevia);
                                    }
                                }, 2000);
                            }
                        }

                        // Shows the spinner and resets the bar for the load started above.
                        // onProgressChanged hides them again.
                        progress.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        return true;
                    }
				}

				// Only logs the default store's cookies once the page has loaded.
				public void onPageFinished(WebView view, String url)
				{
                    Log.d(TAG, "cookies despues intranet: "+ ((CookieManager)CookieHandler.getDefault()).getCookieStore().getCookies().toString());
				}

                // Shows a dialog naming the certificate problem. Codes not listed keep the generic
                // message. Both buttons call handler.cancel(), so the page is not loaded over that
                // connection.
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
                {
                    Log.d(TAG, "onReceivedSslError");
                    AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                    String message = getString(R.string.errorcertificado);
                    switch (error.getPrimaryError())
                    {
                        case SslError.SSL_UNTRUSTED:
                            message = getString(R.string.certificadonoseguro);
                            break;
                        case SslError.SSL_EXPIRED:
                            message = getString(R.string.certificadoexpirado);
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = getString(R.string.certificadonocoincideconhost);
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = getString(R.string.certificadonovalido);
                            break;
                    }
                    builder.setTitle(getString(R.string.errorcertificado));
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.cerrar), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
			});

            // Drives the two progress views and answers the page's file-chooser requests.
            Browser.setWebChromeClient(new WebChromeClient()
            {
                public void onProgressChanged(WebView view, int newProgress)
                {
                    // At 100 the spinner is hidden and the bar reset. Below 100 the spinner is
                    // shown if hidden, and the bar follows the value.
                    if (newProgress == 100)
                    {
                        progress.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                    }
                    else
                    {
                        if (!progress.isShown())
                        {
                            progress.setVisibility(View.VISIBLE);
                        }
                        progressBar.setProgress(newProgress);
                    }
                }

                // Selector de imagenes
                protected void openFileChooser(ValueCallback uploadMsg, String acceptType)
                {
                    // openFileChooser has three overloads for older WebView versions. Each stores
                    // the single-URI callback and opens a chooser for images only.
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_RESULTCODE);
                }

                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
                {
                    try
                    {
                        // Answers a still-pending callback with null before storing the new one,
                        // because the WebView waits for exactly one answer to each request.
                        if (uploadMessage != null)
                        {
                            uploadMessage.onReceiveValue(null);
                            uploadMessage = null;
                        }

                        uploadMessage = filePathCallback;

                        Intent intent = null;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            intent = fileChooserParams.createIntent();
                        }
                        try
                        {
                            // If no app handles the chooser intent, the callback is cleared and
                            // false is returned. This tells the WebView the request was not
                            // handled.
                            startActivityForResult(intent, REQUEST_SELECT_FILE);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            uploadMessage = null;
                            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                            return false;
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Overload with a capture argument. Its result returns through
                // FILECHOOSER_RESULTCODE like the others.
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
                {
                    try
                    {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_RESULTCODE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                protected void openFileChooser(ValueCallback<Uri> uploadMsg)
                {
                    try
                    {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(Intent.createChooser(i,"File Chooser"),FILECHOOSER_RESULTCODE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Downloads go through DownloadManager after a storage permission check rather than
            // through the WebView.
            Browser.setDownloadListener(new DownloadListener()
            {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
                {
                    // The grant callback does all the work. If permission is denied, nothing is
                    // downloaded.
                    PermissionListener permissionlistener = new PermissionListener()
                    {
                        @Override
                        public void onPermissionGranted()
                        {
                            // Registers the completion receiver once, and sets the flag so
                            // onDestroy unregisters it.
                            if (!receptorregistrado)
                                registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                            receptorregistrado = true;
                            VisorWebActivity.this.mimetype = mimetype;
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setMimeType(mimetype);
                            // Sends the WebView's cookies and user agent for this URL, so the
                            // server treats the download as part of the same session.
                            String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                            request.addRequestHeader("cookie", cookies);
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setDescription(getString(R.string.descargando));
                            // Guesses the name from the URL, Content-Disposition and MIME type.
                            // The same inputs give the same name for the title and the
                            // destination, and the receiver uses the stored name to find the file.
                            nom_fich_descarga = URLUtil.guessFileName(url, contentDisposition, mimetype);
                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

                            DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                            dm.enqueue(request);

                            Toast.makeText(getApplicationContext(), getString(R.string.descargando), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions)
                        {

                        }
                    };
                    // Asks for both storage permissions. TedPermission shows the denial message
                    // and a settings button if they are refused.
                    TedPermission.create()
                            .setPermissionListener(permissionlistener)
                            .setDeniedMessage(getString(R.string.canceladospermisos))
                            .setGotoSettingButtonText(getString(R.string.configuracion))
                            .setDeniedCloseButtonText(getString(R.string.cerrar))
                            .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            .check();
                }
            });

            // Enabled before the first load below, so pages that use localStorage work from the
            // start.
            Browser.getSettings().setDomStorageEnabled(true);

			((LinearLayout)findViewById(R.id.LayoutAtras)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
                        int estadoconexion = Utilidades.checkConex(contexto);
                        if (estadoconexion == Utilidades.NOINTERNET)
                        {
                            // SIN CONEXION
                            Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
                            return;
                        }

                        // canGoBack guarantees an entry at current index minus one. Going back to
                        // that entry is skipped when it is about:blank.
                        if (Browser.canGoBack())
						{
                            WebBackForwardList mWebBackForwardList = Browser.copyBackForwardList();
                            String mWebHistoryItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1 ).getUrl();

                            if (!mWebHistoryItem.contentEquals("about:blank"))
                            {
                                // Estadistica
                                Browser.goBack();
                                Utilidades.Estadisticas(contexto, "Web - Pagina Atras", null);
                                progress.setVisibility(View.VISIBLE);
                            }
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			((LinearLayout)findViewById(R.id.LayoutAdelante)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
                        int estadoconexion = Utilidades.checkConex(contexto);
                        if (estadoconexion == Utilidades.NOINTERNET)
                        {
                            // SIN CONEXION
                            Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
                            return;
                        }

                        // Each toolbar button first runs the same connectivity check and shows the
                        // offline dialog instead of acting.
                        if (Browser.canGoForward())
                        {
                            // Estadistica
							Browser.goForward();
                            Utilidades.Estadisticas(contexto, "Web - Pagina Adelante", null);
                            progress.setVisibility(View.VISIBLE);
                        }
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			((LinearLayout)findViewById(R.id.LayoutActualizar)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
                        int estadoconexion = Utilidades.checkConex(contexto);
                        if (estadoconexion == Utilidades.NOINTERNET)
                        {
                            // SIN CONEXION
                            Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
                            return;
                        }

                        // Estadistica
                        Browser.reload();
                        // Reloads the current page and counts the button press in statistics.
                        Utilidades.Estadisticas(contexto, "Web - Boton Recargar", null);
                        progress.setVisibility(View.VISIBLE);
                    }
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			((LinearLayout)findViewById(R.id.LayoutHome)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
                        int estadoconexion = Utilidades.checkConex(contexto);
                        if (estadoconexion == Utilidades.NOINTERNET)
                        {
                            // SIN CONEXION
                            Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
                            return;
                        }

                        // Only acts when the current page is not already url_home. History is
                        // cleared first, so back cannot return to pages from before Home was
                        // pressed.
                        if (!Browser.getUrl().contentEquals(url_home))
						{
							// Borra el historial
							Browser.clearHistory();

                            // Estadistica
							Browser.loadUrl(url_home);
                            Utilidades.Estadisticas(contexto, "Web - Boton Home", null);
                            progress.setVisibility(View.VISIBLE);
                        }
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			((LinearLayout)findViewById(R.id.LayoutCompartir)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Shares the current page URL as plain text through the system chooser.
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, Browser.getUrl());
					share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.norvivex));
					startActivity(Intent.createChooser(share, getString(R.string.compartir)));

                    // Estadistica
                    Utilidades.Estadisticas(contexto, "Web - Boton Compartir", null);
                }
			});

            // Loads the start URL, or, for the "contenidohtml" sentinel, HTML stored in
            // preferences. An empty stored value leaves the WebView blank.
            if (!url_home.contentEquals("contenidohtml"))
            {
                Log.d(TAG, "carga url: " + url_home);
                Browser.loadUrl(url_home);
            }
            else
            {
                SharedPreferences pref = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                String html = pref.getString("contenidohtml", "");
                // loadData gives no base URL, so relative links in the stored HTML have nothing to
                // resolve against.
                if (Utilidades.CadenaValida(html))
                    Browser.loadData(html, "text/html", "UTF-8");
            }
        }
    }

    @Override
	protected void onPause()
	{
		super.onPause();
    }

    /**
     * Cancels both cookie tasks so they do not touch views after the activity is destroyed. The
     * receiver is unregistered only when registered, because unregistering an unknown receiver
     * throws IllegalArgumentException.
     */
    @Override
    public void onDestroy()
    {
        if (taskcookiesvisor != null)
            taskcookiesvisor.cancel(true);
        if (taskcookiesvisorlogin != null)
            taskcookiesvisorlogin.cancel(true);
        if (receptorregistrado)
            unregisterReceiver(attachmentDownloadCompleteReceive);
        if (titulo.contentEquals(getString(R.string.norvivex)))
        {
        }
        else
        if (titulo.contentEquals(getString(R.string.university)))
        {
        }
        super.onDestroy();
    }

    /**
     * Handles the result of request code 555 and then the file chooser results. The branch taken
     * depends on the API level as well as the request code.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d(TAG, "onActivityResult - requestCode == " + requestCode);
        // A successful result opens AutenticadorActivity with "esintranet" set to false. Any other
        // result shows an authentication-failure toast.
        if (requestCode == 555)
        {
            if (resultCode == RESULT_OK)
            {
                Intent autenticador = new Intent(contexto, AutenticadorActivity.class);
                autenticador.putExtra("esintranet", false);
                contexto.startActivity(autenticador);
            }
            else
                Toast.makeText(this, getString(R.string.falloautenticacion), Toast.LENGTH_SHORT).show();
        }

        // On Lollipop and later, only REQUEST_SELECT_FILE is answered and other codes pass
        // silently. Below Lollipop, FILECHOOSER_RESULTCODE is answered and any other code,
        // including 555, shows the upload-failure toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (requestCode == REQUEST_SELECT_FILE)
            {
                if (uploadMessage == null)
                    return;
                // parseResult yields null when the user cancels, and the WebView still needs that
                // answer before it can open another chooser.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        }
        else if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (mUploadMessage == null)
                return;
            Uri result = null;
            // A cancelled or empty result passes null, which still completes the pending request.
            if (intent != null && resultCode == RESULT_OK)
                result = intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        else
            Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
    }
}
