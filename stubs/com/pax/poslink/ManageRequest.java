// Stands in for PAX's POSLink library.
package com.pax.poslink;

public class ManageRequest extends Request {}
