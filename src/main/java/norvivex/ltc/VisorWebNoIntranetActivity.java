package norvivex.ltc;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Web viewer for the URL in the "web" extra, titled by "titulo", with back, forward, reload, home
 * and share controls; PDF links are downloaded with the session cookies and opened in an external
 * viewer.
 */
public class VisorWebNoIntranetActivity extends AppCompatActivity {
	static String TAG = "VisorWebNoIntranetActivity";
	String url_home = "", titulo = "";
	Context contexto;
	DefaultHttpClient httpClient = new DefaultHttpClient();
	CookieStore cookieStore = null;
	HttpContext localContext = new BasicHttpContext();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visorweb);
		contexto = this;
		url_home = getIntent().getStringExtra("web");
		titulo = getIntent().getStringExtra("titulo");
		// The intent must carry "titulo", since contentEquals on a null title throws. Only the
		// generic case sends the URL with its statistics event, and it sends it even when offline.
		if (titulo.contentEquals(getString(R.string.norvivex))) {
			if(Utilidades.checkConex(contexto) != Utilidades.NOINTERNET)
				Utilidades.Estadisticas(contexto, "Entrada en ZP Intranet", null);
		} else {
			if(titulo.contentEquals(getString(R.string.university))) {
				if(Utilidades.checkConex(contexto) != Utilidades.NOINTERNET)
					Utilidades.Estadisticas(contexto, "Entrada en ZP University", null);
			} else {
				Bundle params = new Bundle();
				params.putString("URL", url_home);
				Utilidades.Estadisticas(contexto, "Entrada en Visor Web", params);
			}
		}
		TextView textototulo = (TextView)findViewById(R.id.textotitulo);
		textototulo.setText(titulo.toUpperCase());
		((TextView)findViewById(R.id.bAtras)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Utilidades.CerrarTeclado2(contexto);
				finish();
			}
		});
		if (Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
			Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
		}
		final WebView webVisor = (WebView) findViewById(R.id.webvisor);    	
		webVisor.clearHistory();
		webVisor.getSettings().setJavaScriptEnabled(true);
		webVisor.getSettings().setPluginState(WebSettings.PluginState.ON); 
		webVisor.getSettings().setSupportZoom(true);
    	webVisor.getSettings().setBuiltInZoomControls(true);
    	webVisor.getSettings().setDisplayZoomControls(false);
    	webVisor.getSettings().setLoadWithOverviewMode(true);
    	webVisor.getSettings().setUseWideViewPort(true);
    	final ProgressBar progressweb = (ProgressBar) findViewById(R.id.progressweb);
    	progressweb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(contexto, R.color.blanco), PorterDuff.Mode.SRC_IN);
    	progressweb.setVisibility(View.VISIBLE);
		final ProgressBar progressbarra = (ProgressBar) findViewById(R.id.progressBar);
    	progressbarra.setMax(100);
    	webVisor.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
    				Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
    				return false;
    			}
    			// Returning true for the asset placeholder and about:blank consumes those
    			// navigations so they never load. Every other URL loads in this same view with the
    			// progress indicators reset. When offline, false hands the load back to the
    			// WebView after the dialog.
    			if(url.equals("file:///android_asset/webkit/") || url.contentEquals("about:blank"))
    				return true;
    			else {
		    		view.loadUrl(url);
		    		progressweb.setVisibility(View.VISIBLE);
		    		progressbarra.setProgress(0);
	    		}
	    		return true;
	    	}

    		@Override
    		public void onPageFinished(WebView view, final String url) {
    		}
    	});
    	webVisor.setWebChromeClient(new WebChromeClient() {
    		 public void onProgressChanged (WebView view, int newProgress) {
    			// At 100 the spinner hides and the bar drops to 0, so the bar stays empty between
    			// loads; any lower value shows the spinner again.
    			if (newProgress == 100) {
	    			progressweb.setVisibility(View.GONE);
	    			progressbarra.setProgress(0);
    			} else {
	    			if (!progressweb.isShown()) {
	    				progressweb.setVisibility(View.VISIBLE);
	    			}
	            	progressbarra.setProgress(newProgress);
    			}
            }
		});
    	webVisor.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
											   long contentLength) {
				// PDFs are downloaded to the cache and opened; anything else goes to DownloadManager
				if(url.toLowerCase().contains(".pdf")) {
					new TaskDescargaPDFNuevo(url).execute();
				} else {
					try {
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						String[] parts = url.split("/");
						String last = parts[parts.length - 1];
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, last);
						DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

						dm.enqueue(request);

						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("*/*");

						Toast.makeText(getApplicationContext(), getString(R.string.descargando), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
    	});
    	webVisor.getSettings().setDomStorageEnabled(true);
		((LinearLayout)findViewById(R.id.LayoutAtras)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
						Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
						return;
					}
				    if (webVisor.canGoBack() == true) {
				    	WebBackForwardList mWebBackForwardList = webVisor.copyBackForwardList();
				    	// canGoBack guarantees the index is at least 1. When the previous entry is
				    	// about:blank, Back does nothing, so the blank page is never shown again.
				    	String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-1).getUrl();
				    	if (historyUrl.contentEquals("about:blank")) {
				    		
				    	} else {
				    		webVisor.goBack();
				    		Utilidades.Estadisticas(contexto, "Web - Pagina Atras", null);
				    		progressweb.setVisibility(View.VISIBLE);
				    	}
			    	}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		((LinearLayout)findViewById(R.id.LayoutAdelante)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
						Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
						return;
					}
					if (webVisor.canGoForward() == true) {
						webVisor.goForward();
						Utilidades.Estadisticas(contexto, "Web - Pagina Adelante", null);
						progressweb.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		((LinearLayout)findViewById(R.id.LayoutActualizar)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
						Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
						return;
					}
					webVisor.reload();
					Utilidades.Estadisticas(contexto, "Web - Boton Recargar", null);
					progressweb.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		((LinearLayout)findViewById(R.id.LayoutHome)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
						Utilidades.DialogoInfo(contexto, getResources().getString(R.string.sinconexionainternet), getString(R.string.senecesitaconexionparaweb));
						return;
					}
					// Home acts only when the view is not already at url_home. A null current URL
					// throws here and is caught below.
					if(!webVisor.getUrl().contentEquals(url_home)) {
						webVisor.clearHistory();
						webVisor.loadUrl(url_home);
						Utilidades.Estadisticas(contexto, "Web - Boton Home", null);
				    	progressweb.setVisibility(View.VISIBLE);
				    }
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		((LinearLayout)findViewById(R.id.LayoutCompartir)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, webVisor.getUrl());
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.norvivex));
				startActivity(Intent.createChooser(sendIntent,getString(R.string.compartir)));
				Utilidades.Estadisticas(contexto, "Web - Boton Compartir", null);
			}
		});
		// "contenidohtml" is a marker value: the page comes from the preference of that name
		// instead of a URL, and nothing loads if it fails CadenaValida.
		if(!url_home.contentEquals("contenidohtml")) {
			webVisor.loadUrl(url_home);
		} else {
			String contenido = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("contenidohtml", "");
			if(Utilidades.CadenaValida(contenido))
				webVisor.loadData(contenido, "text/html", "UTF-8");
		}
    }

	private class TaskDescargaPDFNuevo extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		String nomfichero = null;
		String url;

		TaskDescargaPDFNuevo(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(contexto);
			progressDialog.setMessage(getString(R.string.descargando));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// This copies the session cookies into httpClient before the GET, so the download
			// carries the same session. Its result is ignored, so the download is tried even when
			// login fails.
			IniciaLogin();
			try {
				HttpGet get = new HttpGet(url);
				HttpResponse response = httpClient.execute(get, localContext);
				Log.v("datos pdf", "size : "+response.getEntity().getContentLength());
				// An empty body or a status of 400 or more is only drained; nomfichero stays null
				// and nothing opens. An unknown length (-1) still downloads.
				if (response.getEntity().getContentLength() == 0 || response.getStatusLine().getStatusCode() >= 400) {
					response.getEntity().consumeContent();
				} else {
					String[] parts = url.split("/");
					// Only "%20" is decoded, so ".../Mi%20Doc.pdf" becomes "Mi Doc.pdf". A later
					// download with the same name overwrites the cached file.
					nomfichero = parts[parts.length - 1].replace("%20", " ");
					File file = new File(
							getExternalCacheDir().getAbsolutePath() + "/" + nomfichero);
					OutputStream output = new FileOutputStream(file);
					InputStream input = response.getEntity().getContent();
					try {
						byte[] buffer = new byte[4 * 1024];
						int read;
						while ((read = input.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}
						output.flush();
					} catch (Exception e) {
						e.printStackTrace();
						// Clearing the name stops onPostExecute from opening a truncated file; the
						// partial file stays in the cache.
						nomfichero = null;
					} finally {
						try {
							output.close();
							input.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				nomfichero = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed whether or not a file is shown.
			if(nomfichero != null) {
				Log.v("Descarga PDF", "Muestra " + nomfichero);
				showPdf(nomfichero);
			}
			progressDialog.dismiss();
		}
	}

	public void showPdf(String nombrefichero) {
		try {
			// The file must lie in the external cache and be covered by the FileProvider
			// registered as package name + ".provider". Only a missing PDF app is caught and
			// reported.
			File file = new File(getExternalCacheDir().getAbsolutePath() + "/" + nombrefichero);
			PackageManager packageManager = getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("application/pdf");
			packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			Intent target = new Intent();
			target.setAction(Intent.ACTION_VIEW);
			Uri photoURI = FileProvider.getUriForFile(
					contexto,
					contexto.getPackageName() + ".provider",
					file
			);
			target.setDataAndType(photoURI, "application/pdf");
			// The read grant lets the external viewer open the content URI without storage
			// permission.
			target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(target);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Utilidades.DialogoInfo(contexto, getResources().getString(R.string.atencion), getResources().getString(R.string.errorapppdf));
		}
	}

	/**
	 * Returns false when no token is obtained or on any exception. Credentials come from the
	 * "email" and "pass" preferences and default to "".
	 */
	boolean IniciaLogin() {
		try {
			CookieSyncManager.createInstance(contexto);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// The default CookieHandler must be a java.net.CookieManager holding the site's
			// cookies. Otherwise the cast or lookup throws and the method returns false.
			java.net.CookieStore cookieStorejava = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
			SharedPreferences sharedPreferences = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
			String email = sharedPreferences.getString("email", "");
			String pass = sharedPreferences.getString("pass", "");

			Utilidades.RespuestaToken Respuesta = Utilidades.ObtieneToken(contexto, email, pass, false);

			if(Respuesta != null) {
				if (Respuesta.result != null) {
					String token = Respuesta.result.token;
					String username = Respuesta.result.username;
					Log.v(TAG, "Token recibido");
				}
			}
			if (Respuesta == null || Respuesta.result == null)
				return false;

			Utilidades.ObtieneUsuario(contexto, Respuesta.result.username, Respuesta.result.token);
		
			List<HttpCookie> cookies = null;
			URI uri = null;
			try {
				uri = new URI("https://portal.example/");
			} catch (URISyntaxException e) {
			}
			// copy the java.net cookies for the site into the WebView cookie manager and into the HTTP client that downloads
			cookies = cookieStorejava.get(uri);
			String url = "" + uri.toString();
			for (HttpCookie cookie : cookies) {
				// Each cookie is copied twice: into the WebView as "name=value; domain=...;
				// path=..." and into httpClient's store, which the PDF request sends.
				String lacookie = cookie.toString() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
				Log.d(TAG, "Cookie-> " + cookie.getName());
				cookieManager.setCookie(url, lacookie);
				BasicClientCookie copia = new BasicClientCookie(cookie.getName(), cookie.getValue());
				copia.setDomain(cookie.getDomain());
				copia.setPath(cookie.getPath());
				httpClient.getCookieStore().addCookie(copia);
			}
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if(titulo.contentEquals(getString(R.string.norvivex))) {
		} else {
			if(titulo.contentEquals(getString(R.string.university))) {
			}
		}
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult - requestCode == " + requestCode);

		switch (requestCode) {
			// Request code 555: on success the authenticator opens with esintranet set to false;
			// otherwise a failure toast is shown.
			case 555:
				if (RESULT_OK == resultCode) {
					Intent intent = new Intent(contexto, AutenticadorActivity.class);
					intent.putExtra("esintranet", false);
					contexto.startActivity(intent);
				} else {
					Toast.makeText(this, getString(R.string.falloautenticacion), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
}
