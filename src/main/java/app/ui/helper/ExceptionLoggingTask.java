/*
 * Calls host.validateToken and catches any exception it throws, logging its message through
 * CommonUtils.logError, so the caller of run never sees the failure.
 */
package app.ui.helper;

import app.util.CommonUtils;

public class ExceptionLoggingTask implements Runnable {
    public ExceptionLoggingTask(FingerprintApi host) {
        this.host = host;
    }
    public final FingerprintApi host;

    @Override
    public void run() {
        try {
            host.validateToken();
        }
        catch (Exception ex) {
            CommonUtils.logError(ex.getLocalizedMessage(), true, true, null);
        }
    }
}
