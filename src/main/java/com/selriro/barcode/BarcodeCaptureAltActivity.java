package com.selriro.barcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The ZXing scanner, used when the vision barcode detector is not operational.
 */
public class BarcodeCaptureAltActivity extends CaptureActivity {
}
