/*
 * Shows a summit search menu in the saved theme, which is set before super.onCreate so the
 * inflated layout uses it. Its two handlers each start one search screen, nearby or by
 * association, with no extras and without finishing this menu.
 */
package ro.valnedor.sotaspotter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ro.valnedor.sotaspotter.common.Utils;

public class FindSummitsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_summits);
    }

    public void onFindSummitNearbyClicked(View v) {
        Intent intent = new Intent(this, FindSummitsNearbyActivity.class);
        startActivity(intent);
    }

    public void onFindSummitByAssociationClicked(View v) {
        Intent intent = new Intent(this, FindSummitsByAssociationActivity.class);
        startActivity(intent);
    }
}
