package com.sylerio.farmaciasahorazgz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	static final long WEDNESDAY_NOON = DrugstoreRepositoryTest.at(2026, 12, 9, 12, 0);
	static final long WEDNESDAY_NIGHT = DrugstoreRepositoryTest.at(2026, 12, 9, 23, 0);

	static void shot(View view, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void startLoadsTheDataOntoTheMapAndTheList() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		assertEquals("Farmacias abiertas el 09/12/2026 12:00", app.main.notificationBar.getText().toString());
		assertEquals(10, app.layer("drugstoresAll").getNumFeatures());
		shot(app.main.getWindow().getDecorView(), "target/main.png");
	}
}
