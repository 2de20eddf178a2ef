/*
 * Receives tag and character events from UAddonFile, with a helper to read attribute values.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public abstract class UAddonHandler {

	public abstract void startElement(int tag, ArrayList<UHTML_PARS.UHTMLTag> arrAtr, int html_atrcount);
	public abstract void endElement(int tag);
	public abstract void characters(char ch);

	/**
	 * Returns the first of the first arrAtrCount attributes with that name and a non-empty value,
	 * else null.
	 */
	protected static final String getATTRValue(int findAtr, ArrayList<UHTML_PARS.UHTMLTag> arr, int arrAtrCount) {
		for (int i = 0; i < arrAtrCount; i++)
			if (arr.get(i).aName == findAtr)
				if (arr.get(i).aValue.length() > 0)
					return arr.get(i).aValue.toString();
		return null;
	}
}
