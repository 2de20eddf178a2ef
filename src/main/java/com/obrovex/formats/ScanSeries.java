/*
 * Holds a series name and number; addSeries trims the name, so a null name throws.
 */
package com.obrovex.formats;

public class ScanSeries {
	public String Name = null;
	public float Num = 0;
	
	public static ScanSeries addSeries(String Name, float Num) {
		ScanSeries series = new ScanSeries();
		series.Name = Name.trim();
		series.Num = Num;
		return series;
	}
	
}
