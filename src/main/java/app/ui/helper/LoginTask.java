/*
 * Runnable for one sign-in: it shows the login loader and runs FingerprintApi.authenticate,
 * passing the password as the software key. Any exception is logged and its message shown in a
 * dialog, and the finally block hides the loader.
 */
package app.ui.helper;

import nl.selraro.android.fingerprintreader.R;

import app.util.CommonUtils;

public class LoginTask implements Runnable {
	public final FingerprintApi owner;
	public final String email;
	public final String password;
	
	public LoginTask(FingerprintApi owner, String email, String password) {
		this.owner = owner;
		this.email = email;
		this.password = password;
	}
	
	public void run() {
		try {
			FingerprintApi.showLoader(owner, owner.activity.getString(R.string.login_loader));
			FingerprintApi.authenticate(owner, email, password);
		} catch (Exception e) {
			CommonUtils.logError(e.getLocalizedMessage(), true, true, null);
			CommonUtils.showDialog(owner.activity, e.getLocalizedMessage(), owner.activity.getString(R.string.msg_error_defaulttitle), true, null);
		} finally {
			FingerprintApi.hideLoader(owner);
		}
	}
}
