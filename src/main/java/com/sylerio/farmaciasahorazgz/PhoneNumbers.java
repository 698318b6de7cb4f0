/*
 * Shows the phone numbers layout under its title, as a Dialog subclass.
 */
package com.sylerio.farmaciasahorazgz;

import android.os.Bundle;

/**
 * Activity to show useful phone numbers.
 */
public class PhoneNumbers extends Dialog {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_numbers);
		setTitle(R.string.phone_numbers_title);
	}
}
