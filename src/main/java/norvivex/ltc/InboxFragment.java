/*
 * Shows the notificaciones layout and places a NotificacionesFragment in it as a child fragment,
 * keeping a reference to that child. newInstance stores an intranet flag in the arguments bundle,
 * and onCreateView reads the flag back while setting up the child.
 */
package norvivex.ltc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class InboxFragment extends Fragment {

    static String TAG = "InboxFragment";
    boolean esintranet = false;

    NotificacionesFragment fragNotificaciones;

    View vista;
    Activity fragmentactivity;

    /**
     * Use this factory rather than the bare constructor, because onCreateView reads the flag from
     * the arguments without checking them for null.
     */
    public static InboxFragment newInstance(boolean intranet)
    {
        InboxFragment inboxFragment=new InboxFragment();

        Bundle bundle=new Bundle();
        bundle.putBoolean("intranet", intranet);
        inboxFragment.setArguments(bundle);

        return inboxFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentactivity=super.getActivity();
        vista=inflater.inflate(R.layout.notificaciones,container,false);

        esintranet = getArguments().getBoolean("intranet");

        // On first creation the child is added here. After recreation the child fragment manager
        // restores it, so it is looked up by tag and not added a second time.
        if (savedInstanceState==null)
        {
            fragNotificaciones=new NotificacionesFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentNotificaciones, fragNotificaciones, "fragNotificaciones")
                    .commitAllowingStateLoss();
        }
        else
        {
            // The tag must match the one passed to replace above.
            fragNotificaciones=(NotificacionesFragment) getChildFragmentManager()
                    .findFragmentByTag("fragNotificaciones");
        }
        return vista;
    }

}
