package com.android.gsl_map_lib.geometry;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * Geometry made of other geometries; most operations loop over the components in list order and
 * pass the call on to each.
 */
public class Collection extends Geometry {

	/**
	 * Created in every constructor, so it is never null; addComponent skips null entries.
	 */
	protected ArrayList<Geometry> components;
	ArrayList<String> tags = null;

	/**
	 * Collection constructor.
	 */
	public Collection() {
		super();

		components = new ArrayList<Geometry>();

		initialize();
	}

	/**
	 * Collection constructor.
	 * 
	 * @param proj
	 *            - String containing projection used by the collection
	 */
	public Collection(String proj) {
		super(proj);

		components = new ArrayList<Geometry>();

		initialize();
	}

	/**
	 * Collection constructor.
	 * 
	 * @param geoms
	 *            - ArrayList<Geometry> containing the geometries used
	 */
	public Collection(ArrayList<Geometry> geoms) {
		super();

		components = new ArrayList<Geometry>();

		if (geoms != null)
			addComponents(geoms);

		initialize();
	}

	/**
	 * Collection constructor.
	 * 
	 * @param geoms
	 *            - ArrayList<Geometry> containing the geometries used
	 * @param proj
	 *            - String containing projection used by the collection
	 */
	public Collection(ArrayList<Geometry> geoms, String proj) {
		super(proj);

		components = new ArrayList<Geometry>();

		if (geoms != null)
			addComponents(geoms);

		initialize();
	}

	/**
	 * Initialize the collection fields.
	 */
	@Override
	protected void initialize() {
		visible = true;
	}

	/**
	 * Adds the specified geometry to the collection.
	 * 
	 * @param geom
	 *            - Geometry
	 * @return boolean - always false.
	 */
	public boolean addComponent(Geometry geom) {
		if (geom != null) {
			components.add(geom);
		}
		// Returns false even when the geometry was added, so callers cannot use the result to tell
		// whether the add happened.
		return false;
	}

	/**
	 * Adds the specified geometries to the collection.
	 * 
	 * @param geoms
	 *            - ArrayList<Geometry> containing the geometries
	 */
	public void addComponents(ArrayList<Geometry> geoms) {
		// geoms must not be null; the constructors check this before calling, direct callers must
		// do it themselves.
		int i, len = geoms.size();

		for (i = 0; i < len; ++i) {
			addComponent(geoms.get(i));
		}

	}

	/**
	 * Recalculate the collection bounds.
	 */
	@Override
	public void calculateBounds() {

		// Reset first so an empty collection ends up with null bounds instead of stale ones.
		bounds = null;

		if (components.size() > 0) {
			// The first component seeds the bounds and each later one only widens them.
			setBounds(components.get(0).getBounds());

			for (int i = 1, len = components.size(); i < len; ++i) {
				expandBounds(components.get(i).getBounds());
			}
		}
	}

	/**
	 * Transform the Collection and its components to the given projection.
	 * 
	 * @param toProjection
	 *            - the new projection
	 */
	@Override
	public void changeProjection(String toProjection) {
		super.changeProjection(toProjection);
		for (int i = 0, len = components.size(); i < len; ++i) {
			components.get(i).changeProjection(toProjection);
		}
	}

	/**
	 * Clone the Collection geometry.
	 * 
	 * @return the clone Collection object.
	 */
	@Override
	public Collection clone() {

		String proj = null;
		// A collection without a projection is cloned as EPSG:4326.
		proj = (projection != null ? new String(projection) : "EPSG:4326");

		return new Collection(cloneComponents(components), proj);
	}

	/**
	 * Clone the components on the Collection geometry.
	 * 
	 * @param geoms
	 *            - ArrayList<Geometry> of geometries to clone
	 * @return ArrayList<Geometry> of the cloned geometries
	 */
	public ArrayList<Geometry> cloneComponents(ArrayList<Geometry> geoms) {
		ArrayList<Geometry> aux = new ArrayList<Geometry>();

		for (int i = 0, len = geoms.size(); i < len; ++i) {
			// Each component is cloned through its own clone(), so the copy does not share
			// geometries with this collection.
			aux.add(geoms.get(i).clone());
		}

		return aux;
	}

	/**
	 * Determine if the input geometry is contained in every component of this
	 * geometry.
	 * 
	 * @param ref
	 *            - Geometry
	 * @return boolean - true if input geometry is contained; false otherwise.
	 */
	@Override
	public boolean contains(Geometry ref) {

		int i, len = components.size();
		// An empty collection contains nothing; the loop stops at the first component that does
		// not contain ref.
		boolean in = len > 0 ? true : false;

		for (i = 0; in && i < len; ++i) {
			in = components.get(i).contains((Geometry) ref);
		}

		return in;
	}

	/**
	 * Determine if the input geometry is contained in every component of this
	 * geometry.
	 * 
	 * @param ref
	 *            - Geometry
	 * @param tolerance
	 *            - the maximum distance to be considered as contained
	 * @return boolean - true if input geometry is contained; false otherwise.
	 */
	@Override
	public boolean contains(Geometry ref, double tolerance) {
		int i, len = components.size();
		boolean in = len > 0 ? true : false;

		for (i = 0; in && i < len; ++i) {
			in = components.get(i).contains(ref, tolerance);
		}

		return in;
	}

	/**
	 * Destroy this geometry.
	 */
	@Override
	public void destroy() {
		// Only empties the list; the removed components are not destroyed.
		components.clear();
	}

	/**
	 * Calculate the distance between this geometry and the input geometry.
	 * 
	 * @param ref
	 *            - Geometry used as reference
	 * @return double - distance in the map units
	 */
	@Override
	public Double distanceTo(Geometry ref) {
		// Stays null for an empty collection, so unboxing the result would throw.
		Double distance = null;
		for (int i = 0, len = components.size(); i < len; ++i) {
			double d = components.get(i).distanceTo(ref);
			if (distance == null || d < distance) {
				distance = d;
				// No distance can be below zero, so the scan stops early.
				if (distance == 0)
					return distance;
			}
		}

		return distance;
	}

	/**
	 * Draw the geometry on the map canvas.
	 */
	@Override
	public void draw(android.graphics.Canvas canvas, Map m, Paint p, int padx, int pady) {

		for (int i = 0, l = components.size(); i < l; ++i) {
			components.get(i).draw(canvas, m, p, padx, pady);
		}

	}

	@Override
	public void draw(android.graphics.Canvas canvas, Map m, Paint p, Matrix transformation) {
		for (int i = 0, l = components.size(); i < l; ++i) {
			components.get(i).draw(canvas, m, p, transformation);
		}
	}

	/**
	 * Draw the geometry on the map canvas.
	 */
	@Override
	public void draw(android.graphics.Canvas canvas, Map m, Paint p, Marker mk, int padx, int pady) {

		for (int i = 0, l = components.size(); i < l; ++i) {
			components.get(i).draw(canvas, m, p, mk, padx, pady);
		}

	}

	/**
	 * Draw the geometry on the map canvas.
	 */
	@Override
	public void draw(android.graphics.Canvas canvas, Map m, Paint p, Marker mk, Matrix transformation) {
		for (int i = 0, l = components.size(); i < l; ++i) {
			components.get(i).draw(canvas, m, p, mk, transformation);

		}
	}

	/**
	 * Get the geometry area.
	 * 
	 * @return area - the sum of the component areas.
	 */
	@Override
	public double getArea() {
		double area = 0.0;

		for (int i = 0, len = components.size(); i < len; ++i) {
			area += components.get(i).getArea();
		}

		return area;
	}

	/**
	 * Get the geometry centroid.
	 * 
	 * @return geometry Point
	 */
	@Override
	public Point getCentroid() {
		// The centroid is the first component's own centroid, not one combined over all
		// components.
		if (components.size() == 0) {
			return null;
		} else {
			return components.get(0).getCentroid();
		}
	}

	/**
	 * Get a specific geometry.
	 * 
	 * @param num
	 *            - position of the component
	 * @return Geometry
	 */
	public Geometry getComponent(int num) {
		return components.get(num);
	}

	/**
	 * Get the geometries from the Collection.
	 * 
	 * @return ArrayList<Geometry> holding the geometries
	 */
	public ArrayList<Geometry> getComponents() {
		// Returns the live list; changes made through it alter this collection without
		// recalculating bounds.
		return components;
	}

	/**
	 * Get the number of geometries from the Collection.
	 * 
	 * @return int - the number of geometries
	 */
	public int getNumComponents() {
		return components.size();
	}

	/**
	 * Get the vertices (points) of the geometry.
	 * 
	 * @param nodes
	 *            - passed on to every component
	 * @return ArrayList<Point> of the vertices of all components.
	 */
	@Override
	public ArrayList<Point> getVertices(Boolean nodes) {

		ArrayList<Point> vertices = new ArrayList<Point>();

		for (int i = 0, len = components.size(); i < len; ++i) {
			vertices.addAll(components.get(i).getVertices(nodes));
		}

		return vertices;
	}

	/**
	 * Determine if the input geometry is intersected by this geometry.
	 * 
	 * @param ref
	 *            - Geometry
	 * @param tolerance
	 *            - the maximum distance to be considered an intersection
	 * @return boolean - true if input geometry is intersected; false otherwise.
	 */
	@Override
	public boolean intersects(Geometry ref, double tolerance) {

		int i, len = components.size();

		// False for an empty collection; the loop stops at the first intersecting component.
		boolean in = false;

		for (i = 0; i < len; ++i) {

			in = components.get(i).intersects(ref, tolerance);

			if (in) {
				break;
			}
		}

		return in;
	}

	/**
	 * Return a description of this geometry.
	 * 
	 * @return String containing a description of the geometry
	 */
	@Override
	public String toString() {
		String geom = super.toString();

		geom += "{";

		for (int i = 0, len = components.size(); i < len; ++i) {
			if (i > 0) {
				geom += ", ";
			}

			geom += components.get(i).toString();
		}

		geom += "}";

		return geom;
	}
}
