/*
 * Builds a detector that finds only QR codes and passes its results to receiveDetections, then
 * wraps it in an autofocusing camera source. The source starts on a full-screen SurfaceView once
 * two things hold: the surface exists and camera permission is granted. Both surfaceCreated and a
 * permission grant call startCamera, which checks the other condition itself, so whichever event
 * comes last starts the camera. The surface's destruction stops the camera, and onDestroy releases
 * it.
 */
package com.selriro.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.selriro.util.PlayServicesUtil;

import java.io.IOException;

/**
 * Camera preview that scans QR codes with the vision API. The first barcode found ends it with
 * CommonStatusCodes.SUCCESS and the barcode as the extra "Barcode"; a refused camera permission
 * ends it with CommonStatusCodes.ERROR.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

    private SurfaceView preview;
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(this);
        cameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();

        if (!hasCameraPermission()) {
            // This only asks for permission; the answer arrives in onRequestPermissionsResult. If
            // permission is already held, surfaceCreated alone starts the camera.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera() {
        // Returns without effect when permission is missing, because a later grant calls this
        // method again. It also returns when PlayServicesUtil.checkAndPrompt gives false.
        if (!hasCameraPermission() || !PlayServicesUtil.checkAndPrompt(this, this, 9002)) {
            return;
        }
        try {
            cameraSource.start(preview.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
            // The screen ends without setResult, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array counts as a refusal; Android returns one when the request is
        // interrupted. The request code is not checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Only valueAt(0) is returned, even when one frame holds several QR codes.
        if (barcodes.size() > 0) {
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcodes.valueAt(0)));
            finish();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the preview whenever the surface goes away. A new surface starts it again through
        // surfaceCreated.
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }
}
