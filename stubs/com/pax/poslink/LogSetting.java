// Stands in for PAX's POSLink library and its terminal: the stand-in terminal keeps no log.
package com.pax.poslink;

public class LogSetting {

  public enum LOGLEVEL { DEBUG }

  public static void setLogMode(boolean on) {}

  public static void setLevel(LOGLEVEL level) {}

  public static void setOutputPath(String path) {}
}
