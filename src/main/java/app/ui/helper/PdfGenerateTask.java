/*
 * Runnable that shows the PDF loader and runs FingerprintApi.downloadPdf for one scan. Any
 * exception, including the IOException for a non-200 status, is logged and its message shown in an
 * error dialog, and the finally block hides the loader.
 */
package app.ui.helper;

import nl.selraro.android.fingerprintreader.R;

import app.model.FingerprintImage;

import app.util.CommonUtils;

public class PdfGenerateTask implements Runnable {
	
	public final FingerprintApi owner;
	public final FingerprintImage finger;
	
	public PdfGenerateTask(FingerprintApi owner, FingerprintImage finger) {
		this.owner = owner;
		this.finger = finger;
	}
	
	public void run() {
		try {
			FingerprintApi.showLoader(owner, owner.activity.getString(R.string.pdfgenerate_loader));
			FingerprintApi.downloadPdf(owner, finger);
		} catch (Exception e) {
			CommonUtils.logError(e.getLocalizedMessage(), true, true, null);
			CommonUtils.showDialog(owner.activity, e.getLocalizedMessage(), owner.activity.getString(R.string.msg_error_defaulttitle), true, null);
		} finally {
			FingerprintApi.hideLoader(owner);
		}
	}
}
