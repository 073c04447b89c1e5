/*
 * Wraps the app's calls to the remote API behind one object that holds the activity and the loader
 * view. Each call builds a MultipartRequest, adds form fields, reads the reply and reports the
 * outcome through logs and dialogs. JSON replies are parsed into a response object; downloadPdf
 * instead streams raw bytes into a file. authenticate saves a token, the email and the check time
 * in AppSettings. validateToken, sendEmail and downloadPdf later read the email and a session key
 * back from AppSettings. Work that touches the screen is posted with runOnUiThread, and the task
 * runnables call showLoader and hideLoader around each request.
 */
package app.ui.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import app.callbacks.ArgsCallback;
import app.model.ApiResponse;
import app.model.FingerprintImage;
import app.model.Person;
import app.model.TokenResponse;

import core.UserContext;
import app.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.selraro.android.fingerprintreader.R;
import nl.selraro.android.fingerprintreader.views.LoginActivity;

import org.json.JSONObject;

public class FingerprintApi {
	public final Activity activity;
	/**
	 * hideLoader posts a HideLoaderTask only while this is non-null.
	 */
	public View view;
	public final int containerId;
	
	public FingerprintApi(Activity activity, int containerId) {
		this.activity = activity;		
		this.containerId = containerId;
	}
	
	/**
	 * Clears the stored token before anything else, so a failed or unreadable attempt leaves no
	 * earlier token behind. On success the token, check time and email are saved and the main
	 * screen is launched. Otherwise a dialog explains the failure. The declared I/O and security
	 * exceptions are not caught here and reach the caller, which for LoginTask means its error
	 * dialog.
	 */
	public static void authenticate(final FingerprintApi owner, String email, String softwareKey) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		AppSettings.setPreference(owner.activity, "nl.funico.fingerprintreader.usersettings.token", null);
		// Prepare request
		MultipartRequest request = new MultipartRequest("https://app.vendor.example/api/AuthenticateMobile");
		request.addField("email", email);
		// LoginTask passes the user's password as this value.
		request.addField("softwarekey", softwareKey);
		// Machine ID
		request.addField("machineId", AppSettings.getDeviceId(owner.activity));
		// Machine name: first available of Bluetooth name, device name, lock screen owner info, or model
		Context context = owner.activity;
		// Each lookup below runs only while the name is still null, and its exceptions are
		// swallowed so one missing source falls through to the next. getDefaultAdapter returns
		// null on a device without Bluetooth, and the resulting exception is absorbed the same
		// way. A Settings key that is not set returns null and also moves on.
		String bluetoothName = null;
		try {
			bluetoothName = BluetoothAdapter.getDefaultAdapter().getName();
		} catch (Exception e) {}
		if (bluetoothName == null)
			try {
				bluetoothName = Settings.System.getString(context.getContentResolver(), "bluetooth_name");
			} catch (Exception e) {}
		if (bluetoothName == null)
			try {
				bluetoothName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");				
			} catch (Exception e) {}
		if (bluetoothName == null)
			try {
				bluetoothName = Settings.System.getString(context.getContentResolver(), "device_name");
			} catch (Exception e) {}
		if (bluetoothName == null)
			try {
				bluetoothName = Settings.Secure.getString(context.getContentResolver(), "device_name");
			} catch (Exception e) {}
		if (bluetoothName == null)
			try {
				bluetoothName = Settings.Secure.getString(context.getContentResolver(), "lock_screen_owner_info");
			} catch (Exception e) {}
		if (bluetoothName == null)
			try {
				// This is the last fallback and cannot produce null: model X1 with device id 42
				// gives "X1 (id:42)". machineName is therefore null only if this line throws.
				bluetoothName = Build.MODEL + " (id:" + AppSettings.getDeviceId(context) + ")";
			} catch (Exception e) {
				CommonUtils.logError(e.getLocalizedMessage(), true, true, null);
			}
		request.addField("machineName", bluetoothName);
		request.addField("softwareVersion", AppSettings.getVersionString(owner.activity));
		// OS version (incl. Android API version)
		String osVersion = null;
		try {
			// For example, release 13 at API 33 gives "13 (API 33)". If this throws, osVersion is
			// sent as null.
			osVersion = android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";
		} catch (Exception e) {
			CommonUtils.logError(e.getLocalizedMessage(), true, true, null);
		}
		request.addField("osVersion", osVersion);
		request.addField("language", AppSettings.getLanguage2());		
		
		// Send request
		String result = request.readResponse();
		
		// Parse result
		TokenResponse tokenResponse = null;
		// A body that is not JSON, or that TokenResponse rejects, shows the unknown-result dialog
		// and leaves tokenResponse null, so the processing block below is skipped.
		try {
			JSONObject json = new JSONObject(result);
			tokenResponse = new TokenResponse(json);
		} catch (Exception e) {
			CommonUtils.logError(e.getLocalizedMessage(), true, true, null);
			CommonUtils.showDialog(owner.activity, owner.activity.getString(R.string.msg_error_unknown_serverresult), owner.activity.getString(R.string.msg_error_defaulttitle), true , null);
			tokenResponse = null;					
		}
		
		// Process result
		if (tokenResponse != null) {
			// A missing success flag is treated as a registration error, not as a failure with a
			// server message.
			if (tokenResponse.isSucceeded == null) {
				CommonUtils.logError("Authentication failed. IsSucceeded is NULL", true, true, null);
				CommonUtils.showDialog(owner.activity, owner.activity.getString(R.string.msg_registration_error), owner.activity.getString(R.string.msg_error_defaulttitle), true, null);
				return;
			} else if (tokenResponse.isSucceeded) {	
				CommonUtils.log("Authentication succeeded");	

				// Store token in settings
				AppSettings.setPreference(owner.activity, "nl.funico.fingerprintreader.usersettings.token", tokenResponse.token);
				// The email saved next is what validateToken, sendEmail and downloadPdf read back
				// through AppSettings.getEmail.
				AppSettings.setTokenChecked(owner.activity, new Date());
				AppSettings.setEmail(owner.activity, email);
				UserContext.setUserEmail(email);

				// Starting the next screen has to happen on the UI thread, so the launcher is
				// posted to it rather than run here.
				owner.activity.runOnUiThread(new MainActivityLauncher(owner));
			} else {
				CommonUtils.logError("Authentication failed. ErrorMessage: " + tokenResponse.errorMessage, true, true, null);
				// A non-empty server message is shown as it is; a null or empty one falls back to
				// the generic failure text.
				if (tokenResponse.errorMessage != null && !tokenResponse.errorMessage.isEmpty())
					CommonUtils.showDialog(owner.activity, tokenResponse.errorMessage, owner.activity.getString(R.string.msg_error_defaulttitle), true, null);
				else
					CommonUtils.showDialog(owner.activity, owner.activity.getString(R.string.msg_registration_failed), owner.activity.getString(R.string.msg_error_defaulttitle), true, null);
			}
		}
	}
	
	/**
	 * Asks the server whether the stored email and session key are still valid. An unreadable
	 * reply is only logged, because parseResponse is called with displayError false, and the
	 * method returns quietly. A null or false success flag shows the login-required dialog.
	 * Success records the current time as the last token check.
	 */
	public final void validateToken() throws IOException, KeyManagementException, NoSuchAlgorithmException {
		MultipartRequest request = new MultipartRequest("https://app.vendor.example/api/ValidateTokenMobile");
		request.addField("email", AppSettings.getEmail(activity));
    	request.addField("token", AppSettings.getSessionKey(activity));
		request.addField("softwareVersion", AppSettings.getVersionString(activity));
		request.addField("language", AppSettings.getLanguage2());
		
		// Send request
		String result = request.readResponse();
				
		// Parse and process result
		ApiResponse response = parseResponse(result, false);
		if (response == null)
			return;
		if (response.isSucceeded == null) {
			CommonUtils.logError("Validate token failed. IsSucceeded is NULL", true, true, null);
			showLoginRequired();
			return;				
		} else if (response.isSucceeded) {	
			CommonUtils.log("Validate token");

			// Remember when the token was last checked
			AppSettings.setTokenChecked(activity, new Date());
		} else {
			CommonUtils.logError("Validate token failed. ErrorMessage: " + response.errorMessage, true, true, null);
			showLoginRequired();
		}
	}
	
	/**
	 * Sends the person's details and scan images to the email endpoint and shows the outcome:
	 * success, the server's message, or a generic failure text. Unlike authenticate, the
	 * credentials travel as Email and Token request headers. These are set on the connection ahead
	 * of the body fields, because HttpURLConnection does not accept request properties once it has
	 * connected.
	 */
	public final void sendEmail(String recipient, Person person, List<FingerprintImage> fingerprints) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		// Prepare request
		MultipartRequest request = new MultipartRequest("https://app.vendor.example/api/EmailFingerprints");
		
		String email = AppSettings.getEmail(activity);
		request.connection.setRequestProperty("Email", email);
		
		String token = AppSettings.getSessionKey(activity);
		request.connection.setRequestProperty("Token", token);

		request.addField("emailAddress", recipient);
		request.addField("name", person.name);
		request.addField("address", person.address);
		request.addField("zipCode", person.zipcode);
		request.addField("city", person.city);
		// isMale is a Boolean object here and is sent as "true" or "false". A null value throws at
		// toString before the request is sent, and the calling task then shows that error.
		request.addField("isMale", person.isMale.toString().toLowerCase());
		request.addField("date1", CommonUtils.formatServerDate(person.issueDate, false));
		request.addField("date2", CommonUtils.formatServerDate(person.expiryDate, false));
		request.addField("documentNumber", person.documentNumber);
		request.addField("remarks", person.remarks);				
		request.addField("language", AppSettings.getLanguage2());
		
		// Load images
		int i = 0;
		// LinkedHashMap keeps the input order, so each image lines up with its entry in
		// imageNames. A scan whose bitmap loads as null gets neither a name nor a file. For
		// example, three scans with the second unreadable send two names, fingerprint0.jpg and
		// fingerprint1.jpg.
		Map<FingerprintImage, Bitmap> images = new LinkedHashMap<FingerprintImage, Bitmap>();
		for (FingerprintImage finger : fingerprints) {
			Bitmap bitmap = finger.loadBitmap(activity);
			if (bitmap != null) {
				request.addField("imageNames", finger.fingerName);
				images.put(finger, bitmap);
			}
		}			
		
		// Add images
		for (Map.Entry<FingerprintImage, Bitmap> entry : images.entrySet()) {
			// Files are numbered in the fingerprints' order, the order of imageNames:
			// fingerprint0.jpg, fingerprint1.jpg, and so on.
			request.addImageField("images", "fingerprint" + i + ".jpg", entry.getValue());
			i++;
		}
		
		// Send request
		String result = request.readResponse();	
		
		// Parse result
		ApiResponse emailResponse = parseResponse(result, true);
		// displayError is true here, so the unknown-result dialog has already been shown and
		// returning is enough.
		if (emailResponse == null)
			return;

		// Process result
		if (emailResponse.isSucceeded == null) {
			// A missing success flag shows the send-error dialog rather than the failure text used
			// when the flag is false.
			CommonUtils.logError("EmailFingerprints failed. IsSucceeded is NULL", true, true, null);
			CommonUtils.showDialog(activity, activity.getString(R.string.msg_sendemail_error), activity.getString(R.string.msg_error_defaulttitle), true, null);
			return;
		} else if (emailResponse.isSucceeded) {	
			CommonUtils.log("EmailFingerprints succeeded");

			CommonUtils.showDialog(activity, activity.getString(R.string.msg_sendemail_succeeded), activity.getString(R.string.msg_sendemail_title), true, null);
		} else {
			CommonUtils.logError("EmailFingerprints failed. ErrorMessage: " + emailResponse.errorMessage, true, true, null);
			if (emailResponse.errorMessage != null && !emailResponse.errorMessage.isEmpty())
				CommonUtils.showDialog(activity, emailResponse.errorMessage, activity.getString(R.string.msg_error_defaulttitle), true, null);
			else
				CommonUtils.showDialog(activity, activity.getString(R.string.msg_sendemail_failed), activity.getString(R.string.msg_error_defaulttitle), true, null);
		}
	}
	
	/**
	 * Returns null when the text is not JSON or ApiResponse rejects it. The error is logged in
	 * every such case, and a dialog is added only when displayError is true.
	 */
	public final ApiResponse parseResponse(String result, boolean displayError) {
		ApiResponse response = null;
		try {
			JSONObject json = new JSONObject(result);
			response = new ApiResponse(json);
		} catch (Exception e) {
			CommonUtils.logError(e.getLocalizedMessage(), true, true, null);
			if (displayError)
				CommonUtils.showDialog(activity, activity.getString(R.string.msg_error_unknown_serverresult), activity.getString(R.string.msg_error_defaulttitle), true, null);
		}
		return response;
	}

    /**
     * Shows the needs-login dialog and passes showDialog a callback that opens the login screen on
     * the UI thread. NEW_TASK combined with CLEAR_TASK replaces the current activity stack, so
     * back navigation cannot return to screens that relied on the token.
     */
    public final void showLoginRequired() {
        CommonUtils.showDialog(activity, activity.getString(R.string.msg_token_needslogin), activity.getString(R.string.msg_registration_defaulttitle), true, new ArgsCallback() {
            @Override
            public void accept(String... strings) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClassName(activity, LoginActivity.class.getName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
        			}
    			});
            }
        });
    }

    /**
     * Opens the scan's PDF from the cached vector file when its name is set and the file exists.
     * Otherwise it uploads the scan bitmap to the conversion endpoint, streams the returned PDF
     * into the cache directory and opens that. A download that leaves no file, or an empty one,
     * shows the problem-saving dialog instead of opening anything.
     */
    public static void downloadPdf(final FingerprintApi owner, final FingerprintImage finger) throws IOException, KeyManagementException, NoSuchAlgorithmException {
	    if (CommonUtils.isEmpty(finger.vectorFileName) || !finger.getVectorFile(owner.activity).exists()) {
	    	MultipartRequest request = new MultipartRequest("https://app.vendor.example/api/ConvertFingerprintImageToPDF");
    		String email = AppSettings.getEmail(owner.activity);
    		request.connection.setRequestProperty("Email", email);
    		String token = AppSettings.getSessionKey(owner.activity);
    		request.connection.setRequestProperty("Token", token);
	    	request.addImageField("image", "fingerprint.jpg", finger.loadBitmap(owner.activity));

		    // Prepare download
			// The cached PDF is named after the scan. A stale copy is deleted so the check below
			// reflects only this download.
			File dest = new File(owner.activity.getCacheDir(), finger.fingerName + ".pdf");
            if (dest.exists()) {
                dest.delete();
            }
		    
            // Download PDF
            {
	            // The closing boundary must follow the last field, and the writer must be closed
	            // before the status is read, or the multipart body sent is incomplete. The reply
	            // is copied as raw bytes below instead of being read as text.
	            request.writer.append("--" + request.boundary + "--").append("\r\n");
	            request.writer.close();

	            // getResponseCode sends the request and blocks until the server's status line
	            // arrives.
	            int status = request.connection.getResponseCode();
	            // Any status other than 200 throws, and the calling task shows the message. The
	            // streams and the connection are closed on every path.
	            try {
	            	if (status == HttpURLConnection.HTTP_OK) {
	            		try (InputStream inputStream = request.connection.getInputStream();
	            				FileOutputStream outputStream = new FileOutputStream(dest)) {
	            			int bytesRead = -1;
	            			// Copies 4096 bytes at a time until read returns -1 at end of stream.
	            			byte[] buffer = new byte[4096];
	            			while ((bytesRead = inputStream.read(buffer)) != -1) {
	            				outputStream.write(buffer, 0, bytesRead);
	            			}
	            		}
	            	} else
	            		throw new IOException("Server returned HTTP status: " + status);
	            } finally {
	            	request.connection.disconnect();
	            }
            }
    		            
            // Validate PDF file
	      	boolean succeeded = dest.exists() && dest.length() > 0;
	      	// A 200 reply with an empty body still counts as a failure, because the file must
	      	// exist and be longer than zero bytes.
	      	if (succeeded) {
	            finger.setSourcePath(dest.getAbsolutePath());
	            owner.openPdf(dest);
	      	} else {				
	            CommonUtils.logError("Error at downloading PDF file", true, true, null);
	            CommonUtils.showDialog(owner.activity, owner.activity.getString(R.string.msg_convertpdf_problemsaving), owner.activity.getString(R.string.msg_convertpdf_title), true , null);
	      	}
	    } else
	    	owner.openPdf(finger.getVectorFile(owner.activity));
    }
	
    /**
     * Runs on the UI thread and hides the loader before handing the file to another app. It passes
     * a FileProvider content URI with read permission granted, because other apps cannot read a
     * file in this app's cache directory by its path. With no PDF viewer installed, the
     * ActivityNotFoundException is caught and an error dialog is shown.
     */
    public final void openPdf(final File pdfFile) {
        activity.runOnUiThread(new Runnable() {
			public void run() {
				hideLoader(FingerprintApi.this);

				// Open local PDF file
	            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        		// The authority must match the provider declared for the app, and getUriForFile
        		// throws IllegalArgumentException for a file outside that provider's configured
        		// paths.
        		pdfIntent.setDataAndType(FileProvider.getUriForFile(activity, "nl.funico.android.fingerprintreader.fileprovider", pdfFile), "application/pdf");
	            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        	try {
		            activity.startActivity(pdfIntent);
	            } catch (ActivityNotFoundException e) {
	            	CommonUtils.logError("Error at opening PDF file: " + e.getLocalizedMessage(), true, true, null);
		            CommonUtils.showDialog(activity, activity.getString(R.string.open_file_error_pdf), activity.getString(R.string.msg_error_defaulttitle), true, null);
	            }
			}
        });
	}
    
    /**
     * Can be called from any thread: runOnUiThread runs the task at once when already on the UI
     * thread and queues it otherwise.
     */
    public static void showLoader(FingerprintApi owner, String message) {
    	owner.activity.runOnUiThread(new ShowLoaderTask(owner, message));
    }
    
    /**
     * While view is null nothing is posted, so calling this when no loader view was set has no
     * effect.
     */
    public static void hideLoader(FingerprintApi owner) {
    	if (owner.view != null)
    		owner.activity.runOnUiThread(new HideLoaderTask(owner));
    }
}
