package com.android.gsl_map_lib.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/**
 * An automatic class that provides button functionality many tools can use in order
 * to make their usage easier
 * 
 */
public class Button extends GraphicTool implements ActionListener{
	
	protected Integer stableImageResource = null;
	protected Integer selectedImageResource = null;
	protected Integer spareResource = null;
	protected boolean activated = false;
	protected boolean spareFlag = false;
	
	/**
	 * The no-argument form leaves both image resources null, so
	 * onControlActivate/onControlDeactivate must not run before they are set.
	 */
	public Button(){}
	
	public Button(int resource, int selectedResource, Control control, RelativeLayout.LayoutParams params){
		super(resource, control, params);
		setStableImageResource(resource);
		setSelectedImageResource(selectedResource);
	}
	
	@Override
	public boolean actionPerformed(Event sender){
		if (sender.getType() == "tabselected"){
			
		} else if (sender.getType() == "tabunselected"){
			if (isControlActivated()){
				deactivateControls();
			}
		}
		return false;
	}
	
	/**
	 * Lets each linked control that is not yet active prepare itself on touch-down, before onClick
	 * activates it on touch-up.
	 */
	public void onBeforeClick(){
		int i = 0;
		int controlCount = controls.size();
		while (i < controlCount) {
			Control control = controls.get(i);
			
			if (control != null && !control.isActivated()) {
				control.onBeforeActivate();
			}
			i++;
		}
	}
	
	/**
	 * It activates or deactivates all controls linked to current one
	 */
	public void onClick() {
		int i = 0;
		int controlCount = controls.size();
		while (i < controlCount) {
			Control control = controls.get(i);
			
			if (control != null) {
				// Only an active toggle that is not an excluder is switched off; every other
				// control is (re)activated, so a plain button activates on each click.
				if ((control.isToggle() && !control.isExcluder() && control.isActivated())) {
					deactivateControl(i);
				} else {
					activateControl(i);
				}
			}
			i++;
		}
	}
	
	/**
	 * It changes button image to "selected" one
	 */
	@Override
	public void onControlActivate(){
		setResource(selectedImageResource);
		activated = true;
	}
	
	/**
	 * It changes button image to "stable" one
	 */
	@Override
	public void onControlDeactivate(){
		setResource(stableImageResource);
		activated = false;
	}
	
	/**
	 * Sets a new parent view to the tool.
	 * It attaches the touch handling to the imageview created by its parent's method.
	 * @param parentView View to be used as the button's parent view.
	 */
	@Override
	public boolean setParentView(ViewGroup parentView){
		if (super.setParentView(parentView)){
			// The listener is attached only when the parent created the image view, which needs a
			// resource id above zero.
			imageView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                	if (event.getAction() == MotionEvent.ACTION_DOWN){
                		if (enabled){
                        	onBeforeClick();
                			// Shows the selected image while pressed; ACTION_UP restores the
                			// stable image before onClick may switch it again through control
                			// activation.
                			setResource(selectedImageResource);        			
                		}
                	} else if (event.getAction() == MotionEvent.ACTION_UP){
                		if (enabled){
                    		setResource(stableImageResource);
                        	onClick();                			
                		}
                    }
                	// Consumes every touch so that ACTION_UP is delivered after ACTION_DOWN.
                	return true;
                }
            });
			
			return true;
		}
		return false;
	}
	
	public void setSelectedImageResource (int resource){
		this.selectedImageResource = resource;
		// Swaps the visible image at once only while the control is active; otherwise the new
		// image appears on the next activation.
		if (isControlActivated()){
			setResource(resource);
		}
	}
	
	public void setStableImageResource (int resource){
		this.stableImageResource = resource;
		// The stable image shows while the control is not active
		if (!isControlActivated()){
			setResource(resource);
		}
	}
}
