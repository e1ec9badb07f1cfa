// Stands in for PAX's POSLink library and its terminal.
package com.pax.poslink;

public class ManageRequest extends Request {}
