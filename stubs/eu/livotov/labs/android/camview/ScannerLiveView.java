/* Stand-in for CAMView's ScannerLiveView (eu.livotov.labs.android.camview, not served by any registry):
   the camera is a device, so this plain view scans nothing and only reports starting and stopping. */
package eu.livotov.labs.android.camview;

import android.content.Context;
import android.view.View;

/** A barcode scanner view: a blank view that tells its listener when it is started and stopped. */
public class ScannerLiveView extends View {

    /** Receives the scanner's events. */
    public interface ScannerViewEventListener {
        /** The scanner has started. */
        void onScannerStarted(ScannerLiveView scanner);

        /** The scanner has stopped. */
        void onScannerStopped(ScannerLiveView scanner);

        /** The scanner failed. */
        void onScannerError(Throwable err);

        /** A code was scanned. */
        void onCodeScanned(String data);
    }

    private ScannerViewEventListener mListener;

    /** Creates the scanner view. */
    public ScannerLiveView(Context context) {
        super(context);
    }

    /** Sets the listener of the scanner's events. */
    public void setScannerViewEventListener(ScannerViewEventListener listener) {
        mListener = listener;
    }

    /** Starts scanning: reports {@link ScannerViewEventListener#onScannerStarted}. */
    public void startScanner() {
        if (mListener != null) {
            mListener.onScannerStarted(this);
        }
    }

    /** Stops scanning: reports {@link ScannerViewEventListener#onScannerStopped}. */
    public void stopScanner() {
        if (mListener != null) {
            mListener.onScannerStopped(this);
        }
    }
}
