// Stands in for PAX's POSLink library.
package com.pax.poslink;

public class BatchRequest extends Request {}
