// Stands in for PAX's POSLink library and its terminal.
package com.pax.poslink;

public class BatchRequest extends Request {}
