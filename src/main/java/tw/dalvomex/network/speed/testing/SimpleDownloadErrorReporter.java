/*
 * Runs on the UI thread after an HTTP status error: brings back the start button and shows the
 * localized download-error message in a dialog.
 */
package tw.dalvomex.network.speed.testing;

class SimpleDownloadErrorReporter implements Runnable {
    final SimpleDownloadCallback callback;

    SimpleDownloadErrorReporter(SimpleDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.showStartButton();
        this.callback.fragment.showErrorDialog(this.callback.fragment.activity.getString(R.string.msg_download_test_error));
    }
}
