/*
 * Placeholder fragment that only inflates the vacio layout and holds no listeners.
 */
package norvivex.ltc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class VacioFragment extends Fragment {
    View view;

    /**
     * Passes no arguments, so it matches calling the constructor directly.
     */
    public static VacioFragment newInstance() {
        VacioFragment fragment = new VacioFragment();

        return fragment;
    }

    static String TAG = "VacioFragment";

    public VacioFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.vacio, container, false);
        return view;
    }

}
