/*
 * Takes one text argument, the address, and sends the person held here, together with the
 * fingerprints of the detail screen's repository, through an EmailTask on a new background thread.
 */
package app.listeners;

import app.callbacks.ArgsCallback;
import app.model.Person;
import app.ui.helper.EmailTask;
import app.ui.helper.FingerprintApi;

import nl.selraro.android.fingerprintreader.R;
import nl.selraro.android.fingerprintreader.views.DetailActivity;

/**
 * Starts the background task that sends the person and its fingerprints
 */
public class EmailArgsListener implements ArgsCallback {
    public EmailArgsListener(DetailActivity activity, Person person) {
        this.activity = activity;
        this.person = person;
    }
    public final DetailActivity activity;
    public final Person person;

    /**
     * @param callbackArgs Exactly one argument, which is passed to the task
     */
    @Override
    public void accept(String ... callbackArgs) {
        // A null or wrong argument count returns without starting the task.
        if(callbackArgs == null || callbackArgs.length != 1) {
            // Cancel in showDialogWithIcon calls the callback without arguments, so a cancelled
            // dialog ends here.
            return;
        }
        // A new FingerprintApi is built for each call, bound to the detail activity and the
        // R.id.detailActivity view id.
        FingerprintApi api = new FingerprintApi(activity, R.id.detailActivity);
        String email = callbackArgs[0];
        // Runs on its own thread so the callback returns immediately; the fingerprint list is read
        // at this moment.
        new Thread(new EmailTask(api, email, person, activity.repository.getFingerprints())).start();

    }
}
