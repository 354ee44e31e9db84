/*
 * Activity base that closes the screen when the action bar's home (up) item is pressed and passes
 * every other item to the superclass.
 */
package ru.milavex.controller.activity.base;

import android.view.MenuItem;

public class BaseBackActivity extends BaseActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Reports the item as consumed.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
