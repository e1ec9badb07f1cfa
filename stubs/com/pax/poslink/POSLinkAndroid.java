// Stands in for PAX's POSLink library and its terminal: the stand-in terminal needs nothing from the device.
package com.pax.poslink;

import android.content.Context;

public class POSLinkAndroid {

  public static void init(Context context) {}
}
