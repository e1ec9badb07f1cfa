// Stands in for PAX's POSLink library.
package com.pax.poslink;

public class ReportResponse extends Response {}
