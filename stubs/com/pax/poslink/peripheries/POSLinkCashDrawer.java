// Stands in for PAX's POSLink library and the terminal's cash drawer, which always opens.
package com.pax.poslink.peripheries;

import android.content.Context;

public class POSLinkCashDrawer {

  static POSLinkCashDrawer drawer;

  public static POSLinkCashDrawer getInstance(Context context) {
    if (drawer == null) drawer = new POSLinkCashDrawer();
    return drawer;
  }

  public void open() {}
}
