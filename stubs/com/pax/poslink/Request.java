// Stands in for PAX's POSLink library and its terminal: the fields of a request to the terminal.
package com.pax.poslink;

import java.util.Arrays;

class Request {

  static final String[] TRANS = {"INIT", "SALE", "RETURN", "ADJUST", "VOID", "INQUIRY",
    "LOCALTOTALREPORT", "LOCALDETAILREPORT", "BATCHCLOSE"};
  static final String[] TYPES = {"ALL", "CREDIT", "DEBIT", "EBT", "GIFT"};

  public int TransType = -1, EDCType, TenderType;
  public String Amount, TipAmt, RefNum, OrigRefNum, ECRRefNum, AuthCode, ExtData;

  public int ParseTransType(String name) { return Arrays.asList(TRANS).indexOf(name); }

  public int ParseEDCType(String name) { return Arrays.asList(TYPES).indexOf(name); }

  public int ParseTenderType(String name) { return ParseEDCType(name); }
}
