/*
 * Exposes four Android string resource ids for unit names, copied from R.string in a static
 * initializer.
 */
package com.zendelix.format2;

import com.zendelix.erzgebirge.R;

public final class UnitStrings
{
	public static final class StringIds
	{
		public static final int feet;
		public static final int kilometers;
		public static final int meters;
		public static final int miles;

		static {
			feet = R.string.feet;
			kilometers = R.string.kilometers;
			meters = R.string.meters;
			miles = R.string.miles;
		}
	}
}
