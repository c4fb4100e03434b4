/*
 * Shows FragmentRadio as the activity's whole content, adding it only on a fresh start, because
 * after recreation the fragment manager restores the earlier fragment and a second add would stack
 * a copy.
 */
package obnobex.mactechinteractiv.obnobex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import obnobex.mactechinteractiv.obnobex.Fragments.FragmentRadio;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FragmentRadio())
                    .commit();
        }
    }
}
