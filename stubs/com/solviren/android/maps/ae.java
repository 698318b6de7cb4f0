package com.solviren.android.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the routing SDK's route answer (the SDK can't be had here): a route with its
 * shape, legs of maneuvers and totals; no route when the service found none.
 */
public class ae {
	public c_2 a;

	public static class c_2 {
		/** Shape. */
		public b_2 a = new b_2();
		/** Legs. */
		public List<a_2> f = new ArrayList<a_2>();
		/** Total time in seconds. */
		public double o;
		/** Total distance in the unit asked for. */
		public double p;

		public static class b_2 {
			public List<k> b = new ArrayList<k>();
		}

		public static class a_2 {
			/** Maneuvers. */
			public List<a_3> b = new ArrayList<a_3>();

			public static class a_3 {
				/** Street name. */
				public String d;
				/** Turn code. */
				public int l;
				/** Time in seconds. */
				public double o;
				/** Distance in the unit asked for. */
				public double p;
			}
		}
	}
}
