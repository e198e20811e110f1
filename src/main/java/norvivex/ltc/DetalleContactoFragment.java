/*
 * Shows one contact's detail card. A Usuario arrives as a JSON string in the fragment arguments
 * and is parsed in onCreateView. Its fields fill the name, company, department, role, plant,
 * location, phone, e-mail and social-link views, and each row whose value is missing is hidden.
 * RefrescaImagen loads the avatar through the shared ImageLoader. RefrescaUsuario then starts
 * ObtieneContactoTask, which fetches a fresh copy with the stored token, saves it into the cached
 * contact list and redraws the e-mail row and the image. That task is also the only place that
 * fills the token field, and the favourite button starts GrabaBorraFavoritoTask only once that
 * token is valid.
 */
package norvivex.ltc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetalleContactoFragment extends Fragment  {

    static String TAG = "DetalleContactoFragment";

    /**
     * Root of the inflated layout. RefrescaImagen, ImagenAlta and both tasks look up views through
     * it, so they can only run after onCreateView has assigned it.
     */
    View vista;

    /**
     * Contact being shown. It is parsed from the arguments, then replaced by the server copy in
     * ObtieneContactoTask.onPostExecute, and every later click handler reads the current value.
     */
    Usuario usuario;
    /**
     * Taken from the arguments. It decides whether the camera icon and the card preview button can
     * appear, and it is passed on to the full-size photo screen.
     */
    boolean es_usuario_logueado = false;

    /**
     * Locally stored favourites, or null when none are stored. GrabaBorraFavoritoTask creates an
     * empty set on the first successful change and saves it after each success.
     */
    Favoritos favoritos;
    /**
     * Stays null until ObtieneContactoTask has read a valid stored token. Favourite clicks do
     * nothing while it is not a valid string.
     */
    String token = null;

    /**
     * Used only in onConfigurationChanged, where any exception is caught and logged.
     */
    BottomSheetBehavior info_detalle;

    Dialog dialogoimagenalta;

    /**
     * Host activity, captured once in onCreateView. The camera click and ObtieneContactoTask cast
     * it to DetalleContactoActivity, so those paths need that host.
     */
    Activity fragmentactivity;

    ImageLoader imageLoader;
    DisplayImageOptions options;

    /**
     * The contact travels as a JSON string because the Bundle holds it as plain text. onCreateView
     * parses it back with Gson, so the string must be a serialized Usuario.
     */
    public static DetalleContactoFragment newInstance(String usuario, boolean es_usuario_logueado) {

        DetalleContactoFragment myFragment = new DetalleContactoFragment();

        Bundle args = new Bundle();

        args.putString("usuario", usuario);
        args.putBoolean("es_usuario_logueado", es_usuario_logueado);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in a field so that listeners and background tasks can reach the activity later
        // without calling getActivity again.
        fragmentactivity = super.getActivity();

        vista = inflater.inflate(R.layout.detalle_contacto, container, false);

        String usuario_string = getArguments().getString("usuario", "");
        Gson gson = new Gson();
        // The TypeToken gives Gson the target type, and every field of Usuario used below comes
        // from this parse.
        usuario = gson.fromJson(usuario_string, new TypeToken<Usuario>() {
        }.getType());
        Log.v(TAG, "NOMBRE: " + usuario.firstname);

        es_usuario_logueado = getArguments().getBoolean("es_usuario_logueado", false);

        //----------IMPLEMENTAMOS LA IMAGEN------------------
        final ImageView imagecamara = (ImageView) vista.findViewById(R.id.imagecamara);

        // The camera icon, which opens image selection in RefrescaImagen, only appears for the
        // logged-in user's own card.
        if(es_usuario_logueado)
        {
            imagecamara.setVisibility(View.VISIBLE);
        }
        else
        {
            imagecamara.setVisibility(View.GONE);
        }

        // With no connection the camera icon is hidden even for the logged-in user, because this
        // check runs after the one above.
        if (Utilidades.checkConex(fragmentactivity) == Utilidades.NOINTERNET) {
            imagecamara.setVisibility(View.GONE);
        }

        //****IMAGELOADER**********************************************************************************
        File cacheDir = StorageUtils.getCacheDirectory(fragmentactivity);

        // Disk cache entries older than 30 * 24 * 3600 = 2,592,000 seconds, which is 30 days, are
        // discarded.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(fragmentactivity)
                .diskCache(new LimitedAgeDiskCache(cacheDir, 30 * 24 * 3600)) //max 30 días
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // Images are kept in both memory and disk caches. If a load fails, the sin_imagen drawable
        // is shown instead.
        DisplayImageOptions.Builder bulder=new DisplayImageOptions.Builder();
        bulder = bulder.cacheInMemory(true);
        bulder = bulder.cacheOnDisc(true);
        bulder = bulder.showImageOnFail(R.drawable.sin_imagen);

        options = bulder.build();

        // This call must stay after imageLoader and options are set, because RefrescaImagen uses
        // both to start the avatar download.
        RefrescaImagen();

        //-----------IMPLEMENTAMOS EL PETALO---------------------
        ImageView petalo = (ImageView) vista.findViewById(R.id.imagenpetalo);

        // Blue is the default. The category is compared in lower case, so "People" gives the red
        // petal, and any category not listed keeps blue. The petal is made visible in both
        // branches.
        int resource = R.drawable.petalo_azul;

        if(Utilidades.CadenaValida(usuario.color_category))
        {
            if(usuario.color_category.toLowerCase().contentEquals("gss")){ resource = R.drawable.petalo_azul; }
            if(usuario.color_category.toLowerCase().contentEquals("people")){ resource = R.drawable.petalo_rojo; }
            if(usuario.color_category.toLowerCase().contentEquals("efficiency")){ resource = R.drawable.petalo_gris; }
            if(usuario.color_category.toLowerCase().contentEquals("innovation")){ resource = R.drawable.petalo_amarillo; }
            if(usuario.color_category.toLowerCase().contentEquals("sustainability")){ resource = R.drawable.petalo_verde; }

            petalo.setVisibility(View.VISIBLE);
        }
        else
        {
            petalo.setVisibility(View.VISIBLE);
        }

        // This check runs after the category checks, so a match on this exact company string
        // overrides whatever petal the category chose.
        if(usuario!=null && Utilidades.CadenaValida(usuario.company)==true && usuario.company.contentEquals("GRI Renewable Industries")==true)
        {
            resource = R.drawable.petalo_gri;
        }

        petalo.setImageResource(resource);

        //---------RELLENO DE DATOS AL CONTACTO-------------
        TextView textName = (TextView) vista.findViewById(R.id.textName);
        TextView textEmpresa = (TextView) vista.findViewById(R.id.textEmpresa);
        TextView textDepartment = (TextView) vista.findViewById(R.id.textDepartment);
        TextView textRole = (TextView) vista.findViewById(R.id.textRole);
        TextView textLocation = (TextView) vista.findViewById(R.id.textLocation);
        TextView textPlanta = (TextView) vista.findViewById(R.id.textPlanta);

        // With lastname L and firstname F the name reads "L, F". Without a last name only the
        // first name is shown.
        if(Utilidades.CadenaValida(usuario.lastname)) {
            textName.setText(usuario.lastname + ", " + usuario.firstname);
        }
        else
        {
            textName.setText(usuario.firstname);
        }

        // Each optional field gets the same rule: show its text when CadenaValida accepts it,
        // otherwise remove its view from the layout with GONE.
        if(Utilidades.CadenaValida(usuario.company))
        {
            textEmpresa.setText(usuario.company);
        }
        else
        {
            textEmpresa.setVisibility(View.GONE);
        }

        if(Utilidades.CadenaValida(usuario.department)) {
            textDepartment.setText(usuario.department);
        }
        else
        {
            textDepartment.setVisibility(View.GONE);
        }

        if(Utilidades.CadenaValida(usuario.role)) {
            textRole.setText(usuario.role);
        }
        else
        {
            textRole.setVisibility(View.GONE);
        }

        if(Utilidades.CadenaValida(usuario.plant)) {
            textPlanta.setText(usuario.plant);
        }
        else
        {
            textPlanta.setVisibility(View.GONE);
        }

        if(Utilidades.CadenaValida(usuario.location)) {
            textLocation.setText(usuario.location);
        }
        else
        {
            textLocation.setVisibility(View.GONE);
        }

        //-------LA CAPA DE FAVORITOS---------
        favoritos = Utilidades.RecuperaFavoritos(fragmentactivity);

        final ImageView bFavoritoContacto = (ImageView) vista.findViewById(R.id.bFavoritoContacto);

        // The heart is filled when this contact's username is in the stored contact favourites.
        if (favoritos != null && favoritos.contacts.contains(usuario.username))
        {
            bFavoritoContacto.setImageResource(R.drawable.favorito_selec);
        }
        else
        {
            bFavoritoContacto.setImageResource(R.drawable.favorito_noselec);
        }

        // The icon flips at once, before the server answers. GrabaBorraFavoritoTask then keeps the
        // new icon on success or puts the old one back on failure. The request is built as JSON
        // with type 0, the username as id, and "add" or "delete" as the action.
        bFavoritoContacto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "contacto favorito click");

                // The check reads favoritos at click time, and a successful task updates that
                // list. So after a confirmed add, the next click sends a delete.
                if (favoritos != null && favoritos.contacts.contains(usuario.username)) {
                    String json = "{\"type\": 0, \"id\": \"" +usuario.username + "\", \"action\": \"delete\"}";

                    if (Utilidades.CadenaValida(token)) {
                        bFavoritoContacto.setImageResource(R.drawable.favorito_noselec); //DESSELECCIONADO CORAZON
                        new GrabaBorraFavoritoTask(json, usuario.username, bFavoritoContacto).execute();
                    }
                } else {
                    String json = "{\"type\": 0, \"id\": \"" + usuario.username + "\", \"action\": \"add\"}";

                    if (Utilidades.CadenaValida(token)) {
                        bFavoritoContacto.setImageResource(R.drawable.favorito_selec); //SELECCIONADO CORAZON
                        new GrabaBorraFavoritoTask(json, usuario.username, bFavoritoContacto).execute();
                    }
                }
            }
        });


        if(Utilidades.CadenaValida(usuario.company) && usuario.company.contentEquals("GRI Renewable Industries")){
            textName.setTextColor(Color.parseColor("#5a9869"));
            textEmpresa.setTextColor(Color.parseColor("#68bc7c"));
            textDepartment.setTextColor(getResources().getColor(R.color.gris_texto));
            textRole.setTextColor(getResources().getColor(R.color.gris_texto));
            textPlanta.setTextColor(getResources().getColor(R.color.gris_texto));
            textLocation.setTextColor(getResources().getColor(R.color.gris_texto));
        }

        //--------COLORES TEXTO--------
        if(Utilidades.CadenaValida(usuario.company) && usuario.company.contentEquals("GRI Renewable Industries")==true)
        {
            // For this company string the name, company and department get fixed colours, and
            // role, location and plant use the grey text colour.
            textName.setTextColor(Color.parseColor("#5a9869"));
            textEmpresa.setTextColor(Color.parseColor("#68bc7c"));
            textDepartment.setTextColor(Color.parseColor("#a2ca3b"));

            textRole.setTextColor(getResources().getColor(R.color.gris_texto));
            textLocation.setTextColor(getResources().getColor(R.color.gris_texto));
            textPlanta.setTextColor(getResources().getColor(R.color.gris_texto));
        }
        else
        {
            //SEGÚN EL COLOR DE LA CATEGORIA -> CAMBIA EL COLOR DEL MARCO
            textName.setTextColor(getResources().getColor(R.color.categoriaazul));
            textEmpresa.setTextColor(getResources().getColor(R.color.nuevoazulclaro));
            textDepartment.setTextColor(getResources().getColor(R.color.nuevoazulclaro));

            textRole.setTextColor(getResources().getColor(R.color.gris_texto));
            textLocation.setTextColor(getResources().getColor(R.color.gris_texto));
            textPlanta.setTextColor(getResources().getColor(R.color.gris_texto));

            // The frame is tinted with the category colour using SRC_IN. Any failure here is
            // caught and logged, so the rest of the screen still gets filled.
            try{
                final ImageView imagenmarco = (ImageView) vista.findViewById(R.id.imagenmarcocontacto);
                imagenmarco.setColorFilter(Utilidades.RetornaColorCategoria(fragmentactivity, usuario.color_category), PorterDuff.Mode.SRC_IN);

            }catch (Exception e){e.printStackTrace();}
        }


        //--------------EMAIL---------------
        final TextView textoCorreo = (TextView) vista.findViewById(R.id.textocorreo);

        // Users whose type_user is "rol_type_b" never show an e-mail, even when an address is
        // present.
        boolean mostrarcorreo = true;

        if(Utilidades.CadenaValida(usuario.type_user) && usuario.type_user.contentEquals("rol_type_b")) {
            mostrarcorreo = false;
        }

        if (Utilidades.CadenaValida(usuario.email) && mostrarcorreo == true) {
            String correo = usuario.email;
            textoCorreo.setText(correo);

            // Tapping the address opens a chooser of apps that handle mailto links for it.
            textoCorreo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                            .parse("mailto:" + usuario.email));
                    startActivity(Intent.createChooser(emailIntent,
                            getString(R.string.enviaremail)));
                }
            });
        } else {
            LinearLayout layoutemail = vista.findViewById(R.id.LayoutEmail);
            layoutemail.setVisibility(View.GONE);
        }

        //---------TELEFONO FIJO----------------------------
        final LinearLayout layoutcompletofijo = (LinearLayout) vista.findViewById(R.id.LayoutCompletoFijo);
        final LinearLayout layoutlineafijo = (LinearLayout) vista.findViewById(R.id.LayoutLineaFijo);

        TextView textotelefonofijo = (TextView) vista.findViewById(R.id.textotelefonofijo);
        TextView textotelefonofijoextension = (TextView) vista.findViewById(R.id.textotelefonofijoextension);

        // The fixed-phone block is shown when the number or the extension is present, and a
        // missing one is left as blank text. The number is shown as prefix, a space, then the
        // number, but dialled with no space. For example, prefix P and number N show "P N" and
        // dial "PN".
        if(Utilidades.CadenaValida(usuario.phone) || Utilidades.CadenaValida(usuario.phone_extension)) {
            //****************TELEFONO 1*******************************
            if (Utilidades.CadenaValida(usuario.phone)) {
                textotelefonofijo.setText(usuario.phone_prefix+" "+usuario.phone);

                textotelefonofijo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilidades.DialogoLlamar(fragmentactivity, usuario.phone_prefix+usuario.phone);
                    }
                });
            }
            else
            {
                textotelefonofijo.setText("");
            }

            //****************TELEFONO 2****************************
            if(Utilidades.CadenaValida(usuario.phone_extension)) {
                textotelefonofijoextension.setText(usuario.phone_extension);

                textotelefonofijoextension.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilidades.DialogoLlamar(fragmentactivity, usuario.phone_extension);
                    }
                });
            }
            else
            {
                textotelefonofijoextension.setText("");
            }
        }
        else
        {
            layoutcompletofijo.setVisibility(View.GONE);
            layoutlineafijo.setVisibility(View.GONE);
        }


        //---------TELEFONO MOVIL----------------------------
        final LinearLayout layoutcompletomovil = (LinearLayout) vista.findViewById(R.id.LayoutCompletoMovil);
        final LinearLayout layoutlineamovil = (LinearLayout) vista.findViewById(R.id.LayoutLineaMovil);

        TextView textotelefonomovil = (TextView) vista.findViewById(R.id.textotelefonomovil);
        TextView textotelefonomovilextension = (TextView) vista.findViewById(R.id.textotelefonomovilextension);

        // The mobile block follows the same rules as the fixed phone, using the phone_alter
        // fields.
        if(Utilidades.CadenaValida(usuario.phone_alter)|| Utilidades.CadenaValida(usuario.phone_alter_extension)) {

            //****************TELEFONO 1*******************************
            if (Utilidades.CadenaValida(usuario.phone_alter)) {
                textotelefonomovil.setText(usuario.phone_alter_prefix+" "+usuario.phone_alter);

                textotelefonomovil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilidades.DialogoLlamar(fragmentactivity, usuario.phone_alter_prefix+usuario.phone_alter);
                    }
                });
            }
            else
            {
                textotelefonomovil.setText("");
            }

            //****************TELEFONO 2*******************************
            if(Utilidades.CadenaValida(usuario.phone_alter_extension)) {
                textotelefonomovilextension.setText(usuario.phone_alter_extension);

                textotelefonomovilextension.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilidades.DialogoLlamar(fragmentactivity, usuario.phone_alter_extension);
                    }
                });
            }
            else
            {
                textotelefonomovilextension.setText("");
            }

        }
        else
        {
            layoutcompletomovil.setVisibility(View.GONE);
            layoutlineamovil.setVisibility(View.GONE);
        }

        //------------SMS------------
        final LinearLayout layoutsms = (LinearLayout) vista.findViewById(R.id.LayoutSMS);

            // SMS needs a mobile number. The extension alone is not enough, and the smsto URI
            // joins the prefix and number with no space.
            if(Utilidades.CadenaValida(usuario.phone_alter))
            {
                layoutsms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String uri = "smsto:"+usuario.phone_alter_prefix+usuario.phone_alter;
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                        startActivity(intent);
                    }
                });
            }
            else {
                layoutsms.setVisibility(View.GONE);
            }

        //------------FACEBOOK-------------
        final LinearLayout layoutfacebook = (LinearLayout) vista.findViewById(R.id.LayoutFB);

        // Facebook first tries the app-aware intent. If building or starting it throws, for
        // example when no activity can handle it, the plain URL is opened in a view intent
        // instead.
        if(Utilidades.CadenaValida(usuario.facebook)){

            layoutfacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        Log.d(TAG, "usuario.facebook: "+usuario.facebook);
                        Intent facebookIntent = getFacebookIntent(usuario.facebook);
                        startActivity(facebookIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(usuario.facebook));
                        startActivity(i);
                    }
                }
            });

        }
        else
        {
            layoutfacebook.setVisibility(View.GONE);
        }
        //-----------TWITTER----------------
        final LinearLayout layouttwitter = (LinearLayout) vista.findViewById(R.id.LayoutTW);

        // Twitter and LinkedIn open their stored URL directly with ACTION_VIEW.
        if(Utilidades.CadenaValida(usuario.twitter)){

            layouttwitter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(usuario.twitter));
                    startActivity(i);
                }
            });

        }
        else
        {
            layouttwitter.setVisibility(View.GONE);
        }

        //--------------LINKEDIN----------------
        final LinearLayout layoutlinkedin = (LinearLayout) vista.findViewById(R.id.LayoutLN);

        if(Utilidades.CadenaValida(usuario.linkedin)){

            layoutlinkedin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(usuario.linkedin));
                    startActivity(i);
                }
            });

        }else
        {
            layoutlinkedin.setVisibility(View.GONE);
        }

        TextView bPreviewTarjeta = (TextView) vista.findViewById(R.id.bPreviewTarjeta);

        // The card preview button needs both a stored pass, as checked by HayPkPass, and the
        // logged-in user's own card.
        if (Utilidades.HayPkPass(fragmentactivity) && es_usuario_logueado) {
            bPreviewTarjeta.setVisibility(View.VISIBLE);

            bPreviewTarjeta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "click tarjeta");

                    Intent intent = new Intent(fragmentactivity, PreviewTarjetaActivity.class);
                    fragmentactivity.startActivity(intent);
                }
            });
        }
        else
        {
            bPreviewTarjeta.setVisibility(View.GONE);
        }

        // Runs last, so every view the task's onPostExecute touches already exists inside vista.
        RefrescaUsuario();

        return vista;
    }

    public Intent getFacebookIntent(String url) {
        PackageManager pm = fragmentactivity.getPackageManager();
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * First shows a locally saved picture if the "actualizadesdecache" flag is set, then starts
     * the network load of the medium-size avatar. It also attaches the click handlers for the
     * full-size view and the camera. It is called from onCreateView and again after
     * ObtieneContactoTask receives a fresh contact.
     */
    void RefrescaImagen(){

        ImageView imagencontacto = (ImageView) vista.findViewById(R.id.imagencontacto);

        try {

            final SharedPreferences prefs = fragmentactivity.getSharedPreferences("preferencias",
                    Context.MODE_PRIVATE);

            // This flag is read here and cleared below. When it is true, the picture saved in the
            // external cache as contactoimagen.jpg is shown at once, before the download finishes.
            boolean actualizadocache = prefs.getBoolean("actualizadesdecache", false);

            if (actualizadocache == true) {

                //PONEMOS LA IMAGEN GUARDADA EN LA CACHE
                String fichero = fragmentactivity.getExternalCacheDir().getAbsolutePath() + "/contactoimagen.jpg";

                File archivo = new File(fichero);
                boolean existefichero = archivo.exists();

                if (existefichero == true) {
                    Bitmap b = BitmapFactory.decodeFile(fichero);
                    // If the file cannot be decoded, decodeFile returns null and the current image
                    // is kept.
                    if (b != null) {
                        imagencontacto.setImageBitmap(b);
                    }
                }
            }

            // The flag is cleared 1000 ms later on the thread that called this method. So a second
            // call within that second, such as the one after a quick fetch, still shows the cached
            // file.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("actualizadesdecache", false);
                    editor.apply();
                }
            }, 1000);

        }catch (Exception e){e.printStackTrace();}

        //--------COGEMOS LA IMAGEN----------
        String param_lastupdate = "";

        // Adding "&t=" plus last_update_profile makes the URL change whenever the profile is
        // updated. Because ImageLoader caches by URL, a changed URL does not return the old
        // picture.
        if (Utilidades.CadenaValida(usuario.last_update_profile)) {

            Log.d(TAG, "hay update profile");

            param_lastupdate = "&t=" + usuario.last_update_profile;
        }

        String url = "";

        //AVATAR USUARIO:
        url = "https://intranet.empresa.example/mod/profile/icondirect.php?size=medium&guid="+usuario.guid+param_lastupdate;

        // displayImage loads asynchronously. While it runs, the view keeps whatever was set
        // before, including the cached bitmap above.
        imageLoader.displayImage(url, imagencontacto, options);

        Log.d(TAG, "despues carga imagen");

        // Listeners are set again on each call, and the new ones replace the old ones.
        imagencontacto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ImagenAlta();

                Utilidades.Estadisticas(fragmentactivity, "Imagen de usuario - Click Perfil", null);
            }
        });

        final ImageView imagencamara = (ImageView) vista.findViewById(R.id.imagecamara);

        imagencamara.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The host is cast to DetalleContactoActivity so that its pickMedia launcher can
                // receive the chosen image.
                Utilidades.DialogoSeleccionarImagen(fragmentactivity, ((DetalleContactoActivity)fragmentactivity).pickMedia);
            }
        });

    }

    void RefrescaUsuario(){
        // THREAD_POOL_EXECUTOR lets this fetch run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        new ObtieneContactoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Peek height is the screen height minus 240 dp converted to pixels. Any exception is
            // caught and logged.
            info_detalle.setPeekHeight(Utilidades.alturapantalla(fragmentactivity)-Utilidades.convertDpToPixel(fragmentactivity, 240));
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Replaces the cached contact whose guid matches, moving it to the end of the list, then saves
     * the whole list. For example, [A, B, C] with a refreshed B ends as [A, C, B']. A null list
     * saves nothing, and a contact that is not in the list is not added.
     */
    void ActualizaListaContactos(Usuario usuario_refresco)
    {
        List<Usuario> listacontactos = Utilidades.RecuperaUsuarios(fragmentactivity);

        if(listacontactos==null)
        {
            Log.d(TAG, "lista recuperada -> nulo");

            return;
        }

        for(int i =0; i<listacontactos.size();i++)
        {
            if (listacontactos.get(i).guid.contentEquals(usuario_refresco.guid)) {

                listacontactos.remove(i);

                listacontactos.add(usuario_refresco);
            }
        }

        Utilidades.GrabaListaUsuarios(fragmentactivity, listacontactos);
    }

    /**
     * Fetches the current data for usuario.username. On success it refreshes the cached list, the
     * e-mail row and the image. In every case it stops the activity's refresh animation.
     */
    class ObtieneContactoTask extends AsyncTask<String, Void, String> {
        Usuario usuario_actualizado = null;


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {

            Log.d(TAG, "ObtieneContactoTask");

            SharedPreferences prefs = fragmentactivity.getSharedPreferences("preferencias",
                    Context.MODE_PRIVATE);
            // An empty or invalid stored token skips the fetch entirely. In that case token stays
            // null and favourite clicks keep doing nothing.
            String mitoken = prefs.getString("mitoken", "");

            try {
                if(Utilidades.CadenaValida(mitoken))
                {
                    usuario_actualizado = Utilidades.ObtieneUsuario(fragmentactivity, usuario.username, mitoken);
                    // Set only after ObtieneUsuario returns. If that call throws, the token field
                    // keeps its previous value.
                    token = mitoken;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result, from no token, an exception or no data, leaves the screen as
            // onCreateView built it.
            if(usuario_actualizado!=null)
            {
                Log.d(TAG, "usuario actualizado: "+usuario_actualizado.name);

                ActualizaListaContactos(usuario_actualizado);

                boolean mostrarcorreo = true;

                if(Utilidades.CadenaValida(usuario_actualizado.type_user) && usuario_actualizado.type_user.contentEquals("rol_type_b")) {
                    mostrarcorreo = false;
                }

                //--------------EMAIL---------------
                if (Utilidades.CadenaValida(usuario_actualizado.email) && mostrarcorreo == true) {
                    final TextView textoCorreo = (TextView) vista.findViewById(R.id.textocorreo);
                    String correo = usuario_actualizado.email;
                    textoCorreo.setText(correo);

                    textoCorreo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener reads the field usuario, which is replaced a few lines
                            // below before any click can run. So it mails the refreshed address.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                                    .parse("mailto:" + usuario.email));
                            startActivity(Intent.createChooser(emailIntent,
                                    getString(R.string.enviaremail)));
                        }
                    });

                } else {
                    LinearLayout layoutemail = vista.findViewById(R.id.LayoutEmail);
                    layoutemail.setVisibility(View.GONE);
                }


                // Swapped before RefrescaImagen so that the image URL uses the new guid and
                // last_update_profile.
                usuario = usuario_actualizado;
                RefrescaImagen();
            }
            try {

                // Stops the host's refresh button animation whatever the fetch result was. A cast
                // or null failure is caught and logged.
                if(((DetalleContactoActivity)fragmentactivity).bActualizar!=null) {
                    ((DetalleContactoActivity) fragmentactivity).bActualizar.animate().cancel();
                }

            }catch(Exception e){e.printStackTrace();}
        }
    }

    /**
     * Sends one add or delete request for a contact favourite and then reconciles the heart icon
     * with the result. status stays -1 until the background call returns it, and only 0 counts as
     * success.
     */
    class GrabaBorraFavoritoTask extends AsyncTask<String, Void, String> {

        String json;
        ImageView imagen;
        int status = -1;
        String id;

        GrabaBorraFavoritoTask(String json, String id, ImageView imagen)
        {
            this.json = json;
            this.imagen = imagen;
            this.id = id;
        }
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(String... arg0)
        {
            Log.d(TAG, "GrabaBorraFavoritoTask");

            // Runs off the main thread with the token captured at click time, because the click
            // only starts this task when token is valid.
            status = Utilidades.GuardaEliminaFav2(token, json);

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {

            // Which action was requested is read back from the JSON text by looking for "add".
            if(status==0)
            {
                // If no favourites were stored yet, empty button and contact lists are created, so
                // the first successful add has a list to join.
                if(favoritos==null) {
                    favoritos = new Favoritos();
                    favoritos.buttons = new ArrayList<>();
                    favoritos.contacts = new ArrayList<>();
                }

                if(json.contains("add")) {
                    favoritos.contacts.add(id);
                    imagen.setImageResource(R.drawable.favorito_selec);
                }
                else
                {
                    favoritos.contacts.remove(id);
                    imagen.setImageResource(R.drawable.favorito_noselec);
                }

                // The updated set is saved at once, so the next RecuperaFavoritos call returns it.
                Utilidades.GrabaFavoritos(fragmentactivity, favoritos);
            }
            else
            {
                // On failure the icon goes back to its state before the click, and an error dialog
                // matching the action is shown.
                if(json.contains("add")) {
                    imagen.setImageResource(R.drawable.favorito_noselec);
                }
                else
                {
                    imagen.setImageResource(R.drawable.favorito_selec);
                }

                if(json.contains("add")) {
                    Utilidades.DialogoInfo(fragmentactivity, "", fragmentactivity.getString(R.string.errorguardarfavoritos));
                }
                else
                {
                    Utilidades.DialogoInfo(fragmentactivity, "", fragmentactivity.getString(R.string.errorborrarfavoritos));
                }
            }
        }
    }

    /**
     * Builds the same avatar URL as RefrescaImagen, but with size=master instead of medium. It
     * keeps the same "&t=" suffix so the image is fetched again after a profile update. Then it
     * opens ActivityFullFoto with the small image view and the logged-in flag.
     */
    void ImagenAlta()
    {
        String param_lastupdate = "";

        if(Utilidades.CadenaValida(usuario.last_update_profile)) {
            Log.d(TAG, "hay update profile");

            param_lastupdate = "&t=" + usuario.last_update_profile;
        }

        //AVATAR USUARIO:
        String url = "https://intranet.empresa.example/mod/profile/icondirect.php?size=master&guid="+usuario.guid+param_lastupdate;
        ImageView imagencontacto = (ImageView) vista.findViewById(R.id.imagencontacto);
        ActivityFullFoto.start(fragmentactivity, url, imagencontacto, es_usuario_logueado);
    }
}
