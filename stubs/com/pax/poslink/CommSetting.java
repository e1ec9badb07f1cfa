// Stands in for PAX's POSLink library and its terminal: how PosLink reaches the terminal.
package com.pax.poslink;

public class CommSetting {

  String timeout, type, ip, port;

  public void setTimeOut(String timeout) { this.timeout = timeout; }

  public void setType(String type) { this.type = type; }

  public void setDestIP(String ip) { this.ip = ip; }

  public void setDestPort(String port) { this.port = port; }
}
