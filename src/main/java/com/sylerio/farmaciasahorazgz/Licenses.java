/*
 * Shows the licenses layout and makes the links in its eight text views respond to taps.
 */
package com.sylerio.farmaciasahorazgz;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class Licenses extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licenses);
		
		// Configure links
		int[] updateViewIds = {R.id.licenses_drugstores, R.id.licenses_idezarbase, R.id.licenses_mapquest, R.id.licenses_jts_license, R.id.licenses_abs_license, R.id.licenses_vpi_license, R.id.licenses_ds_license, R.id.licenses_iaaa};
		
		for (int a = 0; a < updateViewIds.length; a++) {
			TextView t = (TextView) findViewById(updateViewIds[a]);
			// Without LinkMovementMethod, links in the text are displayed but do not open when
			// tapped.
			t.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

}
