// Stands in for PAX's POSLink library and its terminal: the stand-in terminal is in memory,
// so there is no link to set up.
package com.pax.poslink;

public class CommSetting {

  public void setTimeOut(String timeout) {}

  public void setType(String type) {}

  public void setDestIP(String ip) {}

  public void setDestPort(String port) {}
}
