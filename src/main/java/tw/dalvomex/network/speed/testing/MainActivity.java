/*
 * Shows a SpeedTestFragment filling the activity's whole content area.
 */
package tw.dalvomex.network.speed.testing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the existing fragment and
        // replacing it would create a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SpeedTestFragment()).commit();
        }
    }
}
