package com.android.gsl_map_lib.tool;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**<p>
 * This class represents tools that have an image view attached to them 
 * (such as a button).
 * </p>
 * <p>
 * The image view is added to the parent view given to "setParentView", which
 * is called automatically when the tool is assigned to a map with a main view.
 * </p>
 * 
 */
public class GraphicTool extends Tool {
	
	/* Random id assigned to the image view. */
	private int viewId;
	/**
	 * -1 means no image yet; setParentView creates nothing until a resource id above zero is set.
	 */
	private int resourceId = -1;
	private RelativeLayout.LayoutParams layoutParams;
	protected ImageView imageView;
	
	public GraphicTool(){
		// Both constructors set wasActivated to true.
		wasActivated = true;
		initViewId();
	}
	
	public GraphicTool(int resourceId, Control control, RelativeLayout.LayoutParams params){
		wasActivated = true;
		initViewId();
		this.layoutParams = params;
		setResource(resourceId);
		addControl(control);
	}
	
	private void initViewId(){
		// Gives a pseudo-random id in 0..9999999; two tools may get the same id.
		viewId = (int) (Math.random() * 10000000);
	}

	private void applyResource(){
		imageView.setImageResource(resourceId);
	}
	
	/**
	 * Sets the map's main view as tool's parent view through its "setParentView" method
	 */
	@Override
	public void asignToMap(Map map){
		super.asignToMap(map);
		// If the map has no main view yet, no image view is created here.
		if (map.getMainView() != null){
			setParentView(map.getMainView());
		}
	}

	public ImageView getImageView(){
		return imageView;
	}
	
    /**
     * Sets a new parent view to the tool.<br />
     * It creates the imageview and adds it to the given ViewGroup.
     * @param parentView View to be used as the tool's parent view.
     * @return false if no image resource has been set.
     */
	public boolean setParentView(ViewGroup parentView){
		boolean result = true;
		// Resource ids of zero or below create no image view and return false.
		if (resourceId > 0){
			imageView = new ImageView(parentView.getContext());
			if (viewId > -1){
				imageView.setId(viewId);
			}
			if (layoutParams != null){
				imageView.setLayoutParams(layoutParams);
			} else {
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
			if (parentView != null && imageView != null){
				parentView.addView(imageView);
			}
			
			// Applies the image directly, since setResource only does so once imageView exists.
			imageView.setImageResource(resourceId);
			imageView.setAdjustViewBounds (true);
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Stores the id even before the view exists, so it is applied when setParentView runs.
	 */
	public void setResource(int resource){
		this.resourceId = resource;
		if (imageView != null){
			applyResource();
		}
	}

}
