// Stands in for PAX's POSLink library and its terminal: the fields of the terminal's answer.
package com.pax.poslink;

class Response {

  public String ResultCode = "000000", ResultTxt = "OK";
  public String PaymentType, Timestamp, ECRRefNum, EDCType, RefNum, AuthCode, CardType,
    BogusAccountNum, ApprovedAmount, RemainingBalance, ExtraBalance, SignData, ExtData;
  public String BatchNum, CreditCount, CreditAmount, DebitCount, DebitAmount,
    EBTCount, EBTAmount, GiftCount, GiftAmount;

  public String getResultTxt() { return ResultTxt; }
}
