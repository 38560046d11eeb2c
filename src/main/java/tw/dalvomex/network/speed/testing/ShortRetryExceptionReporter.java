/*
 * Runs on the UI thread after a download exception: brings back the start button and shows a
 * dialog. The dialog text is the localized exception prefix followed by the exception's own
 * message.
 */
package tw.dalvomex.network.speed.testing;

class ShortRetryExceptionReporter implements Runnable {
    final ShortRetryDownloadCallback callback;
    final Exception exception;

    ShortRetryExceptionReporter(ShortRetryDownloadCallback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        this.callback.fragment.showStartButton();
        this.callback.fragment.showErrorDialog(this.callback.fragment.activity.getString(R.string.msg_download_test_exception) + this.exception.getMessage());
    }
}
