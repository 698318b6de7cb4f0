/*
 * Converts one coordinate pair at a time between ETRS89, WGS84 and ED50 geographic coordinates,
 * ETRS89 and ED50 UTM zones 28 to 38, a Lambert conformal conic grid on the Paris datum, and
 * spherical Mercator. Static fields build the datums, ellipsoids, projected CRSs, projections,
 * Helmert matrices and geodetic converters, in declaration order, and all methods share them. A
 * field moved above one it reads is still null or zero while the class initialises.
 * transformCoordinates picks a helper from the source and target EPSG codes, and parseEpsgCode
 * takes the UTM zone from codes that begin EPSG:230 or EPSG:258. Each helper chains steps over
 * small ArrayList<Double> buffers: unproject, geographic to geocentric, one or more Helmert
 * shifts, geocentric to geographic, project.
 */
package geo.projection;

import geo.projection.datum.GeodeticDatum;
import geo.projection.datum.PrimeMeridian;
import geo.projection.ellipsoid.DatumTransform;
import geo.projection.ellipsoid.EllipsoidFactory;
import geo.projection.ellipsoid.Wgs84DatumTransform;
import geo.projection2.LambertConformalProjection;
import geo.projection2.ProjectedCrs;
import geo.projection2.Projection;
import geo.projection2.TransverseMercator;
import geo.common.EllipsoidDefaults;
import java.util.ArrayList;

/**
 * All members are static and none is final. Assigning a new value to any public field changes the
 * result of every later conversion that reads it, because no method copies these objects.
 */
public class CrsRegistry {
  /**
   * The lambertCrs constructor below is the only reader of these five Lambert values, in the order
   * false northing, false easting, cone constant, origin latitude, scale factor.
   */
  public static double lambertConeConstant = 2.337229167;
  public static double lambertOriginLat = 46.800000000;
  public static double lambertFalseNorthing = 2200000.000;
  public static double lambertFalseEasting = 600000.000;
  public static double lambertScaleFactor = 1;
  
  /**
   * This seven-argument shift is attached to parisDatum. The conversion methods apply Paris shifts
   * through parisToEtrsHelmert and etrsToParisHelmert, which are built from their own arrays
   * further down.
   */
  public static HelmertShift parisShift = new HelmertShift(168.000, -60.000, 320.000, 0, 0, 0, 0);
  /**
   * parisDatum must be created before parisEllipsoid calls getEllipsoid() on it. lambertCrs,
   * lambertProjection and lambertDatumConverter all depend on that chain.
   */
  public static GeodeticDatum parisDatum = new GeodeticDatum("Nouvelle Triangulation Francaise Paris", new PrimeMeridian(), EllipsoidFactory.create("Clarke 1880", 6378249.2, 293.46602129362693308452236363086, new EllipsoidDefaults()), parisShift);
  /**
   * The semi-axes of lambertCrs come from this ellipsoid, so it has to be initialised before
   * lambertCrs.
   */
  public static DatumTransform parisEllipsoid = parisDatum.getEllipsoid();
  /**
   * The name and type strings are followed by parisEllipsoid's semi-axes and the Lambert values in
   * fixed positions. lambertProjection on the next line wraps this instance, so the two
   * declarations must keep this order.
   */
  public static ProjectedCrs lambertCrs = new ProjectedCrs("Lambert Conformal Conic","Lambert", parisEllipsoid.getSemiMajorAxis(), parisEllipsoid.getSemiMinorAxis(), lambertFalseNorthing, lambertFalseEasting, lambertConeConstant, lambertOriginLat, lambertScaleFactor);
  /**
   * This is the only Lambert projection object. Every method that projects or unprojects Lambert
   * coordinates uses it, and passes the mode string "LAMBERT".
   */
  public static LambertConformalProjection lambertProjection = new LambertConformalProjection(lambertCrs);
  /**
   * Geocentric-to-geographic step for every Lambert path. It wraps the Paris datum's ellipsoid, not
   * the ETRS or WGS84 one.
   */
  public static DatumConverter lambertDatumConverter = new DatumConverter(parisEllipsoid);
  
  /**
   * utmZone28 is an int and the other zone numbers are doubles. The meridian arithmetic gives the
   * same value either way.
   */
  public static int utmZone28 = 28;
  /**
   * The central meridian of zone n is -183 + 6n degrees. Zone 28 gives -15, zone 30 gives -3, zone
   * 31 gives 3 and zone 38 gives 45.
   */
  public static double utmZone28Meridian = -183 + utmZone28 * 6;
  public static double utmZone29 = 29;
  public static double utmZone29Meridian = -183 + utmZone29 * 6;
  public static double utmZone30 = 30;
  public static double utmZone30Meridian = -183 + utmZone30 * 6;
  public static double utmZone31 = 31;
  public static double utmZone31Meridian = -183 + utmZone31 * 6;
  public static double utmZone32 = 32;
  public static double utmZone32Meridian = -183 + utmZone32 * 6;
  public static double utmZone33 = 33;
  public static double utmZone33Meridian = -183 + utmZone33 * 6;
  public static double utmZone34 = 34;
  public static double utmZone34Meridian = -183 + utmZone34 * 6;
  public static double utmZone35 = 35;
  public static double utmZone35Meridian = -183 + utmZone35 * 6;
  public static double utmZone36 = 36;
  public static double utmZone36Meridian = -183 + utmZone36 * 6;
  public static double utmZone37 = 37;
  public static double utmZone37Meridian = -183 + utmZone37 * 6;
  public static double utmZone38 = 38;
  public static double utmZone38Meridian = -183 + utmZone38 * 6;
  /**
   * All 22 UTM CRSs below share these four values. Only the ellipsoid axes and the central
   * meridian differ between them.
   */
  public static double zeroOffsetEasting = 0;
  public static double zeroOffsetNorthing = 0;
  public static double utmFalseEasting = 500000.0;
  public static double utmScaleFactor = 0.9996;
  
  /**
   * This translation is attached to the ED50 datum. Its three numbers equal the translation column
   * of ed50ToEtrsShiftMatrix below.
   */
  public static HelmertShift ed50Shift = new HelmertShift(-84.0, -107.0, -120.0);
  public static GeodeticDatum ed50Datum = new GeodeticDatum("European Datum 50", new PrimeMeridian(), EllipsoidFactory.create("International 1924", 6378388.0, 297.0, new EllipsoidDefaults()), ed50Shift);
  /**
   * ed50Ellipsoid must be initialised before the ED50 UTM CRSs, which read its semi-axes, and
   * before ed50Converter, which wraps it.
   */
  public static DatumTransform ed50Ellipsoid = ed50Datum.getEllipsoid();

  /**
   * Unlike the ED50 and Paris datums, the ETRS datum gets a HelmertShift built with no arguments.
   */
  public static GeodeticDatum etrsDatum = new GeodeticDatum("European Terrestrial Reference System", new PrimeMeridian(), EllipsoidFactory.create("GRS 1980", 6378137.000, 298.257222, new EllipsoidDefaults()), new HelmertShift());
  public static DatumTransform etrsEllipsoid = etrsDatum.getEllipsoid();
  /**
   * Arguments in order: name, projection type, ETRS semi-major and semi-minor axes,
   * zeroOffsetNorthing, utmFalseEasting, central meridian, zeroOffsetEasting, utmScaleFactor. The
   * eighth slot, where lambertCrs passes lambertOriginLat, gets zeroOffsetEasting, which is 0. The
   * eleven ETRS entries share the name string and differ only in the meridian.
   */
  public static ProjectedCrs etrsUtm28Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone28Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm29Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone29Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm30Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone30Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm31Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone31Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm32Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone32Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm33Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone33Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm34Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone34Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm35Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone35Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm36Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone36Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm37Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone37Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs etrsUtm38Crs = new ProjectedCrs("ETRS89 / UTM Norte","Transverse_Mercator", etrsEllipsoid.getSemiMajorAxis(), etrsEllipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone38Meridian, zeroOffsetEasting, utmScaleFactor);

  /**
   * These are the same eleven zone definitions as the ETRS block, built on the International 1924
   * axes read from ed50Ellipsoid.
   */
  public static ProjectedCrs ed50Utm28Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone28Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm29Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone29Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm30Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone30Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm31Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone31Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm32Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone32Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm33Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone33Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm34Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone34Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm35Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone35Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm36Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone36Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm37Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone37Meridian, zeroOffsetEasting, utmScaleFactor);
  public static ProjectedCrs ed50Utm38Crs = new ProjectedCrs("ED50 / UTM Norte","Transverse_Mercator", ed50Ellipsoid.getSemiMajorAxis(), ed50Ellipsoid.getSemiMinorAxis(), zeroOffsetNorthing, utmFalseEasting, utmZone38Meridian, zeroOffsetEasting, utmScaleFactor);

  /**
   * Each TransverseMercator is built once at class load and reused on every call.
   * etrsUtmProjection hands these instances out by zone number.
   */
  public static TransverseMercator etrsUtm28Projection = new TransverseMercator(etrsUtm28Crs);
  public static TransverseMercator etrsUtm29Projection = new TransverseMercator(etrsUtm29Crs);
  public static TransverseMercator etrsUtm30Projection = new TransverseMercator(etrsUtm30Crs);
  public static TransverseMercator etrsUtm31Projection = new TransverseMercator(etrsUtm31Crs);
  public static TransverseMercator etrsUtm32Projection = new TransverseMercator(etrsUtm32Crs);
  public static TransverseMercator etrsUtm33Projection = new TransverseMercator(etrsUtm33Crs);
  public static TransverseMercator etrsUtm34Projection = new TransverseMercator(etrsUtm34Crs);
  public static TransverseMercator etrsUtm35Projection = new TransverseMercator(etrsUtm35Crs);
  public static TransverseMercator etrsUtm36Projection = new TransverseMercator(etrsUtm36Crs);
  public static TransverseMercator etrsUtm37Projection = new TransverseMercator(etrsUtm37Crs);
  public static TransverseMercator etrsUtm38Projection = new TransverseMercator(etrsUtm38Crs);

  /**
   * ed50UtmProjection hands these instances out by zone number. They are built from the ED50 CRSs,
   * so they project onto the ED50 ellipsoid.
   */
  public static TransverseMercator ed50Utm28Projection = new TransverseMercator(ed50Utm28Crs);
  public static TransverseMercator ed50Utm29Projection = new TransverseMercator(ed50Utm29Crs);
  public static TransverseMercator ed50Utm30Projection = new TransverseMercator(ed50Utm30Crs);
  public static TransverseMercator ed50Utm31Projection = new TransverseMercator(ed50Utm31Crs);
  public static TransverseMercator ed50Utm32Projection = new TransverseMercator(ed50Utm32Crs);
  public static TransverseMercator ed50Utm33Projection = new TransverseMercator(ed50Utm33Crs);
  public static TransverseMercator ed50Utm34Projection = new TransverseMercator(ed50Utm34Crs);
  public static TransverseMercator ed50Utm35Projection = new TransverseMercator(ed50Utm35Crs);
  public static TransverseMercator ed50Utm36Projection = new TransverseMercator(ed50Utm36Crs);
  public static TransverseMercator ed50Utm37Projection = new TransverseMercator(ed50Utm37Crs);
  public static TransverseMercator ed50Utm38Projection = new TransverseMercator(ed50Utm38Crs);

  /**
   * Each array holds 16 values for a 4 by 4 HelmertMatrix. Read in groups of four, the first three
   * entries of each group form an identity and the fourth carries a translation. The two ED50
   * arrays negate each other's translations, and so do the two Paris arrays. The HelmertMatrix
   * fields below read these arrays, so these declarations must come first.
   */
  protected static double[] ed50ToEtrsShiftMatrix = { 1.0, 0.0, 0.0, -84.0, 0, 1.0, 0.0, -107.0, 0.0, 0.0, 1.0, -120.0, 0.0, 0.0, 0.0, 1.0 };
  protected static double[] etrsToEd50ShiftMatrix = { 1.0, 0.0, 0.0, 84.0, 0, 1.0, 0.0, 107.0, 0.0, 0.0, 1.0, 120, 0.0, 0.0, 0.0, 1.0 };
  protected static double[] parisToWgs84ShiftMatrix = { 1.0, 0.0, 0.0, -168.0, 0, 1.0, 0.0, -60.0, 0.0, 0.0, 1.0, 320.0, 0.0, 0.0, 0.0, 1.0 };
  protected static double[] wgs84ToParisShiftMatrix = { 1.0, 0.0, 0.0, 168.0, 0, 1.0, 0.0, 60.0, 0.0, 0.0, 1.0, -320.0, 0.0, 0.0, 0.0, 1.0 };
  
  /**
  Matriz de transformación de Helmert ED50  ---> ETRS89
  El objeto cargado en la matriz es una traslación de la forma:
  dx dy dz
  
  **/
  public static HelmertMatrix ed50ToEtrsHelmert = new HelmertMatrix(4,4,ed50ToEtrsShiftMatrix);
  
  /**
  Matriz de transformación de Helmert ETRS89  ---> ED50
  
  **/
  public static HelmertMatrix etrsToEd50Helmert = new HelmertMatrix(4,4,etrsToEd50ShiftMatrix);
  
  /**
  Matrices de transformación de Helmert entre NTF (París) y ETRS89
  
  **/
  
  public static HelmertMatrix parisToEtrsHelmert = new HelmertMatrix(4,4,parisToWgs84ShiftMatrix);
  /**
   * etrsToParisHelmert wraps wgs84ToParisShiftMatrix, and parisToEtrsHelmert above wraps
   * parisToWgs84ShiftMatrix. The Lambert paths apply them to both ETRS and WGS84 geocentric
   * coordinates, because this class uses the same geocentric frame for both.
   */
  public static HelmertMatrix etrsToParisHelmert = new HelmertMatrix(4,4,wgs84ToParisShiftMatrix);
  
  /**
   * Each DatumConverter turns lon/lat on its ellipsoid into geocentric X, Y, Z and back. A datum
   * change converts in with one converter and out with another, with a Helmert step between them
   * where the pair needs one.
   */
  public static DatumConverter ed50Converter = new DatumConverter(ed50Ellipsoid);
  public static DatumConverter etrsConverter = new DatumConverter(etrsEllipsoid);
  /**
   * Wraps the shared Wgs84DatumTransform instance instead of an ellipsoid from a GeodeticDatum
   * declared here. Moving between ETRS and WGS84 in this class is therefore only a change of
   * ellipsoid through geocentric coordinates, with no translation.
   */
  public static DatumConverter wgs84Converter = new DatumConverter(Wgs84DatumTransform.getInstance());
  
  /**
   * srsCodes, srsLabels and srsDescriptions are parallel arrays of 12 entries. Index 5, for
   * example, is EPSG:25830, "UTM30N, ETRS89" and "EPSG:25830 (UTM30N, ETRS89)" in turn. An entry
   * added to one array needs the matching entry at the same index in the other two.
   */
  protected static String[] srsCodes={
      "EPSG:4258",
      "EPSG:4326",
      "EPSG:4230",
      "EPSG:25828",
      "EPSG:25829",
      "EPSG:25830",
      "EPSG:25831",
      "EPSG:23028",
      "EPSG:23029",
      "EPSG:23030",
      "EPSG:23031",
      "EPSG:900913"
  };
  
  /**
   * This array ends with a trailing comma, which Java allows, so it still has exactly 12 elements.
   */
  protected static String[] srsLabels={
      "lon-lat, ETRS89",
      "lon-lat, WGS84",
      "lon-lat, ED50",
      "UTM28N, ETRS89",
      "UTM29N, ETRS89",
      "UTM30N, ETRS89",
      "UTM31N, ETRS89",
      "UTM28N, ED50",
      "UTM29N, ED50",
      "UTM30N, ED50",
      "UTM31N, ED50",
      "Spherical Mercator, WGS84",
  };
  
  /**
   * Each description is the code from srsCodes followed by its label from srsLabels in
   * parentheses.
   */
  protected static String[] srsDescriptions={
      "EPSG:4258 (lon-lat, ETRS89)",
      "EPSG:4326 (lon-lat, WGS84)",
      "EPSG:4230 (lon-lat, ED50)",
      "EPSG:25828 (UTM28N, ETRS89)",
      "EPSG:25829 (UTM29N, ETRS89)",
      "EPSG:25830 (UTM30N, ETRS89)",
      "EPSG:25831 (UTM31N, ETRS89)",
      "EPSG:23028 (UTM28N, ED50)",
      "EPSG:23029 (UTM29N, ED50)",
      "EPSG:23030 (UTM30N, ED50)",
      "EPSG:23031 (UTM31N, ED50)",
      "EPSG:900913 (Spherical Mercator, WGS84)",      
  };
  
  /**
   * These are the eight UTM codes listed in srsCodes, covering zones 28 to 31 for each datum. The
   * projection fields above go up to zone 38.
   */
  protected static String[] utmSrsCodes = {
      "EPSG:25828",
      "EPSG:25829",
      "EPSG:25830",
      "EPSG:25831",
      "EPSG:23028",
      "EPSG:23029",
      "EPSG:23030",
      "EPSG:23031"
  };

  /**
   * Holds the first 11 entries of srsCodes, in the same order, without EPSG:900913.
   */
  protected static String[] srsCodesWithoutSpherical = {
      "EPSG:4258",
      "EPSG:4326",
      "EPSG:4230",
      "EPSG:25828",
      "EPSG:25829",
      "EPSG:25830",
      "EPSG:25831",
      "EPSG:23028",
      "EPSG:23029",
      "EPSG:23030",
      "EPSG:23031",
  };


  /**
   * Multiplies by pi before dividing by 180. For example, 180 gives pi and 90 gives pi/2.
   */
  public static double toRadians(double degrees) {
    return Math.PI * degrees / (180.0);
  }
  
  /**
   * Returns the UTM zone carried in an EPSG:230xx or EPSG:258xx code, and -1 for every other code.
   * "EPSG:23030" gives 30 and "EPSG:25831" gives 31. "EPSG:4326" and "EPSG:900913" both give -1.
   */
  public static int parseEpsgCode(String srsCode) {
    int zone = -1;
    // Both prefixes are eight characters long, so the zone is whatever follows the eighth
    // character. A code with a non-numeric or empty tail, such as "EPSG:230", makes the Integer
    // constructor throw NumberFormatException. A null code throws NullPointerException here.
    if (srsCode.startsWith("EPSG:230")) {
      zone = new Integer(srsCode.substring("EPSG:230".length(),srsCode.length())).intValue();
    }
    else if (srsCode.startsWith("EPSG:258")) {
      zone = new Integer(srsCode.substring("EPSG:258".length(),srsCode.length())).intValue();
    }
    // A -1 returned here reaches the projection lookups unchecked, and they replace it with zone
    // 30.
    return zone;
  }

  /**
   * Maps a zone number to its prebuilt ETRS transverse Mercator and never returns null. Zones 28
   * to 38 get their own projection.
   */
  public static Projection etrsUtmProjection(int utmZone) {
    
    Projection projection = null;
    
    switch (utmZone) {
      case 28:{
        projection = etrsUtm28Projection;
        break;
      }
      case 29: {
        projection = etrsUtm29Projection;
        break;
      }
      case 30: {
        projection = etrsUtm30Projection;
        break;
      }
      case 31: {
        projection = etrsUtm31Projection;
        break;
      }
      case 32: {
        projection = etrsUtm32Projection;
        break;
      }
      case 33: {
        projection = etrsUtm33Projection;
        break;
      }
      case 34: {
        projection = etrsUtm34Projection;
        break;
      }
      case 35: {
        projection = etrsUtm35Projection;
        break;
      }
      case 36: {
        projection = etrsUtm36Projection;
        break;
      }
      case 37: {
        projection = etrsUtm37Projection;
        break;
      }
      case 38: {
        projection = etrsUtm38Projection;
        break;
      }
      // Any other zone, including -1 from parseEpsgCode, prints a notice to standard output and
      // quietly uses zone 30. Coordinates for an unsupported zone are therefore computed against
      // the -3 degree meridian instead of failing.
      default: {
    	System.out.println("Zona " + utmZone + " no disponible en UTM con ETRS89");
    	projection = etrsUtm30Projection;
        break;    
      }
    }
    
    return projection;
  }
  
  
  
  
  
  /**
   * Takes ETRS lon/lat to geocentric X, Y, Z on the ETRS ellipsoid, applies etrsToEd50Helmert,
   * then returns lon/lat on the ED50 ellipsoid as a new two-element list.
   */
  public static ArrayList<Double> etrsGeoToEd50Geo (double inbound_x, double inbound_y) {
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    // count is the number of coordinate tuples each converter call handles. Every helper in this
    // class converts one point, starting at offset 0 of each list.
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // Every geographicToGeocentric call in this class passes false for this flag.
    boolean invert_lat=false;
    // The geocentric buffer is seeded with three zeros, for X, Y and Z. Geographic and projected
    // buffers get two.
    etrsConverter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0,count,invert_lat);
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    // The shift runs in geocentric space between the two ellipsoid conversions. Moving it before
    // or after them would apply metre translations to angular values.
    etrsToEd50Helmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);
    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_1, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }
  
  /**
   * transformCoordinates uses this method for EPSG:230xx to EPSG:4230. It unprojects
   * easting/northing with the ED50 projection of the given zone and applies no datum step, so the
   * result is lon/lat on the ED50 ellipsoid.
   */
  public static ArrayList<Double> etrsUtmToGeo(double inbound_x, double inbound_y, int utmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    // Unlike the other helpers, this one seeds the output with the input values instead of zeros.
    outbound_coordinates.add(inbound_x);
    outbound_coordinates.add(inbound_y);
   
    // An unlisted zone falls back to zone 30 inside ed50UtmProjection, so a point from another
    // zone is unprojected around -3 degrees.
    ed50UtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, outbound_coordinates,0,count,"UTM");
   
    return outbound_coordinates;
  }
  
  /**
   * Moves a point from one ED50 UTM zone to another through ED50 lon/lat, with no datum shift.
   * Both zone lookups go to ed50UtmProjection. For EPSG:23030 to EPSG:23031, the point is
   * unprojected around -3 degrees and reprojected around 3 degrees.
   */
  public static ArrayList<Double> etrsUtmToEd50Utm(double inbound_x, double inbound_y, int etrsUtmZone, int ed50UtmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // Unprojecting with the source zone must come first. Its lon/lat output is the only input to
    // the projection into the target zone.
    ed50UtmProjection(etrsUtmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    ed50UtmProjection(ed50UtmZone).projectArray(interm_coordinates_0, 0, outbound_coordinates, 0, count,"UTM");
      
    return outbound_coordinates;
  }
  
  /**
   * Routes a single x/y pair from inSRS to outSRS. It selects first on the source code (exact
   * 4326, 4230 or 4258, prefix 230 or 258, exact 27572 or 900913) and then on the target code.
   * Each pair calls one helper, and that helper's body shows which datum and projection steps are
   * applied. An unsupported pair prints a notice and returns null, so callers must check for null.
   */
  public static ArrayList<Double> transformCoordinates(String inSRS, String outSRS, double x, double y) {
    ArrayList<Double> outboundCoordinates = new ArrayList<Double>();
    
    // String.valueOf turns a null argument into the text "null" instead of throwing. A null source
    // with a non-null target ends in the final else branch and returns null. Two nulls compare
    // equal and return the input unchanged.
    String inbound_srs = String.valueOf(inSRS);
    String outbound_srs = String.valueOf(outSRS);
    
    // Identical codes skip every step and return the input pair as given, even for a zone the
    // lookups would not support.
    if (inbound_srs.equals(outbound_srs)) {
      outboundCoordinates.add(x);
      outboundCoordinates.add(y);
      return outboundCoordinates;
    }
    else if (inbound_srs.compareTo("EPSG:4326")==0) {
      if (outbound_srs.compareTo("EPSG:4230")==0) {
        return wgs84GeoToEd50Geo(x,y);
      }    
      else if (outbound_srs.compareTo("EPSG:4258")==0) {
        return wgs84GeoToEtrsGeo(x,y);
      }    
      else if (outbound_srs.startsWith("EPSG:230")) {
        // This helper's body starts with wgs84Converter, shifts with etrsToEd50Helmert and
        // projects with the ED50 UTM projection for the zone taken from the target code.
        return etrsGeoToEd50Utm(x, y, parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:258")) {
        // The target code supplies the ETRS zone. EPSG:25829, for example, projects around -9
        // degrees.
        return wgs84GeoToEtrsUtm(x, y, parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:27572")==0) {
        // WGS84 to Lambert goes through geocentric coordinates and etrsToParisHelmert before the
        // Paris ellipsoid and the Lambert projection.
        return wgs84GeoToLambert(x, y);
      }
      else if (outbound_srs.compareTo("EPSG:900913")==0) {
          // Pure spherical formulas with no datum step, because the source is already WGS84
          // lon/lat.
          return geoToSphericalMercator(x, y);
        }
      else {
        // Each branch falls through to the shared return null after its message, and that null
        // tells the caller the pair is unsupported.
        System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
      }
    } 
    else if (inbound_srs.compareTo("EPSG:4230")==0) {
      if (outbound_srs.compareTo("EPSG:4326")==0) {
        return ed50GeoToWgs84Geo(x,y);
      }    
      else if (outbound_srs.compareTo("EPSG:4258")==0) {
        return ed50GeoToEtrsGeo(x,y);
      }    
      else if (outbound_srs.startsWith("EPSG:230")) {
        // The zone comes from the target code. ed50UtmToGeo projects with the ED50 UTM projection,
        // so ED50 lon/lat comes out as ED50 easting/northing.
        return ed50UtmToGeo(x, y, parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:258")) {
        // The helper treats x/y as ED50 lon/lat, shifts them to ETRS and projects into the ETRS
        // zone parsed from the target code.
        return etrsUtmToWgs84Geo(x,y,parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:27572")==0) {
        // The helper reads x/y through ed50Converter and then chains ed50ToEtrsHelmert and
        // etrsToParisHelmert before the Lambert projection.
        return parisGeoToLambert(x, y);
      }
      else if (outbound_srs.compareTo("EPSG:900913")==0) {
          // parseEpsgCode returns -1 for "EPSG:900913", and that value is passed as the srid
          // argument.
          return wgs84GeoToSphericalMercator(x, y, parseEpsgCode(outbound_srs));
        }

      else {
        System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
      }
    }
    else if (inbound_srs.compareTo("EPSG:4258")==0) {
      if (outbound_srs.compareTo("EPSG:4230")==0) {
        return etrsGeoToEd50Geo(x,y);
      }
      else if (outbound_srs.compareTo("EPSG:4326")==0) {
        return etrsGeoToWgs84Geo(x,y);
      } 
      else if (outbound_srs.startsWith("EPSG:230")) {
        // The helper starts from ETRS lon/lat, shifts to ED50 and projects into the ED50 zone
        // parsed from the target code.
        return lambertToEtrsUtm(x, y, parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:258")) {
        // Projection only. The ETRS lon/lat goes straight into the ETRS UTM zone of the target
        // code.
        return geoToEtrsUtm(x,y,parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:27572")==0) {
        return etrsGeoToLambert(x, y);
      }
      else if (outbound_srs.compareTo("EPSG:900913")==0) {
          // The zone argument here is -1, from parsing "EPSG:900913". The helper converts x/y as
          // ETRS lon/lat to WGS84 and then to spherical Mercator.
          return etrsUtmToSphericalMercator(x, y, parseEpsgCode(outbound_srs));
        }
      else {
        System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
      }
    }
    else if (inbound_srs.startsWith("EPSG:230")) {
      if (outbound_srs.compareTo("EPSG:4230")==0) {
        // ED50 UTM to ED50 lon/lat is a single unprojection with no datum step.
        return etrsUtmToGeo(x, y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:4258")==0) {
        // The helper unprojects ED50 UTM, shifts with ed50ToEtrsHelmert and returns ETRS lon/lat.
        return etrsUtmToLambert(x, y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:4326")==0) {
        return ed50UtmToWgs84Geo(x, y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:230")) {
        // The source code gives the zone to unproject from and the target code the zone to project
        // into, both on ED50.
        return etrsUtmToEd50Utm(x, y, parseEpsgCode(inbound_srs), parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:258")) {
        // This is the full chain: ED50 UTM to ED50 lon/lat, geocentric, ed50ToEtrsHelmert, ETRS
        // lon/lat, then ETRS UTM.
        return ed50UtmToEtrsUtm(x, y, parseEpsgCode(inbound_srs),parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:27572")==0) {
        return ed50UtmToLambert(x, y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:900913")==0) {
          // Goes through ed50UtmToWgs84Geo, then the spherical Mercator formulas.
          return ed50UtmToSphericalMercator(x, y, parseEpsgCode(inbound_srs));
        }
      else {
        System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
      }
    }
    else if (inbound_srs.startsWith("EPSG:258")) {
      if (outbound_srs.compareTo("EPSG:4230")==0) {
        // The helper unprojects ETRS UTM, shifts with etrsToEd50Helmert and returns ED50 lon/lat.
        return wgs84UtmToEtrsGeo(x, y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:4258")==0) {
        // The helper only unprojects with the ETRS projection of the zone, which already yields
        // ETRS lon/lat.
        return etrsUtmToEd50Geo(x, y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:4326")==0) {
        // The helper unprojects ETRS UTM and swaps to the WGS84 ellipsoid through geocentric
        // coordinates, with no Helmert step.
        return parisUtmToEtrsGeo(x,y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:230")) {
        // The helper takes ETRS UTM to ETRS lon/lat, then geocentric, etrsToEd50Helmert, ED50
        // lon/lat and ED50 UTM in the target zone.
        return etrsUtmToEd50UtmZone(x, y, parseEpsgCode(inbound_srs), parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:258")) {
        // Zone change within ETRS: unproject from the source zone, then project into the target
        // zone.
        return etrsUtmReproject(x, y, parseEpsgCode(inbound_srs),parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:27572")==0) {
        // The helper unprojects ETRS UTM, applies etrsToParisHelmert on the Paris ellipsoid path
        // and returns Lambert easting/northing.
        return etrsUtmToLambertGeo(x, y, parseEpsgCode(inbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:900913")==0) {
          // Goes from ETRS UTM to WGS84 lon/lat through parisUtmToEtrsGeo, then to spherical
          // Mercator.
          return wgs84UtmToSphericalMercator(x, y, parseEpsgCode(inbound_srs));
        }
      else {
        System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
      }      
    }
    else if (inbound_srs.compareTo("EPSG:27572")==0) {
      if (outbound_srs.compareTo("EPSG:4326")==0) {
        return lambertToWgs84Geo(x, y);
      }
      else if (outbound_srs.compareTo("EPSG:4258")==0) {
        return lambertToEtrsGeo(x, y);
      }
      else if (outbound_srs.startsWith("EPSG:230")) {
        // The helper unprojects Lambert, chains parisToEtrsHelmert and etrsToEd50Helmert, and
        // projects into the ED50 zone of the target code.
        return lambertToUtm(x,y,parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:258")) {
        // The helper unprojects Lambert, applies parisToEtrsHelmert and projects into the ETRS
        // zone of the target code.
        return lambertToEd50Utm(x,y,parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:4230")==0) {
        return lambertToEd50Geo(x, y);
      }
      else {
        System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
      }
    }
    else if (inbound_srs.compareTo("EPSG:900913")==0) {
      if (outbound_srs.compareTo("EPSG:4326")==0) {
        return sphericalMercatorToWgs84Geo(x,y);
      }
      else if (outbound_srs.startsWith("EPSG:230")) {
          // parseEpsgCode("EPSG:900913") gives -1 for the first zone argument. The target zone
          // drives both steps of etrsUtmRelocate.
          return etrsUtmRelocate(x,y,parseEpsgCode(inbound_srs),parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.startsWith("EPSG:258")) {
          // The helper converts spherical Mercator to WGS84 lon/lat and then to ETRS UTM in the
          // target zone.
          return sphericalMercatorToLambert(x,y,parseEpsgCode(outbound_srs));
          }
      else if (outbound_srs.compareTo("EPSG:4258")==0) {
          return sphericalMercatorToEtrsGeo(x,y,parseEpsgCode(outbound_srs));
      }
      else if (outbound_srs.compareTo("EPSG:4230")==0) {
          return sphericalMercatorToEd50Geo(x,y,parseEpsgCode(outbound_srs));
          }
      else {
        System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
      }
    }
    else {
      System.out.println("El srs "+ outbound_srs +" no est\ufffd disponible");
    }
    
    // This is reached only through the message branches. A supported pair always returns from
    // inside its branch.
    return null;
  }
  /**
   * Multiplies by 180 before dividing by pi. For example, pi gives 180 and pi/2 gives 90.
   */
  public static double toDegrees(double radians) {
    return 180.0 * radians / Math.PI;
  }

  
  /**
   * Maps a zone number to its prebuilt ED50 transverse Mercator and never returns null. Zones 28
   * to 38 each have their own instance.
   */
  public static Projection ed50UtmProjection(int utmZone) {
    
    Projection projection = null;
    
    switch (utmZone) {
      case 28:{
        projection = ed50Utm28Projection;
        break;
      }
      case 29: {
        projection = ed50Utm29Projection;
        break;
      }
      case 30: {
        projection = ed50Utm30Projection;
        break;
      }
      case 31: {
        projection = ed50Utm31Projection;
        break;
      }
      case 32: {
        projection = ed50Utm32Projection;
        break;
      }
      case 33: {
        projection = ed50Utm33Projection;
        break;
      }
      case 34: {
        projection = ed50Utm34Projection;
        break;
      }
      case 35: {
        projection = ed50Utm35Projection;
        break;
      }
      case 36: {
        projection = ed50Utm36Projection;
        break;
      }
      case 37: {
        projection = ed50Utm37Projection;
        break;
      }
      case 38: {
        projection = ed50Utm38Projection;
        break;
      }
      // As in etrsUtmProjection, an unsupported zone prints a notice and silently uses the ED50
      // zone 30 projection.
      default: {
    	System.out.println("Zona " + utmZone + " no disponible en UTM con ED50");
    	projection = ed50Utm30Projection;
        break;    
      }
    }
    
    return projection;
  }
  
  
  
  /**
   * Converts ED50 lon/lat to ETRS lon/lat. It goes through geocentric coordinates on the ED50
   * ellipsoid, applies ed50ToEtrsHelmert, and converts back on the ETRS ellipsoid.
   */
  public static ArrayList<Double> ed50GeoToEtrsGeo (double inbound_x, double inbound_y) {
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    boolean invert_lat=false;
    ed50Converter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0,count,invert_lat);
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    // ed50ToEtrsHelmert carries the translation -84, -107, -120. etrsGeoToEd50Geo applies the
    // opposite matrix.
    ed50ToEtrsHelmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);
    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // Converting out with etrsConverter puts the shifted point on the ETRS ellipsoid. Reusing
    // ed50Converter here would leave it on the ED50 ellipsoid.
    etrsConverter.geocentricToGeographic(interm_coordinates_1, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }
  
  /**
   * transformCoordinates uses this method for EPSG:4230 to EPSG:230xx. It calls projectArray, so
   * ED50 lon/lat comes out as easting/northing in the given ED50 zone, with no datum step.
   */
  public static ArrayList<Double> ed50UtmToGeo(double inbound_x, double inbound_y, int utmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
   
    // An unsupported zone is projected with the zone 30 definition.
    ed50UtmProjection(utmZone).projectArray(inbound_coordinates, 0, outbound_coordinates,0,count,"UTM");
   
    return outbound_coordinates;
  }
  
  /**
   * Five steps, each feeding the next through its own buffer: unproject ED50 UTM, ED50 geocentric,
   * ed50ToEtrsHelmert, ETRS lon/lat, then project into etrsUtmZone. The two zones may differ, for
   * example ED50 zone 30 in and ETRS zone 31 out.
   */
  public static ArrayList<Double> ed50UtmToEtrsUtm(double inbound_x, double inbound_y, int ed50UtmZone, int etrsUtmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // Unprojecting with the ED50 definition matters. The easting/northing lie on the International
    // 1924 ellipsoid, not on the ETRS one.
    ed50UtmProjection(ed50UtmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    boolean invert_lat=false;
    // The three-slot buffer receives geocentric X, Y, Z from the two lon/lat values.
    ed50Converter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,invert_lat);
    
    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // The shift must run between the two geocentric conversions. It translates metres, not
    // degrees.
    ed50ToEtrsHelmert.transform(interm_coordinates_1, 0, interm_coordinates_2,0,count);
    
    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    // Converting back with etrsConverter gives ETRS lon/lat, which the ETRS projection below
    // expects.
    etrsConverter.geocentricToGeographic(interm_coordinates_2, 0, interm_coordinates_3,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // The outbound zone is chosen independently of the inbound one, so the output can be in a
    // different zone from the input.
    etrsUtmProjection(etrsUtmZone).projectArray(interm_coordinates_3, 0, outbound_coordinates,0,count,"UTM");
    
    return outbound_coordinates;
  }
  
  /**
   * ED50 lon/lat to WGS84 lon/lat. The geocentric ED50 point gets the ED50-to-ETRS translation and
   * is read back on the WGS84 ellipsoid. No separate ETRS-to-WGS84 shift is applied.
   */
  public static ArrayList<Double> ed50GeoToWgs84Geo(double inbound_x, double inbound_y) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    boolean invert_lat=false;
    ed50Converter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0,count,invert_lat);

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    ed50ToEtrsHelmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // Reading out through wgs84Converter instead of etrsConverter is the only difference from
    // ed50GeoToEtrsGeo.
    wgs84Converter.geocentricToGeographic(interm_coordinates_1, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }
  
  /**
   * ETRS lon/lat to ETRS UTM, with a projection only and no datum change. EPSG:4258 to EPSG:258xx
   * uses it.
   */
  public static ArrayList<Double> geoToEtrsUtm(double inbound_x, double inbound_y, int utmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
   
    // An unsupported zone is projected with zone 30, as etrsUtmProjection defines.
    etrsUtmProjection(utmZone).projectArray(inbound_coordinates, 0, outbound_coordinates,0,count,"UTM");
      
    return outbound_coordinates;
  }

  /**
   * Moves a point between ETRS UTM zones through ETRS lon/lat. Both projections share the ETRS
   * ellipsoid, so no geocentric step is needed.
   */
  public static ArrayList<Double> etrsUtmReproject(double inbound_x, double inbound_y, int inboundZone,int outboundZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);

    // Unprojecting with inboundZone gives lon/lat, and projectArray on the next step uses that
    // lon/lat as its only input.
    etrsUtmProjection(inboundZone).unprojectArray(inbound_coordinates,0,interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
   
    // For zone 30 to 31, the same lon/lat is projected around 3 degrees instead of -3 degrees. The
    // easting changes and the northing stays close.
    etrsUtmProjection(outboundZone).projectArray(interm_coordinates_0, 0, outbound_coordinates,0,count,"UTM");
      
      return outbound_coordinates;
    }

  /**
   * WGS84 lon/lat to ED50 lon/lat. It converts to geocentric on the WGS84 ellipsoid, applies the
   * ETRS-to-ED50 matrix, and reads back on the ED50 ellipsoid.
   */
  public static ArrayList<Double> wgs84GeoToEd50Geo(double inbound_x, double inbound_y) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    boolean invert_lat=false;
    wgs84Converter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0,count,invert_lat);

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    // etrsToEd50Helmert is applied directly to WGS84 geocentric coordinates. This class uses one
    // geocentric frame for ETRS and WGS84.
    etrsToEd50Helmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_1, 0, outbound_coordinates,0,count);

    return outbound_coordinates;
  }
  
  /**
   * transformCoordinates uses this method for EPSG:258xx to EPSG:4258. It is a single ETRS UTM
   * unprojection that returns ETRS lon/lat, with no datum step.
   */
  public static ArrayList<Double> etrsUtmToEd50Geo(double inbound_x, double inbound_y, int utmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // The zone selects the ETRS central meridian. An unsupported zone falls back to zone 30.
    etrsUtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, outbound_coordinates,0,count,"UTM");
   
    return outbound_coordinates;
  }

  /**
   * ETRS UTM in etrsUtmZone to ED50 UTM in ed50UtmZone. It unprojects, converts to geocentric on
   * ETRS, applies etrsToEd50Helmert, reads back ED50 lon/lat and projects with the ED50
   * definition.
   */
  public static ArrayList<Double> etrsUtmToEd50UtmZone (double inbound_x, double inbound_y, int etrsUtmZone, int ed50UtmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    etrsUtmProjection(etrsUtmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    // The literal false passed here is the same flag that other helpers name invert_lat.
    etrsConverter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1, 0, count, false);
    
    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // This translation is the reverse of ed50ToEtrsHelmert, so this chain mirrors ed50UtmToEtrsUtm
    // step for step.
    etrsToEd50Helmert.transform(interm_coordinates_1, 0, interm_coordinates_2, 0, count);

    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_2, 0, interm_coordinates_3,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // etrsUtmRelocate calls this method with the same zone for both arguments, so only the datum
    // changes there.
    ed50UtmProjection(ed50UtmZone).projectArray(interm_coordinates_3, 0, outbound_coordinates,0,count,"UTM");
    
    return outbound_coordinates;
  }

  /**
   * ETRS lon/lat to WGS84 lon/lat, done only by swapping ellipsoids through geocentric
   * coordinates. No Helmert matrix is applied.
   */
  public static ArrayList<Double> etrsGeoToWgs84Geo(double inbound_x, double inbound_y) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // The geocentric X, Y, Z on the ETRS ellipsoid are read back as lon/lat on the WGS84
    // ellipsoid.
    etrsConverter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0,count,false);

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // Both ellipsoids share one geocentric frame here, so the output lon/lat differs from the
    // input only by the difference between the two ellipsoids.
    wgs84Converter.geocentricToGeographic(interm_coordinates_0, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }
  
  /**
   * transformCoordinates uses this method for EPSG:4230 to EPSG:258xx. Its first step reads x/y as
   * ED50 lon/lat through ed50Converter. It then applies ed50ToEtrsHelmert, reads back ETRS lon/lat
   * and projects into etrsUtmZone.
   */
  public static ArrayList<Double> etrsUtmToWgs84Geo(double inbound_x, double inbound_y, int etrsUtmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // The input goes to ed50Converter without any unprojection, so x/y must already be degrees.
    ed50Converter.geographicToGeocentric(inbound_coordinates,0,interm_coordinates_0,0,count,false);
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    // The ED50-to-ETRS translation runs on the geocentric values from the previous step.
    ed50ToEtrsHelmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);
    
    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    etrsConverter.geocentricToGeographic(interm_coordinates_1, 0, interm_coordinates_2,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // The final projection uses the ETRS definition for etrsUtmZone.
    etrsUtmProjection(etrsUtmZone).projectArray(interm_coordinates_2, 0, outbound_coordinates,0,count,"UTM");    
    
    return outbound_coordinates;
  }

  /**
   * Spherical Mercator to ED50 UTM in targetZone. It first converts through WGS84 lon/lat to ETRS
   * UTM in targetZone, then changes datum within that zone.
   */
  public static ArrayList<Double> etrsUtmRelocate(double inbound_x, double inbound_y, int etrsUtmZone, int targetZone) {
    // sphericalMercatorToLambert returns ETRS UTM coordinates for targetZone, not Lambert ones.
    ArrayList<Double> etrsUtmCoordinates = sphericalMercatorToLambert(inbound_x, inbound_y, targetZone);
    // Only indices 0 and 1 of the intermediate list are read, and targetZone serves as both the
    // source and the target zone.
    return etrsUtmToEd50UtmZone(
        etrsUtmCoordinates.get(0),
        etrsUtmCoordinates.get(1),
        targetZone,
        targetZone
        );
  }
  
  /**
   * WGS84 lon/lat to ETRS lon/lat by an ellipsoid swap through geocentric coordinates, the reverse
   * of etrsGeoToWgs84Geo, with no Helmert matrix.
   */
  public static ArrayList<Double> wgs84GeoToEtrsGeo(double inbound_x, double inbound_y) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // The point goes into geocentric coordinates on the WGS84 ellipsoid and comes out on the ETRS
    // one.
    wgs84Converter.geographicToGeocentric(inbound_coordinates,0,interm_coordinates_0,0,count,false);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    etrsConverter.geocentricToGeographic(interm_coordinates_0, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }

  /**
   * transformCoordinates uses this method for EPSG:258xx to EPSG:4230. It unprojects ETRS UTM,
   * converts to ETRS geocentric, applies etrsToEd50Helmert and returns ED50 lon/lat.
   */
  public static ArrayList<Double> wgs84UtmToEtrsGeo(double inbound_x, double inbound_y, int utmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // The zone selects the ETRS projection. Zone -1 or any zone outside 28 to 38 uses zone 30.
    etrsUtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    etrsConverter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0, count,false);
    
    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // The shift sits between the ETRS and ED50 ellipsoid conversions, as in the other ETRS-to-ED50
    // chains.
    etrsToEd50Helmert.transform(interm_coordinates_1, 0, interm_coordinates_2,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_2, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;

  }

  /**
   * WGS84 lon/lat to Lambert easting/northing. The WGS84 geocentric point gets etrsToParisHelmert,
   * is read back on the Paris ellipsoid, then goes through lambertProjection.
   */
  public static ArrayList<Double> wgs84GeoToLambert(double inbound_x, double inbound_y) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    
    wgs84Converter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0, count,false);
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    // The ETRS-to-Paris matrix is applied to WGS84 geocentric values, in the same shared frame the
    // class uses for ETRS and WGS84.
    etrsToParisHelmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // lambertDatumConverter holds the Paris ellipsoid, so the lon/lat produced here matches the
    // ellipsoid that lambertCrs was built on.
    lambertDatumConverter.geocentricToGeographic(interm_coordinates_1, 0, interm_coordinates_2,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // "LAMBERT" is the mode string every Lambert projection and unprojection call passes. The UTM
    // calls pass "UTM".
    lambertProjection.projectArray(interm_coordinates_2, 0, outbound_coordinates,0,count,"LAMBERT");
    
    return outbound_coordinates;
  }
  
  /**
   * WGS84 lon/lat to ETRS UTM. It swaps to the ETRS ellipsoid through geocentric coordinates
   * without a Helmert step, then projects into utmZone.
   */
  public static ArrayList<Double> wgs84GeoToEtrsUtm(double inbound_x, double inbound_y, int utmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    wgs84Converter.geographicToGeocentric(inbound_coordinates,0,interm_coordinates_0,0,count,false);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // The intermediate ETRS lon/lat buffer has two slots.
    etrsConverter.geocentricToGeographic(interm_coordinates_0, 0, outbound_coordinates,0,count);
    
    // The returned list is seeded with three zeros, not two. Callers such as
    // sphericalMercatorToLambert and etrsUtmRelocate read only indices 0 and 1.
    ArrayList<Double> outbound_coordinates_0 = new ArrayList<Double>();
    outbound_coordinates_0.add(0.0);
    outbound_coordinates_0.add(0.0);
    outbound_coordinates_0.add(0.0);
    // An unsupported zone falls back to zone 30 here as well.
    etrsUtmProjection(utmZone).projectArray(outbound_coordinates,0,outbound_coordinates_0,0,count,"UTM");
    
    return outbound_coordinates_0;
  }

  /**
   * transformCoordinates uses this method for EPSG:4230 to EPSG:27572. x/y are read as ED50
   * lon/lat, shifted to ETRS and then to Paris in geocentric space, read back on the Paris
   * ellipsoid and projected to Lambert.
   */
  public static ArrayList<Double> parisGeoToLambert(double inbound_x, double inbound_y) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // The first conversion uses the ED50 ellipsoid, so the input must be ED50 degrees.
    ed50Converter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0, count,false);
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    ed50ToEtrsHelmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // Chaining the two matrices in geocentric space avoids a trip back to lon/lat between them.
    // The order matters: ED50 to ETRS first, then ETRS to Paris.
    etrsToParisHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);
    
    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    lambertDatumConverter.geocentricToGeographic(interm_coordinates_2, 0, interm_coordinates_3,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    lambertProjection.projectArray(interm_coordinates_3, 0, outbound_coordinates,0,count,"LAMBERT");
    
    return outbound_coordinates;
  }
  
  /**
   * transformCoordinates uses this method for EPSG:258xx to EPSG:4326, and
   * wgs84UtmToSphericalMercator calls it too. It unprojects ETRS UTM and reads the ETRS geocentric
   * point back on the WGS84 ellipsoid, with no Helmert step.
   */
  public static ArrayList<Double> parisUtmToEtrsGeo(double inbound_x, double inbound_y, int utmZone) {
    
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    etrsUtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    boolean invert_lat=false;
    etrsConverter.geographicToGeocentric(interm_coordinates_0,0,interm_coordinates_1,0,count,invert_lat);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // The output is WGS84 lon/lat, produced only by the ellipsoid swap.
    wgs84Converter.geocentricToGeographic(interm_coordinates_1, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }

  /**
   * ETRS lon/lat to Lambert easting/northing through ETRS geocentric, etrsToParisHelmert and the
   * Paris ellipsoid. It is the same chain as wgs84GeoToLambert, except that the first converter is
   * ETRS.
   */
  public static ArrayList<Double> etrsGeoToLambert(double inbound_x, double inbound_y) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    etrsConverter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0, count, false);
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    etrsToParisHelmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    lambertDatumConverter.geocentricToGeographic(interm_coordinates_1, 0, interm_coordinates_2,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    lambertProjection.projectArray(interm_coordinates_2, 0, outbound_coordinates,0,count,"LAMBERT");
    
    return outbound_coordinates;
  }
  

  /**
   * transformCoordinates uses this method for EPSG:230xx to EPSG:4258. It unprojects with the ED50
   * definition, converts to ED50 geocentric, applies ed50ToEtrsHelmert and returns ETRS lon/lat,
   * with no Lambert step.
   */
  public static ArrayList<Double> etrsUtmToLambert(double inbound_x, double inbound_y, int utmZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();    
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    ed50UtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0, count,"UTM");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    ed50Converter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1, 0, count,false);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();    
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    ed50ToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // The result is ETRS lon/lat, read on the ETRS ellipsoid from the shifted geocentric point.
    etrsConverter.geocentricToGeographic(interm_coordinates_2, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }

  /**
   * Lambert to WGS84 lon/lat. It unprojects to Paris-ellipsoid lon/lat, converts to geocentric,
   * applies parisToEtrsHelmert and reads back on the WGS84 ellipsoid.
   */
  public static ArrayList<Double> lambertToWgs84Geo(double inbound_x, double inbound_y) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();    
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // Unprojection must come first, because lambertDatumConverter expects lon/lat on the Paris
    // ellipsoid.
    lambertProjection.unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"LAMBERT");

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();    
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    lambertDatumConverter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,false);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();    
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // This is the reverse of the ETRS-to-Paris step used by the Lambert projection paths. Its
    // translation negates that of etrsToParisHelmert.
    parisToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    wgs84Converter.geocentricToGeographic(interm_coordinates_2, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }
  
  /**
   * ED50 UTM to WGS84 lon/lat. It unprojects with the ED50 zone, converts to geocentric, applies
   * ed50ToEtrsHelmert and reads back on the WGS84 ellipsoid. ed50UtmToSphericalMercator builds on
   * it.
   */
  public static ArrayList<Double> ed50UtmToWgs84Geo(double inbound_x, double inbound_y, int utmZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();    
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    ed50UtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();    
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    ed50Converter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,false);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();    
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    ed50ToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    wgs84Converter.geocentricToGeographic(interm_coordinates_2, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }
  
  /**
   * Lambert to ED50 lon/lat. The Paris-ellipsoid geocentric point is shifted first to ETRS and
   * then to ED50, and is read back on the ED50 ellipsoid.
   */
  public static ArrayList<Double> lambertToEd50Geo(double inbound_x, double inbound_y) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();    
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    lambertProjection.unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"LAMBERT");

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();    
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    lambertDatumConverter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,false);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();    
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // Each Helmert step writes into a fresh three-slot buffer, so no step overwrites its own
    // input.
    parisToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);

    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();    
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    // The second shift takes the ETRS geocentric values produced by the first one. The two steps
    // only make sense in this order.
    etrsToEd50Helmert.transform(interm_coordinates_2,0,interm_coordinates_3,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_3, 0, outbound_coordinates, 0, count);
    
    return outbound_coordinates;
  }

  /**
   * transformCoordinates uses this method for EPSG:4258 to EPSG:230xx. It reads x/y as ETRS
   * lon/lat, converts to geocentric, applies etrsToEd50Helmert, reads back ED50 lon/lat and
   * projects with the ED50 zone. No Lambert step is involved.
   */
  public static ArrayList<Double> lambertToEtrsUtm(double inbound_x, double inbound_y, int utmZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();    
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    // The input goes to etrsConverter directly, so x/y must be degrees, not Lambert metres.
    etrsConverter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0,count,false);

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();    
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    etrsToEd50Helmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();    
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_1, 0, interm_coordinates_2,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    // The ED50 definition matches the ED50 lon/lat produced by the previous step.
    ed50UtmProjection(utmZone).projectArray(interm_coordinates_2, 0, outbound_coordinates,0,count,"UTM");
    
    return outbound_coordinates;
  }
  
  /**
   * Lambert to ETRS lon/lat. It unprojects onto the Paris ellipsoid, goes to geocentric, applies
   * parisToEtrsHelmert and reads back on the ETRS ellipsoid. It is the same chain as
   * lambertToWgs84Geo, except for the final converter.
   */
  public static ArrayList<Double> lambertToEtrsGeo(double inbound_x, double inbound_y) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();    
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    lambertProjection.unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"LAMBERT");

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();    
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    lambertDatumConverter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,false);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();    
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    parisToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    etrsConverter.geocentricToGeographic(interm_coordinates_2, 0, outbound_coordinates,0,count);
    
    return outbound_coordinates;
  }
  
  /**
   * transformCoordinates uses this method for EPSG:4326 to EPSG:230xx. It reads x/y as WGS84
   * lon/lat, applies etrsToEd50Helmert in geocentric space, reads back ED50 lon/lat and projects
   * into the ED50 zone.
   */
  public static ArrayList<Double> etrsGeoToEd50Utm(double inbound_x, double inbound_y, int utmZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();    
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    boolean invert_lat=false;
    // Starting from the WGS84 ellipsoid matches the EPSG:4326 source, and the ETRS-to-ED50 matrix
    // then works in the frame shared by ETRS and WGS84.
    wgs84Converter.geographicToGeocentric(inbound_coordinates, 0, interm_coordinates_0,0,count,invert_lat);

    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();    
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    etrsToEd50Helmert.transform(interm_coordinates_0,0,interm_coordinates_1,0,count);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();    
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_1, 0, interm_coordinates_2, 0, count);

    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    ed50UtmProjection(utmZone).projectArray(interm_coordinates_2, 0, outbound_coordinates,0,count,"UTM");

    return outbound_coordinates;
  }
  
  /**
   * Inverts spherical Mercator with closed formulas and no datum step. Callers treat the result as
   * WGS84 lon/lat, in that order.
   */
  public static ArrayList<Double> sphericalMercatorToWgs84Geo(double x, double y) {
    
    // Both axes are scaled linearly so that 20037508.34 metres maps to 180. For example, x =
    // 10018754.17 gives lon 90.
    double lon = (x/20037508.34)*180;  
    double lat = (y/20037508.34)*180;  
    // This is the spherical inverse Mercator formula applied to the scaled northing. y = 0 gives
    // exp(0) = 1, atan(1) = pi/4, and so 2*pi/4 - pi/2 = 0 degrees latitude.
    lat= (180/Math.PI)*
    (2*Math.atan(Math.exp(lat*Math.PI/180))-Math.PI/2);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(lon);
    outbound_coordinates.add(lat);
    
    return outbound_coordinates;
  }
  
  /**
   * ED50 UTM to Lambert. The steps are unproject ED50, geocentric, ed50ToEtrsHelmert,
   * etrsToParisHelmert, read back on the Paris ellipsoid, then lambertProjection.
   */
  public static ArrayList<Double> ed50UtmToLambert(double inbound_x, double inbound_y, int utmZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    ed50UtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    ed50Converter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,false);
    
    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    ed50ToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);

    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    // The ED50-to-ETRS and ETRS-to-Paris shifts are chained in geocentric space, in the same order
    // as in parisGeoToLambert.
    etrsToParisHelmert.transform(interm_coordinates_2,0,interm_coordinates_3,0,count);
    
    ArrayList<Double> interm_coordinates_4 = new ArrayList<Double>();
    interm_coordinates_4.add(0.0);
    interm_coordinates_4.add(0.0);
    // lambertDatumConverter, not etrsConverter, reads the point back, so the lon/lat is on the
    // ellipsoid the Lambert projection expects.
    lambertDatumConverter.geocentricToGeographic(interm_coordinates_3, 0, interm_coordinates_4,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    lambertProjection.projectArray(interm_coordinates_4, 0, outbound_coordinates,0,count,"LAMBERT");
    
    return outbound_coordinates;
  }
  
  /**
   * Forward spherical Mercator on lon/lat degrees, with x as longitude and y as latitude. No datum
   * step is applied.
   */
  public static ArrayList<Double> geoToSphericalMercator(double x, double y) {
    
    // Longitude scales linearly. x = 180 gives 20037508.34 and x = 90 gives 10018754.17.
    double lon = x*20037508.34/180;
    // ln(tan((90 + lat) * pi / 360)) is the Mercator ordinate in radians, and dividing by pi/180
    // turns it into degrees. lat = 0 gives tan(pi/4) = 1 and so ln = 0. At lat = -90, tan(0) = 0
    // and the log is negative infinity. At lat = 90 the tangent is only very large, because pi/2
    // is not exact in double.
    double lat = Math.log(Math.tan( (90+y)*Math.PI/360 ))
    /(Math.PI/180);
    // The degree-scale ordinate is mapped to metres with the same factor used for longitude.
    lat = lat * 20037508.34/180;
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();    
    outbound_coordinates.add(lon);
    outbound_coordinates.add(lat);
    
    return outbound_coordinates;
  }

  /**
   * transformCoordinates uses this method for EPSG:258xx to EPSG:27572. It unprojects ETRS UTM,
   * converts to ETRS geocentric, applies etrsToParisHelmert, reads back on the Paris ellipsoid and
   * projects with lambertProjection, so the result is Lambert easting/northing.
   */
  public static ArrayList<Double> etrsUtmToLambertGeo(double x, double y, int utmZone) {
    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(x);
    inbound_coordinates.add(y);
    int count = 1;
    
    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    etrsUtmProjection(utmZone).unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"UTM");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    etrsConverter.geographicToGeocentric(interm_coordinates_0,0,interm_coordinates_1,0,count,false);

    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    // The ETRS-to-Paris translation is applied in geocentric metres, between the two ellipsoid
    // conversions.
    etrsToParisHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);
    
    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    lambertDatumConverter.geocentricToGeographic(interm_coordinates_2, 0, interm_coordinates_3,0,count);

    ArrayList<Double> outbound_coordinates_0 = new ArrayList<Double>();
    outbound_coordinates_0.add(0.0);
    outbound_coordinates_0.add(0.0);
    lambertProjection.projectArray(interm_coordinates_3, 0, outbound_coordinates_0,0,count,"LAMBERT");
    
    return outbound_coordinates_0;
  }

  /**
   * transformCoordinates uses this method for EPSG:27572 to EPSG:230xx. It unprojects Lambert onto
   * the Paris ellipsoid, chains parisToEtrsHelmert and etrsToEd50Helmert, reads back ED50 lon/lat
   * and projects into the ED50 zone.
   */
  public static ArrayList<Double> lambertToUtm(double inbound_x, double inbound_y, int utmZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    lambertProjection.unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"LAMBERT");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    lambertDatumConverter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,false);
    
    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    parisToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);

    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    // The second shift runs on the ETRS geocentric values from the first one, so the point reaches
    // ED50 without an intermediate lon/lat.
    etrsToEd50Helmert.transform(interm_coordinates_2,0,interm_coordinates_3,0,count);
    
    ArrayList<Double> interm_coordinates_4 = new ArrayList<Double>();
    interm_coordinates_4.add(0.0);
    interm_coordinates_4.add(0.0);
    ed50Converter.geocentricToGeographic(interm_coordinates_3, 0, interm_coordinates_4,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    ed50UtmProjection(utmZone).projectArray(interm_coordinates_4, 0, outbound_coordinates,0,count,"UTM");
    
    return outbound_coordinates;
  }

  /**
   * transformCoordinates uses this method for EPSG:27572 to EPSG:258xx. It unprojects Lambert,
   * converts to Paris geocentric, applies parisToEtrsHelmert, reads back ETRS lon/lat and projects
   * with the ETRS zone.
   */
  public static ArrayList<Double> lambertToEd50Utm(double inbound_x, double inbound_y, int utmZone) {

    ArrayList<Double> inbound_coordinates = new ArrayList<Double>();
    inbound_coordinates.add(inbound_x);
    inbound_coordinates.add(inbound_y);
    int count = 1;

    ArrayList<Double> interm_coordinates_0 = new ArrayList<Double>();
    interm_coordinates_0.add(0.0);
    interm_coordinates_0.add(0.0);
    lambertProjection.unprojectArray(inbound_coordinates, 0, interm_coordinates_0,0,count,"LAMBERT");
    
    ArrayList<Double> interm_coordinates_1 = new ArrayList<Double>();
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    interm_coordinates_1.add(0.0);
    lambertDatumConverter.geographicToGeocentric(interm_coordinates_0, 0, interm_coordinates_1,0,count,false);
    
    ArrayList<Double> interm_coordinates_2 = new ArrayList<Double>();
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    interm_coordinates_2.add(0.0);
    parisToEtrsHelmert.transform(interm_coordinates_1,0,interm_coordinates_2,0,count);
    
    ArrayList<Double> interm_coordinates_3 = new ArrayList<Double>();
    interm_coordinates_3.add(0.0);
    interm_coordinates_3.add(0.0);
    // ETRS lon/lat here is what the ETRS projection on the next step expects.
    etrsConverter.geocentricToGeographic(interm_coordinates_2, 0, interm_coordinates_3,0,count);
    
    ArrayList<Double> outbound_coordinates = new ArrayList<Double>();
    outbound_coordinates.add(0.0);
    outbound_coordinates.add(0.0);
    etrsUtmProjection(utmZone).projectArray(interm_coordinates_3, 0, outbound_coordinates,0,count,"UTM");
    
    return outbound_coordinates;
  }

  /**
   * Spherical Mercator to ETRS UTM in utmZone. It inverts Mercator to WGS84 lon/lat, then calls
   * wgs84GeoToEtrsUtm, whose returned list has three slots.
   */
  public static ArrayList<Double> sphericalMercatorToLambert(double x, double y, int utmZone) {
    ArrayList<Double> wgs84GeoCoordinates = sphericalMercatorToWgs84Geo(x, y);
    return wgs84GeoToEtrsUtm(
        wgs84GeoCoordinates.get(0),
        wgs84GeoCoordinates.get(1),
        utmZone
        );
  }

  /**
   * ED50 UTM to spherical Mercator, through WGS84 lon/lat from ed50UtmToWgs84Geo.
   */
  public static ArrayList<Double> ed50UtmToSphericalMercator(double x, double y, int utmZone) {
      ArrayList<Double> wgs84GeoCoordinates = ed50UtmToWgs84Geo(x, y, utmZone);
      return geoToSphericalMercator(
          wgs84GeoCoordinates.get(0),
          wgs84GeoCoordinates.get(1)
          );
    }

  /**
   * ETRS UTM to spherical Mercator. parisUtmToEtrsGeo supplies WGS84 lon/lat, and the forward
   * Mercator formulas follow.
   */
  public static ArrayList<Double> wgs84UtmToSphericalMercator(double x, double y, int utmZone) {
      ArrayList<Double> wgs84GeoCoordinates = parisUtmToEtrsGeo(x, y, utmZone);
      return geoToSphericalMercator(
          wgs84GeoCoordinates.get(0),
          wgs84GeoCoordinates.get(1)
          );
    }

  /**
   * transformCoordinates uses this method for EPSG:4258 to EPSG:900913 and passes -1 as the zone.
   * x/y go to etrsGeoToWgs84Geo as ETRS lon/lat and then to the Mercator formulas.
   */
  public static ArrayList<Double> etrsUtmToSphericalMercator(double x, double y, int utmZone) {
      ArrayList<Double> wgs84GeoCoordinates = etrsGeoToWgs84Geo(x, y);
      return geoToSphericalMercator(
          wgs84GeoCoordinates.get(0),
          wgs84GeoCoordinates.get(1)
          );
    }
  
  /**
   * Spherical Mercator to ETRS lon/lat. It inverts to WGS84 lon/lat, then swaps ellipsoids through
   * wgs84GeoToEtrsGeo.
   */
  public static ArrayList<Double> sphericalMercatorToEtrsGeo(double x, double y, int srid) {
      ArrayList<Double> wgs84GeoCoordinates = sphericalMercatorToWgs84Geo(x, y);
      return wgs84GeoToEtrsGeo(wgs84GeoCoordinates.get(0),wgs84GeoCoordinates.get(1));
  }

  /**
   * transformCoordinates uses this method for EPSG:4230 to EPSG:900913. x/y go through
   * ed50GeoToWgs84Geo as ED50 lon/lat, and the resulting WGS84 lon/lat feeds the forward Mercator
   * formulas.
   */
  public static ArrayList<Double> wgs84GeoToSphericalMercator(double x, double y, int srid) {
      ArrayList<Double> wgs84GeoCoordinates = ed50GeoToWgs84Geo(x, y);
      return geoToSphericalMercator(
              wgs84GeoCoordinates.get(0),
              wgs84GeoCoordinates.get(1)
              );       
  }

  /**
   * Spherical Mercator to ED50 lon/lat. It inverts to WGS84 lon/lat, then applies
   * wgs84GeoToEd50Geo's geocentric ETRS-to-ED50 shift.
   */
  public static ArrayList<Double> sphericalMercatorToEd50Geo(double x, double y, int srid) {
      ArrayList<Double> wgs84CoordinateList = sphericalMercatorToWgs84Geo(x,y);
      return wgs84GeoToEd50Geo(wgs84CoordinateList.get(0),wgs84CoordinateList.get(1));
  }


}
