/*
 * Plain mutable record of one list entry: a name, two sizes, a position, a compression value, a
 * time and a flag; addListRec fills a new one from its arguments.
 */
package com.obrovex.enjine;

public final class AlFileList {
	public String fName;
	public int	fUSize;
	public int	fCSize;
	public int	fPosition;
	public int	fCompress;
	public long	 fTime;

	public int fFlag1;

	public static AlFileList addListRec(String fName_, int fUSize_, int fCSize_, int fPosition_,
								 int fCompress_, long fTime_, int fFlag1_)
	{
		AlFileList fl = new AlFileList();
		fl.fName = fName_;
		fl.fUSize = fUSize_;
		fl.fCSize = fCSize_;
		fl.fPosition = fPosition_;
		fl.fCompress = fCompress_;
		fl.fTime = fTime_;
		fl.fFlag1 = fFlag1_;
		
		return fl;
	}

}
