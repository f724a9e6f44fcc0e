/*
 * Returns one cached ButtonContextMenuInfo as its context-menu info, so a context-menu handler can
 * cast the menuInfo it receives and call getSource to get the button that opened the menu.
 */
package com.cyrivio.draico.jlex;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.ContextMenu;

public class ContButton extends AppCompatButton {
	
	/**
	 * An inner class, so each instance also holds a reference to the button that created it.
	 */
	public class ButtonContextMenuInfo implements ContextMenu.ContextMenuInfo
	{
		private ContButton btn;

		public ContButton getSource() {
			return btn;
		}
		
		ButtonContextMenuInfo(ContButton b) {
			btn = b;
		}
	}
	
	private ButtonContextMenuInfo bcmi;  // Cache a single Context Menu Info for this Button.
	
	public ContButton(Context ctxt) {
		super(ctxt);
		bcmi = new ButtonContextMenuInfo(this);
	}
	
	public ContButton(Context ctxt, AttributeSet attr) {
		super(ctxt, attr);
		bcmi = new ButtonContextMenuInfo(this);
	}

	public ContButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		bcmi = new ButtonContextMenuInfo(this);
	}
	
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return bcmi;
	}
}
