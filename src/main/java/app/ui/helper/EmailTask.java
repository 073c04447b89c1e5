/*
 * Runnable that sends one fingerprint email. It shows the email loader, then calls sendEmail on
 * the shared FingerprintApi with the recipient, person and scans it was given. Any exception is
 * logged and its message shown in an error dialog. The finally block hides the loader whether the
 * send succeeded, failed or threw.
 */
package app.ui.helper;

import java.util.List;

import nl.selraro.android.fingerprintreader.R;

import app.model.Person;

import app.util.CommonUtils;

public class EmailTask implements Runnable {
	public final FingerprintApi owner;
	public final String email;
	public final Person person;
	public final List fingerprints;
	
	public EmailTask(FingerprintApi owner, String email, Person person, List fingerprints) {
		this.owner = owner;
		this.email = email;
		this.person = person;
		this.fingerprints = fingerprints;
	}
	
	public void run() {
		try {
			FingerprintApi.showLoader(owner, owner.activity.getString(R.string.emailfingerprints_loader));
			owner.sendEmail(email, person, fingerprints);
		} catch (Exception e) {
			CommonUtils.logError(e.getLocalizedMessage(), true, true, null);
			CommonUtils.showDialog(owner.activity, e.getLocalizedMessage(), owner.activity.getString(R.string.msg_error_defaulttitle), true, null);
		} finally {
			FingerprintApi.hideLoader(owner);
		}
	}
}
