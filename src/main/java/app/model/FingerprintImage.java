package app.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.CommonUtils;

/**
 * Fingerprint record in the database
 */
public class FingerprintImage extends Record {
    /**
     * The generated file names come from personNumber and fingerKey, e.g. 3 and "finger_left_thumb"
     * give Person3_finger_left_thumb.jpg and Person3_finger_left_thumb.pdf.
     */
    public int personNumber;
    public String fingerKey;
    public String fingerName;
    public String imageFileName;
    public String vectorFileName;

    /** Source file path
     * Used while saving a scan result and should be set before saving
     */
    public String sourcePath;

    /** Bitmap of the image
     * When set, the changed flag is raised to indicate the need to save
     */
    public Bitmap bitmap;

    /** Whether the bitmap has been (re)set */
    public boolean bitmapChanged = false;

    public FingerprintImage() {}

    /**
     * Removes the image file of the fingerprint
     * Does not clears the associated bitmap or image file name.
     *
     * @return true if the image file could be removed
     */
    public boolean deleteImageFile(Activity activity) {
        // A missing file also returns false, so false does not tell "absent" apart from "could not
        // delete".
        File imageFile = getImageFile(activity);
        if(!imageFile.exists()) {
            return false;
        }
        try {
            return imageFile.delete();
        }
        catch(Exception exception) {
            String message = "Error at deleting image file '" + imageFile.getAbsolutePath() + "': " + exception.getLocalizedMessage();
            CommonUtils.logError(message, true, true, null);
            return false;
        }
    }

    /**
     * Removes the vector file of the fingerprint
     * Does not clears the associated bitmap or vector file name.
     *
     * @return true if the vector file could be removed
     */
    public boolean deleteVectorFile(Activity activity) {
        File vectorFile = getVectorFile(activity);
        if(!vectorFile.exists()) {
            return false;
        }
        try {
            return vectorFile.delete();
        }
        catch(Exception exception) {
            String message = "Error at deleting vector file '" + vectorFile.getAbsolutePath() + "': " + exception.getLocalizedMessage();
            CommonUtils.logError(message, true, true, null);
            return false;
        }
    }

    /**
     * Loads the bitmap from the image file
     * @return the bitmap set on this record if there is one,
     *         otherwise the bitmap decoded from the image file
     *         returns null if the image could not be loaded
     */
    public Bitmap loadBitmap(Activity activity) {
        // A bitmap held in memory takes priority over the file, even when it has not been saved
        // yet.
        if(bitmap != null) {
            return bitmap;
        }
        File imageFile = getImageFile(activity);
        if(!imageFile.exists()) {
            return null;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(imageFile);
            // BitmapFactory returns null for data it cannot decode, and that null is passed on to
            // the caller.
            return BitmapFactory.decodeStream(inputStream);
        }
        catch(Exception e) {
            CommonUtils.logError("Error at reading image '" + imageFile.getAbsolutePath() + "': " + e.getLocalizedMessage(), true, true, null);
            return null;
        }
        finally {
            // The stream is closed whether or not decoding succeeded; a failure while closing is
            // ignored.
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(Exception e2) {}
            }
        }
    }

    /**
     * Writes a changed bitmap as JPEG to the image file
     * @return false if the bitmap could not be written to disk
     */
    public boolean saveBitmap(Activity activity) {
        // When there is no bitmap, or it has not changed, there is nothing to write and the result
        // is true.
        if((bitmap != null) && bitmapChanged) {
            File imageFile = getImageFile(activity);
            boolean saveOk = true;
            File outputFile = new File(imageFile.getAbsolutePath());
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(outputFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            catch(Exception e) {
                CommonUtils.logError("Error saving image to '" + outputFile.getAbsolutePath() + "': " + e.getLocalizedMessage(), true, true, null);
                saveOk = false;
            }
            finally {
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch(Exception e2) {
                        CommonUtils.log(e2.getLocalizedMessage(), true);
                    }
                }
            }
            // The file name is recorded only after a successful write, so a failed save keeps the
            // previous name.
            if(saveOk) {
                imageFileName = imageFile.getName();
            }
            return saveOk;
        }
        return true;
    }

    /**
     * Saves the vector source file data to a vector file
     *
     * @param  activity  the activity owning the data folder
     * @return false if the file data could not be written to disk
     */
    public boolean saveVectorFile(Activity activity) {
        // With no source path there is nothing to copy, and this counts as success.
        if(CommonUtils.isEmpty(sourcePath)) {
            return true;
        }
        File sourceFile = new File(sourcePath);
		File destinationFile = getVectorFile(activity);
        try {
            InputStream inputStream = new FileInputStream(sourceFile);
            try {
                OutputStream outputStream = new FileOutputStream(destinationFile);
                try {
                    // Copies in 1 KB chunks until read returns -1 at end of file.
                    byte[] buf = new byte[1024];
                    int len;
                    while((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                }
                finally {
                    // The nested finally blocks close the output before the input, and both close
                    // even when the copy fails.
                    outputStream.close();
                }
            }
            finally {
                inputStream.close();
            }
        }
		catch(Exception ex) {
            String message = "Error saving vector file to '" + destinationFile.getAbsolutePath() + "': " + ex.getLocalizedMessage();
            CommonUtils.logError(message, true, true, null);
            return false;
		}
		// As in saveBitmap, the name is stored only after the whole copy has succeeded.
		vectorFileName = destinationFile.getName();
        return true;
    }

    /**
     * Sets the scan result image data in the fingerprint record
     *
     * @param  bitmap  the scan result image
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Setting any bitmap, even the same one again, marks it changed so the next saveBitmap
        // writes it.
        bitmapChanged = true;
    }

    /**
     * Sets the source path of the scan result data
     *
     * @param  path  path of the file containing the scan result data
     */
    public void setSourcePath(String path) {
        this.sourcePath = path;
    }

    // Returns the folder on disk for storing images, creating it if neccessary
	public final File getDataDir(Activity activity) {
        // getDir returns a folder private to the app; mkdirs has no effect when the folder already
        // exists.
        File dataDir = activity.getDir("finger_data", Context.MODE_PRIVATE);
        dataDir.mkdirs();
		return dataDir;
	}

    //Returns a File object for the image file of this scan
    //The filename of the image is either existing, or a newly generated filename.
	public final File getImageFile(Activity activity) {
		// A null or empty name falls back to a derived one; once a name is stored, it is used even
		// if the numbers change.
		if((imageFileName == null) || imageFileName.isEmpty()) {
			return new File(getDataDir(activity), "Person" + personNumber + "_" + fingerKey +  ".jpg");
		}
		else {
            return new File(getDataDir(activity), imageFileName);
		}
	}

    //Returns a File object for the vector file of this scan
    //The filename of the vector is either existing, or a newly generated filename.
	public final File getVectorFile(Activity activity) {
		// The vector file shares the image's base name but uses a .pdf extension.
		if((vectorFileName == null) || vectorFileName.isEmpty()) {
			return new File(getDataDir(activity), "Person" + personNumber +  "_" + fingerKey + ".pdf");
		}
		else {
            return new File(getDataDir(activity), vectorFileName);
		}
	}
}
