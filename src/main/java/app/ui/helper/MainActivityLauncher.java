/*
 * Starts MainActivity from host.activity with an explicit Intent built from its class name,
 * packaged as a Runnable so the launch can be deferred to whatever runs it.
 */
package app.ui.helper;

import android.content.Intent;

import nl.selraro.android.fingerprintreader.views.MainActivity;

public class MainActivityLauncher implements Runnable
{
    public MainActivityLauncher(FingerprintApi host) {
        this.host = host;
    }
    public final FingerprintApi host;

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setClassName(host.activity, MainActivity.class.getName());
        host.activity.startActivity(intent);
    }
}
