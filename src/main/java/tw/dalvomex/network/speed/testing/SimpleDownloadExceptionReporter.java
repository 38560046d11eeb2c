/*
 * Runs on the UI thread after a download exception: brings back the start button and shows a
 * dialog. The dialog text is the localized exception prefix followed by the exception's own
 * message.
 */
package tw.dalvomex.network.speed.testing;

class SimpleDownloadExceptionReporter implements Runnable {
    final SimpleDownloadCallback callback;
    final Exception exception;

    SimpleDownloadExceptionReporter(SimpleDownloadCallback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        this.callback.fragment.showStartButton();
        this.callback.fragment.showErrorDialog(this.callback.fragment.activity.getString(R.string.msg_download_test_exception) + this.exception.getMessage());
    }
}
