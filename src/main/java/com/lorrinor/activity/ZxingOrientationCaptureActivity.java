/*
 * Barcode capture screen that replaces the scanner library's default content with its own layout.
 * initializeContent inflates that layout and returns the scanner view found by id, which must be
 * present in it.
 */
package com.lorrinor.activity;

import com.lorrinor.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ZxingOrientationCaptureActivity extends CaptureActivity {
    @Override
    public final DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_zxing_orientation_capture);
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
