/*
 * Extends LeaApp and reports production mode by always returning true from isProduction.
 */
package ch.melrenia.liveevent.hallenstadion;

import com.albedor.liveeventapp.android.base.LeaApp;

public class App extends LeaApp {

    public boolean isProduction() {
        return true;
    }
}
