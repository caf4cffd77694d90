/*
 * A RelativeLayout that also stores a toggle flag as VISIBLE or HIDDEN. The flag starts at 0,
 * which equals HIDDEN, and setVisible only records it without changing the view's actual
 * visibility.
 */
package com.melvolin.halfordsbikemiles.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutWithToggle extends RelativeLayout {

    
    public static int VISIBLE = 1;
    public static int HIDDEN = 0;
    
    /**
     * Independent of View.getVisibility().
     */
    private int visible;
   
	public RelativeLayoutWithToggle(Context con) {
		super(con);
	}
	
	public RelativeLayoutWithToggle(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	}
	
	public int getVisible(){
		return visible;
	}
	
	public void setVisible( boolean visible){
		if(visible)
			this.visible = VISIBLE;
		else
			this.visible = HIDDEN;
	}
	

	public boolean isVisible(){
		if(this.visible == VISIBLE)
			return true;
		else
			return false;
	}

}
