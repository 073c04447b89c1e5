/*
 * Runs when the user confirms the delete dialog opened from ScanFragment's menu. It removes the
 * current finger's image and vector files, clears its bitmap and file names, blanks the preview
 * and labels, and disables the PDF and delete items.
 */
package app.listeners;

import android.content.DialogInterface;

// Handle delete fingerprint confirmation
public class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    public final ScanFragment scanFragment;

    public DeleteConfirmListener(ScanFragment scanFragment)
    {
        this.scanFragment = scanFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        scanFragment.currentFingerprint.deleteImageFile(scanFragment.getActivity());
        scanFragment.currentFingerprint.deleteVectorFile(scanFragment.getActivity());

        scanFragment.currentFingerprint.setBitmap(null);
        scanFragment.currentFingerprint.sourcePath = null;
        scanFragment.currentFingerprint.imageFileName = null;
        scanFragment.currentFingerprint.vectorFileName = null;
        scanFragment.fingerImage.setImageBitmap(null);
        scanFragment.fingerNameLabel.setText("");
        scanFragment.statusLabel.setText("");
        scanFragment.pdfItem.setEnabled(false);
        scanFragment.deleteItem.setEnabled(false);

        // Recomputes every finger icon from the stored records, so the button reflects the deleted
        // files.
        scanFragment.refreshFingerButtons();
    }
}
