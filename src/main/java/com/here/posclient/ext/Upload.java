/*
 * Exposes native upload calls from the "posclient" library, which the static block loads once when
 * the class is first initialized.
 */
package com.here.posclient.ext;

import sdk.positioning.client.upload.UploadListener;
import sdk.positioning.client.upload.UploadRequest;

public class Upload {
  static {
    System.loadLibrary("posclient");
  }

  public static native int subscribe(UploadListener listener);
  public static native int upload(UploadRequest request);
  public static native void cancelUpload();
  public static native void unsubscribe();
}
