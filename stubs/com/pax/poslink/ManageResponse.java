// Stands in for PAX's POSLink library.
package com.pax.poslink;

public class ManageResponse extends Response {

  public String SN;
}
