/*
 * Reports whether the Play Services barcode detector can be used. It builds a detector, reads
 * isOperational and releases the detector.
 */
package com.selriro.util;

import android.content.Context;

import com.google.android.gms.vision.barcode.BarcodeDetector;

public class BarcodeChecker {

  public static void checkOperational(Context context){

    // The result is discarded. Only the detector build and release take place.
    BarcodeChecker.isBarcodeOperational(context);
  }

  public static boolean isBarcodeOperational(Context ctx){
    try {
      BarcodeDetector detector =
              new BarcodeDetector.Builder(ctx)
                      .build();

      boolean operational = detector.isOperational();
      detector.release();
      return operational;
    }catch (Exception ex){


      return false;
    }
  }


}
