/*
 * Renders one year label in the payroll-years menu. It is bold in a highlight colour when that
 * year is selected, and normal grey otherwise. newInstance stores the year text and the selection
 * flag in the fragment arguments, and onCreateView reads them back. The fragment must therefore be
 * built through newInstance so those arguments exist. Because the arguments stay with the
 * fragment, a recreated page keeps the same year and style.
 */
package norvivex.ltc;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/*
* Página del menú de años de nóminas
* */

public class PaginaAnos extends Fragment {

    static String TAG = "PaginaAnos";
    static final String ANIO_TEXT = "anio";
    static final String ANIO_SEL = "seleccionada";

    Activity fragmentactivity;

    /**
     * Filled from the arguments on every onCreateView, so the false default is only seen before
     * the view exists.
     */
    boolean seleccionada = false;

    public static PaginaAnos newInstance(String anio, boolean seleccionada){

        PaginaAnos fragmento = new PaginaAnos();
        Bundle args = new Bundle();
        args.putString(ANIO_TEXT, anio);
        args.putBoolean(ANIO_SEL, seleccionada);
        fragmento.setArguments(args);
        return fragmento;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View vista = inflater.inflate(R.layout.pagina_anio, container, false);

        fragmentactivity = getActivity();

        String anio = getArguments().getString(ANIO_TEXT);
        seleccionada = getArguments().getBoolean(ANIO_SEL);

        TextView textoanio = (TextView)vista.findViewById(R.id.textoanio);
        if (seleccionada){
            textoanio.setTextColor(getResources().getColor(R.color.azul_gonvarri));
            // The two-argument setTypeface keeps the label's current font family and changes only
            // its style.
            textoanio.setTypeface(textoanio.getTypeface(), Typeface.BOLD);
        }else {
            // Unselected years use a fixed hex grey rather than a colour resource.
            textoanio.setTextColor(Color.parseColor("#6C7B8A"));
            textoanio.setTypeface(textoanio.getTypeface(), Typeface.NORMAL);
        }
        textoanio.setText(anio);

        return vista;
    }

}
