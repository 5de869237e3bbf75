/*
 * 4x2 widget variant: gives SWAppWidgetProvider its layout and does nothing when local data is
 * invalidated.
 */
package com.pelrodex.seawolf.widget;

import com.pelrodex.seawolf.R;

public class SWAppWidgetProvider4X2 extends SWAppWidgetProvider {

	@Override
	protected int getLayoutID() {
		return R.layout.seawolf_appwidget_4x2;
	}

    @Override
    public void onLocalDataInvalidated() {
    }
}
