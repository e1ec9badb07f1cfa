// Stands in for PAX's POSLink library: why a peripheral failed.
package com.pax.poslink.peripheries;

public class ProcessResult {

  String message;

  public String getMessage() { return message; }
}
