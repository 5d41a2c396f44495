/*
 * Inflates the static corporate-user layout with no parent root and binds no data or listeners.
 * The public no-argument constructor lets the fragment framework recreate it.
 */
package es.valnerix.apparca.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import es.valnerix.apparca.R;

public class CorporateUserFragment extends Fragment {

    public CorporateUserFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_fragment_corporate, null);

        return v;
    }
}
