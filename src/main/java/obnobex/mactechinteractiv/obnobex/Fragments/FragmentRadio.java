/*
 * Fragment showing the radio screen: it inflates the layout, looks up the toolbar and status bar
 * views, and sets the host's action bar title. It also opts into the options menu.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.radioappalla.R;

import obnobex.mactechinteractiv.obnobex.MainActivity;

public class FragmentRadio extends Fragment {
    View view;
    Toolbar toolbar;
    FrameLayout statusBar;
    private ShareActionProvider mShareActionProvider;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_radio, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        statusBar = view.findViewById(R.id.statusBar);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Onda Sonora");



        // The title is set just before this by casting the host to MainActivity, which must have a
        // support action bar set, or the cast or getSupportActionBar call fails.
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts in so the host activity calls this fragment's options menu callbacks.
        setHasOptionsMenu(true);
    }
}
