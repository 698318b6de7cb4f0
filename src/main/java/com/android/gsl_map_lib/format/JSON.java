/*
 * Declares JSON as a Format subclass with no members of its own.
 */
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Format;

public class JSON extends Format {
}
