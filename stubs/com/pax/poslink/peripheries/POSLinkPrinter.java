// Stands in for PAX's POSLink library and the terminal's printer: it takes the bitmap and
// reports it printed.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;

public class POSLinkPrinter {

  public interface PrintListener {
    void onSuccess();
    void onError(ProcessResult result);
  }

  static POSLinkPrinter printer;

  public static POSLinkPrinter getInstance(Context context) {
    if (printer == null) printer = new POSLinkPrinter();
    return printer;
  }

  public void setGray(int gray) {}

  public void print(Bitmap bitmap, int copies, PrintListener listener) {
    listener.onSuccess();
  }
}
