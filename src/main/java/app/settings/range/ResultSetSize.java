/*
 * Singleton count setting with no unit, created lazily through a holder class. It passes 3, 3 and
 * 8 to the parent and formats values as bare numbers.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class ResultSetSize extends IntRangeSetting {

	public static final class ResultSetSizeHolder {
		public static final ResultSetSize instance = new ResultSetSize();
	}
	
	public static ResultSetSize getInstance() {
		return ResultSetSizeHolder.instance;
	}

	public final String prefsKey = null;
	public final String prefsKeyAlt = null;
	
	private ResultSetSize() {
		super
		(
			3,
			3,
			8
		);

		configure(prefsKey, prefsKeyAlt, "", R.string.SizeResultSetTitle, R.string.SizeResultSetDescr,
				"%d");
	}

}
