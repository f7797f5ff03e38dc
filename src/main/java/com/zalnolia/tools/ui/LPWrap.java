/*
 * A Component with no real view, shared as one lazily created instance through double-checked
 * locking on a volatile field.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;

public class LPWrap extends Component {
	
	private static volatile LPWrap singleton;
	
	public static final LPWrap instance() {
		if (singleton == null) {
			synchronized (LPWrap.class) {
				if (singleton == null) {
					singleton = new LPWrap();
				}
			}
		}
		return singleton;
	}

	@Override
	public void initRealView(Activity activity, String address) {
	}

	@Override
	public void mouldW() throws Exception{
	}
}
