package ch.garnefen.watson;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the build's environment, site and version. It always closes with RESULT_OK, so the side
 * menu counts its screen view again.
 */
public class DeveloperActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView info = new TextView(this);
        info.setPadding(32, 32, 32, 32);
        info.setText("Environment: " + RemoteEnvironment.TYPE
                + "\nURL: " + WUtils.getUrl()
                + "\nVersion: " + getString(R.string.app_version_number));
        setContentView(info);

        setResult(Activity.RESULT_OK);
    }
}
