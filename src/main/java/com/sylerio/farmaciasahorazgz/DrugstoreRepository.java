/*
 * Keeps an in-memory directory of drugstores and works out which ones are open or on duty guard.
 * All of this state is static and shared by every caller. loadDrugstores downloads a SQLite
 * database only when its ETag has changed, parses its timetables and rules, and indexes the
 * drugstores by a phone-derived id and by type; it must run before refresh, which needs the parsed
 * timetables. refresh picks the reference day, fetches that day's shifts, finds the open
 * timetables and fills activeDrugstores, fetching GeoJSON lists on background threads.
 * getDrugstoresSortedByDistance then returns either every drugstore or only the active ones,
 * nearest first, and caches each result by origin.
 */
package com.sylerio.farmaciasahorazgz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.farmaciasahorazgz.mapviewer.MapLayerController;

import app.geojson.GeoJsonFeatureCollection;
import app.geojson.GeoJsonObject;
import app.geojson.GeoJsonParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DrugstoreRepository {

	/**
	 * Coordinate reference system of the stored longitude and latitude, read from resources by
	 * loadDrugstores and passed to every distance calculation.
	 */
	public static String crs;

	/**
	 * Parsed timetables keyed by id. It is null until parseTimetables runs and again after reset,
	 * and getActiveTimetables dereferences it without a check.
	 */
	private static HashMap<String, Timetable> timetables = null;
	/**
	 * Timetable whose id equals the long duty guard id; the first interval of its matching rule
	 * sets the daily cutoff in getCutoffMinutes.
	 */
	private static Timetable dutyGuardTimetable = null;
	/**
	 * Timetable with id "o"; while it is among the active timetables, isOpenNow is true and every
	 * drugstore counts as open.
	 */
	private static Timetable ordinaryTimetable = null;
	
	private static boolean forceOpen = false;	
	
	/**
	 * Time, current or overridden, of the last refresh that did not fail; reset sets it to -1.
	 */
	private static long referenceTimeMillis;
	
	/**
	 * Date in dd/MM/yyyy that shiftsByDrugstore was fetched for; a new request is made only when
	 * the wanted date differs.
	 */
	private static String lastShiftsDate = null;
	/**
	 * Map from timetable id to the shift value that is formatted into the GeoJSON URL. It is null
	 * before the first fetch and after a failed one.
	 */
	private static HashMap<String, String> shiftsByDrugstore = null;
	/**
	 * Cutoff minutes from getCutoffMinutes, reused while lastShiftsDate matches the day asked for.
	 */
	private static Long cachedOpeningTime = null;
	
	/**
	 * These ids are read from string resources on the first parseTimetables call and are kept
	 * across reset; isDutyGuardDay tests shift keys against the short and reinforcement ids.
	 */
	private static String dutyGuardShortId;
	private static String dutyGuardLongId;	
	private static String dutyGuardReinforcementId;

	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Formats the shifts request date and the lastShiftsDate key as zero-padded day/month/year.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Timetables found open by the last successful refresh; the new list is compared with this one
	 * to decide whether shifts must be reloaded.
	 */
	public static ArrayList<Timetable> activeTimetables = new ArrayList<Timetable>();
	
	/**
	 * Every loaded drugstore keyed by the 9-digit number taken from its phone field; GeoJSON
	 * feature ids are resolved against these keys.
	 */
	public static HashMap<Integer, Drugstore> drugstoresById = new HashMap<Integer, Drugstore>();
	/**
	 * Drugstores grouped by the database type column, which is also the id of the timetable they
	 * follow.
	 */
	public static HashMap<String, ArrayList<Drugstore>> drugstoresByType = new HashMap<String, ArrayList<Drugstore>>();
	/**
	 * Drugstore lists already fetched for each duty guard timetable id, reused while the shifts
	 * date is unchanged so refresh can skip the network.
	 */
	public static HashMap<String, ArrayList<Drugstore>> drugstoresByTimetableId = new HashMap<String, ArrayList<Drugstore>>();
	/**
	 * Drugstores open or on duty for the reference day, rebuilt by loadDrugstoreShifts.
	 */
	public static ArrayList<Drugstore> activeDrugstores = new ArrayList<Drugstore>();
	
	/**
	 * When non-null, refresh evaluates this instant instead of the current time.
	 */
	public static Long overrideTimeMillis = null;
	/**
	 * True while downloadDatabase is replacing the database file. If it stays true, the file may
	 * be half written, and clearCache deletes it.
	 */
	public static Boolean updating = false;
	
	/**
	 * Cached results of getDrugstoresSortedByDistance, one for all drugstores and one for the
	 * active ones only; each is valid only for the origin stored with it.
	 */
	private static Drugstore[] sortedAll;
	private static Drugstore[] sortedFiltered;
	
	private static Point sortedAllOrigin;
	private static Point sortedFilteredOrigin;
	
	/**
	 * The natural order is by the distance field, which getDrugstoresSortedByDistance overwrites
	 * for each new origin, so the order reflects the last origin used.
	 */
	public static class Drugstore implements Comparable {
		/**
		 * Sorts by ascending distance; equal distances compare as 0, and Arrays.sort on objects
		 * keeps their relative order.
		 */
		public int compareByDistance(Drugstore another) {
			if (distance < another.distance) {
		        return -1;
		    }
		    else if (distance > another.distance) {
		        return 1;
		    }
		    return 0;
		}
		
		/**
		 * Reports the duty guard label whenever loadDrugstoreShifts gave this drugstore duty
		 * intervals in the current refresh. Otherwise it reports the ordinary or extended label
		 * chosen by loadDrugstores.
		 */
		public String getDisplayType(Context context) {
			if (this.dutyGuardIntervals != null) {
				return context.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreDutyGuard);
			}
			return this.typeLabel;
		}
		
		public String getBaseType(Context context) {
			return this.typeLabel;
		}
		
		public Integer drugstoreId;
		public double longitude;
		public double latitude;
		public String name;
		public String address;
		public String phone;
		public double distance;
		/**
		 * scheduleIntervals holds the regular hours of the type's timetable for the month of
		 * loading; dutyGuardIntervals holds the reference day's duty hours and is null when the
		 * drugstore is not on duty.
		 */
		public Interval[] scheduleIntervals;
		public Interval[] dutyGuardIntervals;
		
		/**
		 * Label string chosen from the type column when loading.
		 */
		private String typeLabel;
		@Override
		public int compareTo(Object another) {
			return compareByDistance((Drugstore)another);
		}
	}
	
	/**
	 * Holds weekday and holiday rule sets. Either set stays null when the database maps no rules
	 * to it, and getIntervalsForDay picks one set per day through isDutyGuardDay.
	 */
	private static class Timetable {
		String timetableId;
		ScheduleRule[] weekdayRules;
		ScheduleRule[] holidayRules;
	}
	
	/**
	 * A rule applies on a day when both its month flag (index 0 = January) and its weekday flag
	 * (index 0 = Monday) are set.
	 */
	private static class ScheduleRule {
		boolean[] months;
		boolean[] weekdays;
		Interval[] intervals;
	}
	
	/**
	 * Times are minutes from midnight. Start plus duration may run past 1440 to reach into the
	 * next day, which isInIntervals checks by adding 1440 to the time.
	 */
	private static class Interval {
		long startMinutes;
		long durationMinutes;
	}
	
	/**
	 * Maps a type label, as returned by getDisplayType, to a map icon; any unknown label gets the
	 * ordinary icon.
	 */
	public static int getIconResource(Context context, String geoJsonStringType) {
		int icon = R.drawable.ic_drugstore_big;
		
		if (context.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreExtended).equals(geoJsonStringType)) {
			icon = R.drawable.ic_drugstore_big_extended;
		} else if(context.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreDutyGuard).equals(geoJsonStringType)) {
			icon = R.drawable.ic_drugstore_big_dutyguard;
		}
		
		return icon;
	}
	
	/**
	 * Fills activeDrugstores for the given timetables and day, returning 0 or -1. Timetables with
	 * a shift entry take their drugstores from the per-timetable cache or from a GeoJSON request
	 * on its own thread; timetables without one add every drugstore of their type when the id
	 * starts with "a". It must run on a thread that has no Looper yet, because it prepares one and
	 * blocks in it until every timetable has reported.
	 */
	private static int loadDrugstoreShifts(final ArrayList<Timetable> activeTimetables, final Calendar today, boolean forceRefresh) {
		// Drops the duty hours left by the previous result, so drugstores no longer on duty show
		// their normal label again.
		for (Drugstore drugstore : DrugstoreRepository.activeDrugstores) {
			drugstore.dutyGuardIntervals = null;		
		}		
		activeDrugstores.clear();
		// The filtered distance cache refers to the old active list, so it is discarded.
		sortedFiltered = null;
		
		// A new shifts date makes every cached per-timetable list stale.
		if (forceRefresh) {
			drugstoresByTimetableId.clear();
		}		
		
		// An array so that the anonymous Handler can write to it; any failed request sets it to
		// -1.
		final int[] failed = new int[] { 0 };		
		
		final ArrayList<GeoJsonFeatureCollection> geoJson = new ArrayList<GeoJsonFeatureCollection>();
		// The workers fill these three lists together, so index i of each list refers to the same
		// timetable.
		final ArrayList<Interval[]> todayIntervals = new ArrayList<Interval[]>();
		final ArrayList<String> timetableIds = new ArrayList<String>();
		
		// Binds a Looper to this thread; the Handler below attaches to it, so handleMessage runs
		// on this thread once Looper.loop starts.
		Looper.prepare();
		
		// One message per timetable; the loop ends when all have reported, -1 marks a failed request
		final Handler handler = new Handler() {
			// Counts down once per timetable. Messages posted before Looper.loop starts wait in
			// the queue, so no report is lost.
			int remaining;
			
			{
				remaining = activeTimetables.size();
			}
			
			@Override
			public void handleMessage(Message msg) {
				synchronized (this) {
					if (msg.what == -1) {
						failed[0] = -1;
					}			
					if (--remaining == 0) {
						getLooper().quit();
					}						
				}				
			}			
		};
		
		for (final Timetable timetable : activeTimetables) {			
			// A shift entry marks a timetable that has duty guard drugstores on this day.
			if (DrugstoreRepository.shiftsByDrugstore.containsKey(timetable.timetableId)) {
				
				// A list cached by an earlier call with the same shifts date is reused: only the
				// day's intervals are updated, and no request is made.
				if (DrugstoreRepository.drugstoresByTimetableId.containsKey(timetable.timetableId)) {
					final Interval[] intervals = DrugstoreRepository.getIntervalsForDay(timetable, today);
					
					for (Drugstore drugstore : DrugstoreRepository.drugstoresByTimetableId.get(timetable.timetableId)) {						
						drugstore.dutyGuardIntervals = intervals;
						if (!DrugstoreRepository.activeDrugstores.contains(drugstore)) {
							DrugstoreRepository.activeDrugstores.add(drugstore);
						}						
					}
					
					handler.sendEmptyMessage(0);
				} else {
					
					// The shift value for this timetable selects which GeoJSON document lists its
					// drugstores.
					final String url = String.format(ApiConstants.GEOJSON_URL_FORMAT, DrugstoreRepository.shiftsByDrugstore.get(timetable.timetableId));
	        	
		        	Thread thread = new Thread() {
						@Override
						public void run() {
							// Nested locks on all three lists make each worker's three adds one
							// step, which keeps the lists index-aligned; every worker takes the
							// locks in the same order.
							synchronized (geoJson) {
								synchronized (todayIntervals) {
									synchronized (timetableIds) {
										GeoJsonFeatureCollection collection = fetchGeoJson(url);			
						    			
										int status = 0;
										
										if (collection == null) {
											// A failed request still sends a message, so the count
											// reaches zero and the loop ends; the -1 status makes
											// the whole call fail.
											status = -1;
										} else {
											geoJson.add(collection);
											todayIntervals.add(getIntervalsForDay(timetable, today));
											timetableIds.add(timetable.timetableId);
										}
										
										handler.sendEmptyMessage(status);
									}
								}
							}
						}
					};
					
					// A daemon thread, so a request that hangs does not keep the process from
					// exiting.
					thread.setDaemon(true);
					thread.start();
				}				
			} else {
				// Without a shift entry, only ids starting with "a" add drugstores, taken from the
				// type index, and a missing type fails the call. Other ids, including "o", add
				// nothing here but still report.
				if (timetable.timetableId.startsWith("a")) {
					if (!DrugstoreRepository.drugstoresByType.containsKey(timetable.timetableId)) {
						return -1;
					} else {
						for (Drugstore drugstore : DrugstoreRepository.drugstoresByType.get(timetable.timetableId)) {
							DrugstoreRepository.activeDrugstores.add(drugstore);
						}					
					}
				}
				handler.sendEmptyMessage(0);
			}
		}
		
		// Blocks until the handler has counted one message per active timetable and quit the loop;
		// with no active timetable there is nothing to wait for.
		if (!activeTimetables.isEmpty())
			Looper.loop();
		
		// Any failed request discards everything gathered, and refresh then clears
		// activeDrugstores.
		if (failed[0] == -1) {
			return -1;
		}
		
		try {			
			int geoJsonCount = geoJson.size();
			for (int i = 0; i < geoJsonCount; i++) {
				final GeoJsonFeatureCollection collection = geoJson.get(i);
				
				ArrayList<Drugstore> tmpList = new ArrayList<Drugstore>();
				
				for (int j = 0, m = collection.getFeatureCount(); j < m; ++j){
					try {
						String featureId = collection.getFeature(j).getPropertyString(ApiConstants.ID_PROPERTY);
						String marker = ApiConstants.ID_MARKER;
						// The 9-digit drugstore id follows the marker and one separator character
						int idStart = marker.length() + featureId.indexOf(marker) + 1;
						
						// With a 4-character marker found at index 10, idStart is 4 + 10 + 1 = 15,
						// and characters 15 to 23 are parsed. Ids not found in drugstoresById are
						// skipped.
						Drugstore drugstore = DrugstoreRepository.drugstoresById.get(Integer.parseInt(featureId.substring(idStart, idStart + 9)));
						
						if (drugstore != null) {
							drugstore.dutyGuardIntervals = todayIntervals.get(i);
							
							tmpList.add(drugstore);
							
							if (!DrugstoreRepository.activeDrugstores.contains(drugstore)) {
								DrugstoreRepository.activeDrugstores.add(drugstore);
							}
						}
					} catch (Exception e) {
						// A malformed feature id is logged and skipped without failing the
						// collection.
						Log.d(DrugstoreRepository.class.getName(), e.getMessage(), e);
					}				
				}
				
				// Cached so that a later refresh with the same shifts date can reuse the list;
				// drugstores that were not found are left out.
				DrugstoreRepository.drugstoresByTimetableId.put(timetableIds.get(i), tmpList);
			}
			
			return 0;
        } catch (Exception e) {
			Log.e(DrugstoreRepository.class.getName(), e.getMessage(), e);
			return -1;
		}
	}
	
	
	/**
	 * Null when no drugstore has this id.
	 */
	public static Drugstore getDrugstoreById(int drugstoreId) {
		return drugstoresById.get(drugstoreId);
	}
	
	/**
	 * Builds one line from the intervals: the first is formatted with detail_opening_text_0 and
	 * the rest with detail_opening_text_1, each given its start and end as zero-padded HH:mm. Null
	 * intervals give an empty string.
	 */
	public static String formatOpeningHours(Context context, Interval[] intervals) {
		String text = "";
		
		if (intervals != null) {
			for (int i = 0; i < intervals.length; i++) {
				Interval interval = intervals[i];
				int referenceId = R.string.detail_opening_text_1;
				if (i == 0) {
					referenceId = R.string.detail_opening_text_0;
				}
				
				// Example: start 540 with duration 720 ends at 1260, shown as 21:00.
				int end_h = (int)((interval.startMinutes + interval.durationMinutes) / 60);
				int end_m = (int)((interval.startMinutes + interval.durationMinutes) % 60);
				
				boolean alldaysign = interval.durationMinutes == (24 * 60);
				// A 24-hour interval ends at its own start time: start 540 gives end_h 9 and end_m
				// (540 + 1440) % 60 = 0, so the text reads 09:00 to 09:00, followed by " (24h)".
				if (alldaysign) { // 24h
					end_h = (int)(interval.startMinutes / 60);
					end_m = (int)((interval.startMinutes + interval.durationMinutes) % 60);
				}
				
				String str_e = "";
				if (end_h < 10) str_e += "0";
				str_e += end_h + ":";
				if (end_m < 10) str_e += "0";
				str_e += end_m;
				
				String str_s = "";
				int start_h = (int)(interval.startMinutes / 60);
				if (start_h < 10) str_s += "0";
				str_s += start_h + ":";
				int start_m = (int)(interval.startMinutes % 60);
				if (start_m < 10) str_s += "0";
				str_s += start_m;
				
				text += context.getString(referenceId, str_s, str_e);
				// Intervals are separated by a space; after a 24h entry, the " (24h)" mark takes
				// the place of the separator.
				if (alldaysign) { // 24h
					text += " (24h)";
				} else if ((i+1) < intervals.length){
					text += " ";
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Returns the reference day of the last refresh; before the cutoff this is the previous
	 * calendar day, which matches the shifts in use.
	 */
	public static String formatReferenceDate(Drugstore drugstore) {
		Calendar reference = Calendar.getInstance();
		reference.setTimeInMillis(DrugstoreRepository.referenceTimeMillis);
		
		DrugstoreRepository.adjustDayForCutoff(reference);
		return DrugstoreRepository.dateFormat.format(new Date(reference.getTimeInMillis()));
	}
	
	/**
	 * Returns the timetables open at the adjusted time, in the iteration order of the timetables
	 * map.
	 */
	private static ArrayList<Timetable> getActiveTimetables(Calendar now, Calendar adjustedForCutoff) {
		ArrayList<Timetable> activeTimetables = new ArrayList<Timetable>();
		
		// True only when adjustDayForCutoff moved the day back; the time is then read as minutes
		// past the end of that earlier day. Example: at 02:00, 120 + 1440 = 1560 lies within an
		// interval that starts at 1290 and lasts 720, ending at 2010.
		boolean simulating = adjustedForCutoff.before(now);
		
		for (Timetable timetable : DrugstoreRepository.timetables.values()) {
			
			if (DrugstoreRepository.isTimetableOpen(adjustedForCutoff, timetable, simulating)) {
				activeTimetables.add(timetable);
			}
		}
		
		return activeTimetables;
	}	
	
	/**
	 * Downloads the shift list for a dd/MM/yyyy date, returning null on a non-200 status or on any
	 * parse error.
	 */
	public static HashMap<String, String> fetchShifts(String date) {
		
		HttpClient httpClient = AlertDialogs.createHttpClient();
    	String requestUrl = String.format(ApiConstants.SHIFTS_URL_FORMAT, date);
    	HttpGet httpGet = new HttpGet(requestUrl);
    	
    	AlertDialogs.prepareRequest(httpGet);
    	
    	try{
    		HttpResponse httpResponse = httpClient.execute(httpGet);
    	    
    		int statusCode = httpResponse.getStatusLine().getStatusCode();
	    	if (statusCode != HttpStatus.SC_OK) {
	    		throw new Exception("HTTP STATUS " + httpResponse.getStatusLine().getStatusCode());
	    	}	
	    	
	    	HashMap<String, String> shifts = new HashMap<String, String>();	    	
	    	JSONObject jsonObject = (JSONObject) new JSONTokener(
	    			EntityUtils.toString(httpResponse.getEntity())).nextValue();	    		
	    	JSONArray jsonArray = jsonObject.getJSONArray(ApiConstants.JSON_ARRAY_KEY);
			for (int i=0; i < jsonArray.length(); i++) {
				JSONObject jsonObjectShift = jsonArray.getJSONObject(i);
				// Each array element is a one-key object: the key is the timetable id, and its
				// string value is the shift.
				String timeTableId = jsonObjectShift.keys().next().toString();
				shifts.put(timeTableId, jsonObjectShift.getString(timeTableId));
			}			
	    	
	    	return shifts;
    	} catch(Exception e) {
    		Log.e(DrugstoreRepository.class.getName(), "Shifts request failed - " + e.getMessage(), e);
    		return null;
    	}
	}
	
	/**
	 * Forcing open makes isOpenNow true, so distance queries cover every drugstore.
	 */
	public static void toggleForceOpen() {
		DrugstoreRepository.forceOpen = !DrugstoreRepository.forceOpen;
	}
	
	/**
	 * Deletes the database and the ETag file only when a download left updating true, that is,
	 * when it stopped between starting the replace and finishing it. Removing the ETag makes the
	 * next download unconditional.
	 */
	public static void clearCache(Context context) {
		synchronized (DrugstoreRepository.updating) {
			if (DrugstoreRepository.updating) {
				context.deleteFile("drugstores_etag");
				context.deleteDatabase("drugstores_db");
				DrugstoreRepository.updating = false;
			}			
		}			
	}
	
	public static void setForceOpen(boolean forceOpen) {
		DrugstoreRepository.forceOpen = forceOpen;
	}
	
	private static boolean isOrdinaryOrForced(ArrayList<Timetable> timetables) {
		// contains compares by identity, since Timetable does not override equals; the ordinary
		// timetable is the instance registered by parseTimetables.
		return forceOpen || timetables.contains(ordinaryTimetable);
	}
	
	/**
	 * Decides when the holiday rule set applies: Monday to Friday when the shifts contain the
	 * short duty guard id, and Saturday when they lack the reinforcement id. It is never true on
	 * Sunday or while shifts are not loaded.
	 */
	private static boolean isDutyGuardDay(Calendar day) {
		int weekday = day.get(Calendar.DAY_OF_WEEK);
		
    	return (
    			shiftsByDrugstore != null && 
				((shiftsByDrugstore.containsKey(dutyGuardShortId) && weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY)
				|| (weekday == Calendar.SATURDAY && !shiftsByDrugstore.containsKey(dutyGuardReinforcementId)))
		);
	}	
	
    /**
     * Returns false when no rule covers the day; forceNextDay reads the time as falling on the
     * following day.
     */
    private static boolean isTimetableOpen(Calendar day, Timetable timetable, boolean forceNextDay) {
    	
    	Interval[] intervals = getIntervalsForDay(timetable, day);

		if (intervals == null) {
			return false;
		}

		return isInIntervals(intervals, day, forceNextDay);
    }
    
    private static boolean isInIntervals(Interval[] intervals, Calendar now, boolean nextDay) {
    	// Example: 21:30 gives 1290. Both ends of an interval count as inside.
    	long minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    	if (nextDay) {
    		minutes += 24 * 60;
    	}
    	
    	for (Interval interval : intervals) {
    		if (minutes >= interval.startMinutes && minutes <= (interval.startMinutes + interval.durationMinutes)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	/**
	 * Returns the active drugstores, or all of them, nearest first. With a null origin, it returns
	 * the cached array or an unsorted copy; with no controller, an unsorted copy. Otherwise it
	 * recomputes and sorts only when the cache is empty or was built for another origin. The locks
	 * are taken in the same order as in refresh.
	 */
	public static Drugstore[] getDrugstoresSortedByDistance(MapLayerController mapLayerController, Point nearTo) {
		synchronized (drugstoresById) {
			synchronized (activeDrugstores) {
				Collection<Drugstore> drugstores;
				Drugstore[] sorted;
				Point origin;
				
				// During ordinary hours or forced opening every drugstore counts; otherwise only
				// activeDrugstores.
				if (isOpenNow()) {
					origin = sortedAllOrigin;
					drugstores = drugstoresById.values();
					sorted = sortedAll;
				} else {
					origin = sortedFilteredOrigin;
					drugstores = activeDrugstores;
					sorted = sortedFiltered;
				}
				
				if (nearTo == null) {
					if (sorted == null) {
						sorted = drugstores.toArray(new Drugstore[0]);
					}
				} else if (drugstores == null || drugstores.size() == 0) {
					sorted = new Drugstore[0];
				} else if (mapLayerController == null) {
						sorted = drugstores.toArray(new Drugstore[0]);
				} else if (sorted == null || origin == null || !origin.equals(nearTo)) {
					
					Coordinates coordinatesTo = new Coordinates(nearTo.getX(), nearTo.getY(), nearTo.getProjection());
					
					for (Drugstore drugstore : drugstores) {
						try {
							// A failed conversion leaves that drugstore's earlier distance in
							// place.
							drugstore.distance = mapLayerController.distanceInMeters(coordinatesTo, new Coordinates(drugstore.longitude, drugstore.latitude, DrugstoreRepository.crs));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				
					
					sorted = drugstores.toArray(new Drugstore[0]);
					Arrays.sort(sorted);
					
					// Cached under the mode it was computed for.
					if (isOpenNow()) {
						sortedAllOrigin = nearTo;
						sortedAll = sorted;
					} else {
						sortedFilteredOrigin = nearTo;
						sortedFiltered = sorted;
					}
				}
				
				return sorted;
			}
		}
	}
	
    /**
     * Converts Calendar weekday constants to rule indexes, Monday 0 through Sunday 6, and returns
     * -1 for any other value.
     */
    private static int toTimetableWeekday(int calendarWeekday) {
    	int timetableWeekday = -1;
    	
    	switch(calendarWeekday){
    	case Calendar.MONDAY:
    		timetableWeekday = 0;
            break;
    	case Calendar.TUESDAY:
    		timetableWeekday = 1;
            break;
    	case Calendar.WEDNESDAY:
    		timetableWeekday = 2;
            break;
    	case Calendar.THURSDAY:
    		timetableWeekday = 3;
            break;
    	case Calendar.FRIDAY:
    		timetableWeekday = 4;
            break;
    	case Calendar.SATURDAY:
    		timetableWeekday = 5;
            break;
    	case Calendar.SUNDAY:
    		timetableWeekday = 6;
            break;
    	}
    	
    	return timetableWeekday;
    }	

	/**
	 * Downloads or keeps the database, parses the timetables and builds the drugstore indexes,
	 * returning 0 or -1. The maps are added to and not cleared here; reset clears them.
	 */
	public static int loadDrugstores(Context context) {
		try {
			DrugstoreRepository.crs = context.getString(R.string.config_drugstore_crs);
			
			// downloadDatabase returns 0 for a new file and 1 for a kept one; both continue.
			if (downloadDatabase(context) == -1) {
				return -1;
			}
			
			DataFramework.getInstance().open(context, context.getPackageName());
			
	        // A database that cannot be parsed is deleted together with its ETag, so the next load
	        // downloads a full copy.
	        if (parseTimetables(context) < 0) {
	        	context.deleteFile("drugstores_etag");
				context.deleteDatabase("drugstores_db");
				return -1;
	        }
	        
	        Calendar today = Calendar.getInstance();
	        
	        Drugstore drugstore;
	        String type;
	        
	        for (Entity row : DataFramework.getInstance().getEntityList("drugstores", null, null)) {
	        	drugstore = new Drugstore();
	        	
	        	drugstore.longitude = row.getDouble("lon");
	        	drugstore.latitude = row.getDouble("lat");
	        	drugstore.name = row.getString("name");
	        	drugstore.address = row.getString("address");	        	
	        	// The id is the first nine non-space characters of the phone field: "123 456 789"
	        	// becomes 123456789. A shorter or non-numeric value throws, which fails the whole
	        	// load.
	        	drugstore.phone = row.getString("phone").replaceAll("\\s+", "").substring(0, 9);
	        	drugstore.drugstoreId = Integer.parseInt(drugstore.phone);
	        	
	        	type = row.getString("type");
	        	
    			// Type "o" gets the ordinary label; every other type gets the extended one.
    			if (type.equals("o")) {
    				drugstore.typeLabel = context.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstore);
    			} else {
    				drugstore.typeLabel = context.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreExtended);
    			}    
    			
    			if (!DrugstoreRepository.drugstoresByType.containsKey(type)) {
        			DrugstoreRepository.drugstoresByType.put(type, new ArrayList<Drugstore>());
        		}	        	
    			DrugstoreRepository.drugstoresByType.get(type).add(drugstore);	    			
	        	
	        	// The timetable id equals the type. The last weekday rule whose months include the
	        	// current month wins, because the loop does not stop at a match.
	        	Timetable t = DrugstoreRepository.timetables.get(type);	        	
	        	for (ScheduleRule scheduleRule: t.weekdayRules) {
					if (scheduleRule.months[today.get(Calendar.MONTH)]) {
						drugstore.scheduleIntervals = scheduleRule.intervals;
					}
				}
	        	
	        	DrugstoreRepository.drugstoresById.put(drugstore.drugstoreId, drugstore);
	        }
	        
	        DataFramework.getInstance().close();
	        
	        return 0;
		} catch (Exception e) {
			Log.e(DrugstoreRepository.class.getName(), e.getMessage(), e);
			return -1;
		}
	}
	  
	/**
	 * Returns the minute of the day at which the duty guard day starts for referenceDay, or null
	 * if it cannot be known. Holiday rules matter only when they differ from weekday rules; in
	 * that case the day's shifts are fetched to pick the set. The cutoff is the start of the first
	 * interval of the first matching rule.
	 */
	private static Long getCutoffMinutes(Calendar referenceDay) {
		String rDay = DrugstoreRepository.dateFormat.format(new Date(referenceDay.getTimeInMillis()));
		
		// A cache hit requires that the shifts were last fetched for this same date.
		if (DrugstoreRepository.cachedOpeningTime != null && DrugstoreRepository.lastShiftsDate != null && DrugstoreRepository.lastShiftsDate.equals(rDay)) {
			return DrugstoreRepository.cachedOpeningTime;
		}
		
		if (DrugstoreRepository.dutyGuardTimetable == null) {
			return null;
		}		
		
		if (DrugstoreRepository.dutyGuardTimetable.weekdayRules == null && DrugstoreRepository.dutyGuardTimetable.holidayRules == null) {
			return null;
		}
		
		boolean sameRules = true;
		if (DrugstoreRepository.dutyGuardTimetable.holidayRules != null) {
			if (DrugstoreRepository.dutyGuardTimetable.weekdayRules.length != DrugstoreRepository.dutyGuardTimetable.holidayRules.length) {
				sameRules = false;
			} else {
				
				for (int i = 0, m = DrugstoreRepository.dutyGuardTimetable.weekdayRules.length; i < m; i++) {
					// ScheduleRule does not override equals, so this compares identity; rules
					// shared through the parsed rules array compare equal.
					if (!DrugstoreRepository.dutyGuardTimetable.weekdayRules[i].equals(DrugstoreRepository.dutyGuardTimetable.holidayRules[i])) {
						sameRules = false;
						break;
					}
				}				
			}
		}		
		
		ScheduleRule[] rules;
		if (sameRules) {
			rules = DrugstoreRepository.dutyGuardTimetable.weekdayRules;		
		} else {
		
		
			// Fetches shifts for referenceDay only if they are not already held for that date; a
			// failure leaves shiftsByDrugstore null and returns null.
			if (DrugstoreRepository.lastShiftsDate == null || !DrugstoreRepository.lastShiftsDate.equals(rDay)) {
				DrugstoreRepository.shiftsByDrugstore = DrugstoreRepository.fetchShifts(rDay);
				
				if (DrugstoreRepository.shiftsByDrugstore == null) {
					return null;
				}
				
				DrugstoreRepository.lastShiftsDate = rDay;
			}
			
			if (isDutyGuardDay(referenceDay)) {
				rules = DrugstoreRepository.dutyGuardTimetable.holidayRules;
			} else {
				rules = DrugstoreRepository.dutyGuardTimetable.weekdayRules;
			}
		}
		
		if (rules == null) {
			return null;
		}
		
		ScheduleRule appliedRule = null;
		for (ScheduleRule rule : rules) {
			// The month index is 0-based on both sides: Calendar.MONTH gives 0 for January, and
			// parseTimetables stores month 1 at index 0.
			if (rule.months[referenceDay.get(Calendar.MONTH)] && rule.weekdays[DrugstoreRepository.toTimetableWeekday(referenceDay.get(Calendar.DAY_OF_WEEK))]) {
				appliedRule = rule;
				break;
			}
		}
		
		if (appliedRule == null) {
			return null;
		}
		
		// Example: a matching rule whose first interval starts at 570 gives a 09:30 cutoff.
		DrugstoreRepository.cachedOpeningTime = appliedRule.intervals[0].startMinutes;
		return DrugstoreRepository.cachedOpeningTime;
	}
	
	
	/**
	 * Returns the stored ETag, or null when the file is absent or its first line is not wrapped in
	 * double quotes as a quoted ETag would be.
	 */
	private static String readLocalEtag (Context context, String localEtagFile) throws IOException {
		String localEtag = null;
		
		String[] files = context.fileList();
		
		if (files != null && files.length != 0 && Arrays.asList(files).contains(localEtagFile)) {
			BufferedReader localEtagReader = new BufferedReader(new InputStreamReader(
					context.openFileInput(localEtagFile)));
			localEtag = localEtagReader.readLine();
			localEtagReader.close();
			
			if (!localEtag.startsWith("\"") || !localEtag.endsWith("\"")) {
				Log.e(DrugstoreRepository.class.getName(), "LocalDatabaseEtag: wrong format");
				localEtag = null;
			}
		}
		
		return localEtag;
	}
	
	public static boolean isForceOpen() {
		return DrugstoreRepository.forceOpen;
	}			
	
	/**
	 * Uses holiday rules on the days isDutyGuardDay selects and weekday rules otherwise. The first
	 * rule matching both month and weekday supplies the intervals; the result is null if none
	 * matches or the set is absent.
	 */
	private static Interval[] getIntervalsForDay(Timetable timetable, Calendar day) {
		ScheduleRule[] rules;
    	if (isDutyGuardDay(day)) {
    		rules = timetable.holidayRules;
    	} else {
    		rules = timetable.weekdayRules;
    	}
		
		if (rules == null) {
			return null;
		}

		for (ScheduleRule scheduleRule: rules) {
			if (scheduleRule.months[day.get(Calendar.MONTH)] && scheduleRule.weekdays[DrugstoreRepository.toTimetableWeekday(day.get(Calendar.DAY_OF_WEEK))]) {
				return scheduleRule.intervals;
			}
		}
		
		return null;
	}
	
	/**
	 * Rebuilds the timetables from the intervals, rules, rules2intervals, timetablesWD2rules and
	 * timetablesHD2rules tables, returning 0, or -1 on any exception. References between tables
	 * are 1-based positions, so row i of intervals, rules and timetables is taken to have id i +
	 * 1.
	 */
	private static int parseTimetables(Context context) {
		try {
			if (DrugstoreRepository.dutyGuardShortId == null) {
				DrugstoreRepository.dutyGuardShortId = context.getString(R.string.config_timetable_id_dutyguard_short);
			}
			
			if (DrugstoreRepository.dutyGuardLongId == null) {
				DrugstoreRepository.dutyGuardLongId = context.getString(R.string.config_timetable_id_dutyguard_long);
			}
			
			if (DrugstoreRepository.dutyGuardReinforcementId == null) {
				DrugstoreRepository.dutyGuardReinforcementId = context.getString(R.string.config_timetable_id_dutyguard_reinforcement);
			}
	    	
	    	List<Entity> intervalsTmpList = DataFramework.getInstance().getEntityList("intervals", null, null);
	    	
	    	Interval[] intervals = new Interval[intervalsTmpList.size()];
	    	Interval interval;
	    	
	    	for (int i = 0, m = intervals.length; i < m; i++) {
	    		Entity intervalData = intervalsTmpList.get(i);
	    		interval = new Interval();
	    		interval.startMinutes = intervalData.getInt("start").intValue();
	    		interval.durationMinutes = intervalData.getInt("duration").intValue();
	    		intervals[i] = interval;
	    	}    	
	    	
	    	List<Entity> rulesTmpList = DataFramework.getInstance().getEntityList("rules", null, null);
	    	
	    	ScheduleRule[] rules = new ScheduleRule[rulesTmpList.size()];
	    	ScheduleRule rule;
	    	
	    	Entity rulesData, intervalMapData;
	    	List<Entity> intervalMapTmpList;
	    	
	    	for (int i = 0, m = rules.length; i < m; i++) {
	    		rulesData = rulesTmpList.get(i);
	    		rule = new ScheduleRule();
	    		
	    		rule.months = new boolean[12];
	    		// Both lists are comma-separated and 1-based: "1,6,12" sets months[0], months[5]
	    		// and months[11].
	    		for (String indexStr : rulesData.getString("months").split(",")) {
	    			rule.months[Integer.parseInt(indexStr) - 1] = true;
	    		}
	    		
	    		rule.weekdays = new boolean[7];
	    		for (String indexStr : rulesData.getString("days").split(",")) {
	    			rule.weekdays[Integer.parseInt(indexStr) - 1] = true;
	    		}
	    		
	    		// Rule row i is queried as id i + 1.
	    		intervalMapTmpList = DataFramework.getInstance().getEntityList("rules2intervals", "rule = " + (i + 1), null);
	    		rule.intervals = new Interval[intervalMapTmpList.size()];
	    		
	    		for (int j = 0, n = rule.intervals.length; j < n; j++) {
	    			intervalMapData = intervalMapTmpList.get(j);
	    			rule.intervals[j] = intervals[(int) intervalMapData.getLong("interval") - 1];
	    		}	        		    		
	    		
	    		rules[i] = rule;
	    	}
	    	
	    	
	    	List<Entity> timetablesTmpList = DataFramework.getInstance().getEntityList("timetables", null, null);
	    	
	    	DrugstoreRepository.timetables = new HashMap<String, Timetable>();
	    	
	    	Entity timetableData, scheduleMapData;
	    	List<Entity> scheduleMapTmpList;
	    	Timetable timetable;
	    	
	    	for (int i = 0, m = timetablesTmpList.size(); i < m; i++) {
	    		timetableData = timetablesTmpList.get(i);
	    		
	    		timetable = new Timetable();
	    		timetable.timetableId = timetableData.getString("id");	    		
	    		
	    		scheduleMapTmpList = DataFramework.getInstance().getEntityList("timetablesWD2rules", "timetable = " + (i + 1), null);	    		
	    		// With no mapping rows the set stays null, which getIntervalsForDay reports as no
	    		// intervals.
	    		if (scheduleMapTmpList.size() > 0) {
		    		timetable.weekdayRules = new ScheduleRule[scheduleMapTmpList.size()];
		    		
		    		for (int j = 0, n = timetable.weekdayRules.length; j < n; j++) {
		    			scheduleMapData = scheduleMapTmpList.get(j);
		    			timetable.weekdayRules[j] = rules[((int)scheduleMapData.getLong("rule")) - 1];
		    		}
	    		}
	    		
	    		scheduleMapTmpList = DataFramework.getInstance().getEntityList("timetablesHD2rules", "timetable = " + (i + 1), null);
	    		if (scheduleMapTmpList.size() > 0) {
			    	timetable.holidayRules = new ScheduleRule[scheduleMapTmpList.size()];
			    	
			    	for (int j = 0, n = timetable.holidayRules.length; j < n; j++) {
			    		scheduleMapData = scheduleMapTmpList.get(j);
			    		timetable.holidayRules[j] = rules[((int)scheduleMapData.getLong("rule")) - 1];
			    	}
	    		}
	    		
	    		DrugstoreRepository.timetables.put(timetable.timetableId, timetable);
	    		
	    		// Kept for the cutoff computation and for isOpenNow.
	    		if ((timetable.timetableId).equals(DrugstoreRepository.dutyGuardLongId)) {
	    			DrugstoreRepository.dutyGuardTimetable = timetable;
	    		} else if ((timetable.timetableId).equals("o")) {
	    			DrugstoreRepository.ordinaryTimetable = timetable;
	    		}
	    	}	    	
	        
	        return 0;
		} catch (Exception e) {
			Log.e(DrugstoreRepository.class.getName(), "Titmetables parse failed - " + e.getMessage(), e);
			return -1;
		}		
	}	
	
	/**
	 * Moves the calendar back one day when its time is before the cutoff. Returns -1 and leaves
	 * the calendar unchanged when no cutoff is known.
	 */
	private static int adjustDayForCutoff(Calendar calendar) {
		Long cutoffMinutes = DrugstoreRepository.getCutoffMinutes(calendar);

    	if (cutoffMinutes != null) {
    		// Example: a cutoff of 570 at 08:15 gives 495 < 570, so the day goes back by one.
    		long minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    		
    		// Before the duty guard opening time the previous day's shifts still apply
    		if (minutes < cutoffMinutes) {
    			calendar.add(Calendar.DATE, -1);
    		}
    		
    		return 0;
    	}
    	
    	return -1;
	}
	
	public static long getReferenceTimeMillis() {
		return DrugstoreRepository.referenceTimeMillis;
	}
	
	/**
	 * Downloads and parses a GeoJSON document, returning null on failure or when the top level is
	 * not a FeatureCollection.
	 */
	private static GeoJsonFeatureCollection fetchGeoJson(String url) {
		try {
	    	HttpClient httpClient = AlertDialogs.createHttpClient();
	    	HttpGet httpGet = new HttpGet(url);
	    	AlertDialogs.prepareRequest(httpGet);
	    	HttpResponse httpResponse = httpClient.execute(httpGet);
	    	
	    	int statusCode = httpResponse.getStatusLine().getStatusCode();
	    	if (statusCode != HttpStatus.SC_OK) {
	    		throw new Exception("HTTP STATUS " + httpResponse.getStatusLine().getStatusCode());
	    	}		
	    	
	    	JSONObject jsonObject = (JSONObject) new JSONTokener(
	    			EntityUtils.toString(httpResponse.getEntity())).nextValue();
	    		
	    	GeoJsonObject geoJson = GeoJsonParser.parse(jsonObject);	    	
	    	
	    	if (geoJson.isFeatureCollection()) {
	    		return (GeoJsonFeatureCollection)geoJson;
	    	}
    	} catch(Exception e) {
    		Log.e(DrugstoreRepository.class.getName(), "Request failed [url: " + url + "] - " + e.getMessage(), e);
    	}
    	
    	return null;
	}
	
    /**
     * Returns 0 after writing a new database and 1 when the local copy stays, either on 304 or on
     * another status while an ETag is stored. Returns -1 on an error, or on a failing status when
     * there is no local copy.
     */
    private static int downloadDatabase(Context context) {
    	HttpClient httpClient = AlertDialogs.createHttpClient();
    	HttpGet httpGet = new HttpGet(context.getString(R.string.config_database_url));
    	
    	String localEtag = null;    	
    	
    	try {
        	localEtag = readLocalEtag(context, "drugstores_etag");
        	
        	if (localEtag != null && localEtag.toString().trim().length() > 0) {
        		// Makes the request conditional, so the server can answer 304 when the stored
        		// version is current.
        		httpGet.addHeader("If-None-Match", localEtag.toString());
        	}    		
    		
    		HttpResponse httpResponse = httpClient.execute(httpGet);
    	    int statusCode = httpResponse.getStatusLine().getStatusCode();
    	    
    	    if (statusCode != HttpStatus.SC_NOT_MODIFIED) {       	
    	    	if (statusCode == HttpStatus.SC_OK) {
    	    		
    	    		// Marks the replace as in progress; if anything below throws, the flag stays
    	    		// true for clearCache.
    	    		synchronized (DrugstoreRepository.updating) {
    	    			DrugstoreRepository.updating = true;
    	    		}
    	    		
    	    		context.deleteFile("drugstores_etag");
    				context.deleteDatabase("drugstores_db");
    				// Creates an empty database so that the databases directory and file exist
    				// before the downloaded bytes are written over them.
    				context.openOrCreateDatabase("drugstores_db", Context.MODE_PRIVATE, null).close();
    				
    				ByteArrayInputStream bais = new ByteArrayInputStream(
    						EntityUtils.toByteArray(httpResponse.getEntity())
    				);
    					
            		FileOutputStream outputStream = new FileOutputStream(context.getDatabasePath("drugstores_db"));
            		BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            		
    	    		byte[] buffer = new byte[1024];
    	    		int len;    			
    	    		
    	    		while ((len = bais.read(buffer, 0, buffer.length)) != -1){
        				bos.write(buffer, 0, len);
        			}
        			
            		bais.close();
            		bos.close();
            		
            		// The ETag is stored only when the server sends one; without it, the next
            		// download is unconditional.
            		if (httpResponse.containsHeader("Etag")) {
	            		FileOutputStream outputEtagStream = context.openFileOutput("drugstores_etag", Context.MODE_PRIVATE);
	                    PrintStream printEtagStream = new PrintStream(outputEtagStream);
	                    printEtagStream.print(httpResponse.getFirstHeader("ETag").getValue());
	                    printEtagStream.close();
            		}            		
                    
                    synchronized (DrugstoreRepository.updating) {
        	    		DrugstoreRepository.updating = false;
        	    	}
                    
                    return 0;
            		
    	    	} else {
    	    		// With a stored ETag, a failing status falls through, and the existing
    	    		// database is used.
    	    		if (localEtag == null || localEtag.toString().trim().length() <= 0) {
    	    			throw new Exception("HTTP STATUS " + httpResponse.getStatusLine().getStatusCode());
    	    		}    	    			    		
    	    	}
    	    }
    	    
    	    // The local database is kept as it is
    	    return 1;
    	} catch(Exception e) {
    		Log.e(DrugstoreRepository.class.getName(), "Database request failed - " + e.getMessage(), e);
    		return -1;
    	}
    }
    
    
    /**
     * Fetches shifts for the reference day's date unless they are already held. Returns -1 on
     * failure, leaving shiftsByDrugstore null and lastShiftsDate unchanged, so the next call tries
     * again.
     */
    private static int refreshShiftsForDate(Calendar reference) {
    	String nowStr = dateFormat.format(new Date(reference.getTimeInMillis()));        	
    	
    	if (lastShiftsDate == null || !lastShiftsDate.equals(nowStr)) {
       		shiftsByDrugstore = fetchShifts(nowStr);
       		if (shiftsByDrugstore == null) {
       			return -1;
       		}
       		lastShiftsDate = nowStr;
       	}
    	
    	return 0;
    }	
    
	/**
	 * True while the ordinary timetable is active or opening is forced.
	 */
	public static boolean isOpenNow() {
		return DrugstoreRepository.isOrdinaryOrForced(DrugstoreRepository.activeTimetables);
	}
    
    /**
     * Recomputes the open timetables and drugstores for the current time or for
     * overrideTimeMillis. Returns 1 when drugstores were reloaded, 0 when nothing changed, and -1
     * on failure; on failure, referenceTimeMillis and activeTimetables keep their old values.
     */
    public static int refresh() {
    	synchronized (drugstoresById) {
			synchronized (activeDrugstores) {		        	
	        	boolean forceRefresh;
	        	
	        	Calendar now = Calendar.getInstance();
	        	if (DrugstoreRepository.overrideTimeMillis != null) {
	        		now.setTimeInMillis(DrugstoreRepository.overrideTimeMillis);
	        	}        	
	        	String oldShifts = DrugstoreRepository.lastShiftsDate;
	        	
	        	Calendar adjustedForCutoff = (Calendar)now.clone();
	        	// Fails when no cutoff can be computed, for example when there is no duty guard
	        	// timetable.
	        	if (DrugstoreRepository.adjustDayForCutoff(adjustedForCutoff) < 0) {
	        		return -1;
	        	}
	        	
	        	if (refreshShiftsForDate(adjustedForCutoff) < 0) {
	        		return -1;
	        	}
	        	
	        	// A changed date, or no earlier date at all, forces a full reload that drops the
	        	// cached lists.
	        	if (DrugstoreRepository.lastShiftsDate.equals(oldShifts)) {
	        		forceRefresh = false;
	        	} else {
	        		forceRefresh = true;
	        	}
	           	
	        	ArrayList<Timetable> newActiveTimetables = getActiveTimetables(now, adjustedForCutoff);     	
	        	        	
	        	int ret = 1;
	        	// ArrayList.equals compares the elements by identity, position by position.
	        	if (DrugstoreRepository.drugstoresByTimetableId.size() == 0 || forceRefresh || !newActiveTimetables.equals(DrugstoreRepository.activeTimetables)) {
	        		
	        		if (loadDrugstoreShifts(newActiveTimetables, adjustedForCutoff, forceRefresh) < 0) {
	        			// A failure leaves no drugstore marked active.
	        			DrugstoreRepository.activeDrugstores.clear();
	        			return -1;
	        		}        		
	        	} else {
	        		ret = 0;
	        	}
	        	
	        	DrugstoreRepository.referenceTimeMillis = now.getTimeInMillis();
	        	DrugstoreRepository.activeTimetables = newActiveTimetables;
	        	return ret;
	        }
        }
    } 	
    
    /**
     * Clears the state loaded or computed so far, except the duty guard ids, dutyGuardTimetable
     * and ordinaryTimetable, which keep their values.
     */
    public static void reset() {
    	DrugstoreRepository.timetables = null;
    	DrugstoreRepository.forceOpen = false;
    	DrugstoreRepository.referenceTimeMillis = -1L;
    	DrugstoreRepository.lastShiftsDate = null;
    	DrugstoreRepository.shiftsByDrugstore = null;
    	DrugstoreRepository.cachedOpeningTime = null;
    	
    	DrugstoreRepository.activeTimetables.clear();
    	DrugstoreRepository.drugstoresById.clear();
    	DrugstoreRepository.drugstoresByType.clear();
    	DrugstoreRepository.activeDrugstores.clear();    	
    	DrugstoreRepository.drugstoresByTimetableId.clear();
    	
    	DrugstoreRepository.sortedAll = null;
    	DrugstoreRepository.sortedFiltered = null;
    	DrugstoreRepository.sortedAllOrigin = null;
    	DrugstoreRepository.sortedFilteredOrigin = null;    	
    	
    	DrugstoreRepository.overrideTimeMillis = null;    	
    	DrugstoreRepository.updating = false;
    }
}
