/*
 * Opens DeveloperActivity from the side menu with request code 1. If that activity returns
 * RESULT_OK, SideMenuActivity.onActivityResult sends its screen-view hit again.
 */
package ch.garnefen.watson;

import android.content.Intent;
import android.view.View;

class DeveloperButtonClickListener implements View.OnClickListener {

    final SideMenuActivity sideMenuActivity;

    DeveloperButtonClickListener(SideMenuActivity sideMenuActivity) {
        this.sideMenuActivity = sideMenuActivity;
    }

    @Override
    public void onClick(View v) {

        Intent developerActivity = new Intent(sideMenuActivity, DeveloperActivity.class);
        sideMenuActivity.startActivityForResult(developerActivity, 1);

    }

}
