// Stands in for PAX's POSLink library and its terminal: whether PosLink reached the terminal.
package com.pax.poslink;

public class ProcessTransResult {

  public enum Status { OK, ERROR }

  public Status Code = Status.OK;
  public String Msg = "";
}
