package brabenix.ff;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

/**
 * Hosts the navigation graph. The static fields are shared by every fragment and start fresh with
 * a new process.
 */
public class MainActivity extends AppCompatActivity {
    public static Common common = new Common();
    public static AppPreferences appPrefs = new AppPreferences();
    public static boolean useScientific = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The storage screen is reached only from here.
        if (item.getItemId() == R.id.action_storage) {
            NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            navHost.getNavController().navigate(R.id.StorageFragment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
