//******************************************************************************
//******************************************************************************
//******************************************************************************
public class PatternTable {
	/**
	 * Packed 32-bit value read by lookupIndex, which treats its low 16 bits as a 4x4 grid sent
	 * through the table and its high 16 bits as a second 4x4 grid whose rings are rotated.
	 */
	public int index;
	/**
	 * Chooses whether lookupIndex transforms the low half, and together with CellularGrid.reversed
	 * picks the rotation direction for the high half.
	 */
	public boolean flipped;
	/**
	 * leftValues[s] and rightValues[s] form one pair. pairCount is the number of pairs stored so
	 * far.
	 */
	public int[] leftValues, rightValues;
	/**
	 * Next free slot in both arrays; it is set to zero only by the int constructor, so each
	 * buildTable call appends after the pairs already stored.
	 */
	public int pairCount;

	//******************************************************************************
	public final void buildTable () {
		// The table is static and shared with CellularGrid; each call replaces it with a new
		// 65536-entry array, one entry per 16-bit pattern.
		CellularGrid.patternResults = new int[65536];
		boolean[] test = new boolean [65536];  // duplicate table to check for duplicates
		
		// Each string is 16 cell characters, a space, and four center characters, with 'x' marking
		// a set cell. The 87 calls below add 16 pairs each, 1392 in all, within the 10000 slots
		// the int constructor allocates.
		addPattern ("x...xx..xxx.x... xxx.");
		addPattern ("x...xxx.x.x.x... .xxx");
		addPattern ("x...x...xxx.x... xx..");
		addPattern ("x...x...xx..x... x...");
		addPattern ("x...xx..xxx..... xxx.");
		addPattern ("x...xxx.x.x..... .xxx");
		addPattern ("x...x...xxx..... xx..");
		addPattern ("x...x...xx...... x...");
		// ...........................
		addPattern ("x...xxx......... x.x.");
		addPattern ("x...xxx........x x.x.");
		addPattern ("x...xxx...x..... x.xx");
		addPattern ("x...xxx.x...xx.. ..xx");
		addPattern ("x...xxx.xx..xx.. x.xx");
		addPattern ("x...x...xx..xx.. x...");
		addPattern ("x..xx...xx..xx.. x...");
		addPattern ("x...x...xx..xx.x x...");
		addPattern ("x..xx...xx..xx.x x...");
		addPattern ("xx..xx..xx...... xx..");
		addPattern ("xx..xx..xx.....x xx..");
		addPattern ("xx..xx...xx..... xx.x");
		// ...........................
		addPattern ("x..xxxxxx..xx..x ..xx");
		addPattern ("x..xxxxxx..xx... ..xx");
		addPattern ("x...xxxxx..xx..x ..xx");
		addPattern ("x..xxxxxx..x.... ..xx");
		addPattern ("....xxxxx..xx..x ..xx");
		addPattern ("x...xxxxx..xx... ..xx");
		addPattern ("...xxxxxx..xx... ..xx");
		addPattern ("x...xxxxx..x.... ..xx");
		addPattern ("....xxxxx..xx... ..xx");
		addPattern ("....xxxxx..x.... ..xx");
		// ...........................
		addPattern ("x..xxxxxx.xxx..x .xxx");
		addPattern ("x..xxxxxx.xxx... .xxx");
		addPattern ("x...xxxxx.xxx..x .xxx");
		addPattern ("x..xxxxxx.xx...x .xxx");
		addPattern ("...xxxxxx.xxx..x .xxx");
		addPattern ("x..xxxxxx.xx.... .xxx");
		addPattern ("....xxxxx.xxx..x .xxx");
		addPattern ("....xxxxx.xxx..x .xxx");
		addPattern ("x...xxxxx.xxx... .xxx");
		addPattern ("...xxxxxx.xxx... .xxx");
		addPattern ("...xxxxxx.xx...x .xxx");
		addPattern ("x...xxxxx.xx.... .xxx");
		addPattern ("....xxxxx.xxx... .xxx");
		addPattern ("...xxxxxx.xx.... .xxx");
		addPattern ("....xxxxx.xx...x .xxx");
		addPattern ("....xxxxx.xx.... .xxx");
		// ...........................
		addPattern ("x...xxx.x...xxx. ..xx");
		addPattern ("x...xx..xxx.xxx. xxx.");
		addPattern ("x..xx...x.x.xxx. x...");
		addPattern ("xx..xx..x...x... ..x.");  
		addPattern ("xx..xxx.x...x... ..xx");
		addPattern ("xx..xxx.xx..x... x.xx");
		addPattern ("xx..xx..x...xx.. ..x.");  
		addPattern ("xx..xxx.x...xx.. ..xx");
		addPattern ("xx..xxx.xx..xx.. x.xx");
		// ...........................
		addPattern ("xxx.x.x.x.x..... ..xx");
		addPattern ("xxx.x.x.x....... ..x.");
		addPattern ("xxx.x.x.x......x ..x.");  
		addPattern ("xxx.xxx.x.x..... x.xx");
		addPattern ("xxx.xxx.x....... x.x.");
		addPattern ("xxx.xxx.x......x x.x.");
		addPattern (".xx..x.......... .x..");
		addPattern (".xx..xx..x...... xx.x");
		addPattern (".xx..x...x...... .x.x");
		// ...........................
		addPattern (".....xx......... xx..");
		addPattern ("....xx...xx...x. xx.x");
		addPattern ("....xx...xxx.... xx.x");
		addPattern ("x...xx...xx...xx xx.x");
		addPattern (".x...x...xx...xx xx.x");
		// ...........................
		addPattern ("....xxx.x.xx.... x.xx");
		addPattern ("x...xxx.x.xx.... x.xx");
		addPattern ("....xxx.x.xxx... x.xx");
		addPattern ("x...xxx.x.xxx... x.xx");
		addPattern ("x...xx...xxx.... xx.x");
		// ..............................
		addPattern ("........xxx..x.. x.x.");
		addPattern ("...x....xxx..x.. x.x.");
		addPattern ("......x.xxx..x.. xxx.");
		addPattern ("....xxx..x...x.. x.xx");
		addPattern ("xx...xx..x...x.. x.xx");
		addPattern ("......x.xxx.x.x. x.xx");
		addPattern ("......x.xxx.x.xx x.xx");
		addPattern ("....x.x.xxx.x.x. x.xx");
		addPattern ("....x.x.xxx.x.xx x.xx");
		addPattern ("x...x.x.xxx.x.x. x.xx");
		addPattern ("x...x.x.xxx.x.xx x.xx");
		
		addPattern (".....x...xx..... xx.x");
		addPattern (".....x.......... ...x");
		
		fillTable();  //fills remaining entries that are unknown
		// Checks that the table is a permutation: test marks each result value, a value already
		// marked is logged as DUP with the index and its result, and seen then counts distinct
		// results, which reaches 65536 only when no two entries share a result.
		int seen = 0;
		for (int i = 0; i < 65536; i++) {
			// Example: if entries 0x3 and 0x7 both map to 0x5, the pass at 0x7 logs DUP:7 - to -5.
			if (test[CellularGrid.patternResults[i]]) {
				Log.log("DUP:" + Integer.toHexString(i) + " - to -" + Integer.toHexString(CellularGrid.patternResults[i]));
			}
			test[CellularGrid.patternResults[i]] = true;			
		}
		for (int i = 0; i < 65536; i++) {
			if (test[i]) seen++;
		}
		Log.log("Target:65536  Actual:" + seen);
	} //BuildTable

	//******************************************************************************
	public final void addPattern (String p) {
		// Logs an HTML picture of the pair before it is stored.
		printPattern (p);
		int startPattern = 0;  //16 source bits (4x4 square)
		int endPattern = 0;    //16 result bits (4x4 square)
		for (int b=0; b<16; b++) {
			// Character b sets bit b, so the first character is bit 0, drawn by printPattern at
			// the bottom-right corner, and the sixteenth is bit 15 at the top-left.
			if (p.charAt(b) == 'x') startPattern |= 1 << b;
			}
		
		//the result keeps the outer cells; the four center cells come from the last four characters
		endPattern = startPattern & 0xf99f;
		
		// Character 16 is the separator and is skipped; characters 17 to 20 set the center cells
		// 0x0020, 0x0040, 0x0200 and 0x0400, so the string needs at least 21 characters or charAt
		// throws. Example: an ending of " .xxx" sets 0x0040, 0x0200 and 0x0400.
		if (p.charAt(17) == 'x') endPattern |= 0x0020; 
		if (p.charAt(18) == 'x') endPattern |= 0x0040;
		if (p.charAt(19) == 'x') endPattern |= 0x0200;
		if (p.charAt(20) == 'x') endPattern |= 0x0400; 

		//add the pair in all 8 orientations
		addSymmetricPairs (startPattern, endPattern);
		//add inverse of the patterns above
		addSymmetricPairs (startPattern ^ 0xffff, endPattern ^ 0xffff);  //invert
		} //addPattern
		
	//******************************************************************************
	public final void printPattern (String p) {
		// Parses the string exactly as addPattern does, so the picture shows the same start and
		// result as the stored pair.
		int startPattern = 0;
		int endPattern = 0;
		for (int b=0; b<16; b++) {
			if (p.charAt(b) == 'x') startPattern |= 1 << b;
			}
		
		endPattern = startPattern & 0xf99f;
		
		if (p.charAt(17) == 'x') endPattern |= 0x0020; 
		if (p.charAt(18) == 'x') endPattern |= 0x0040;
		if (p.charAt(19) == 'x') endPattern |= 0x0200;
		if (p.charAt(20) == 'x') endPattern |= 0x0400; 
		
		// Builds two table cells of four rows each, from 0x8000 at the top-left to 0x0001 at the
		// bottom-right, with an arrow cell between them.
		String src = 
			"<TD>" +
			cellImage(startPattern, 0x8000) + cellImage(startPattern, 0x4000) + cellImage(startPattern, 0x2000) + cellImage(startPattern, 0x1000) + "<BR>" +
			cellImage(startPattern, 0x0800) + cellImage(startPattern, 0x0400) + cellImage(startPattern, 0x0200) + cellImage(startPattern, 0x0100) + "<BR>" +
			cellImage(startPattern, 0x80) + cellImage(startPattern, 0x40) + cellImage(startPattern, 0x20) + cellImage(startPattern, 0x10) + "<BR>" +
			cellImage(startPattern, 0x08) + cellImage(startPattern, 0x04) + cellImage(startPattern, 0x02) + cellImage(startPattern, 0x01) +
			"</TD>" +
			"<TD>-></TD>" +
			"<TD>" +
			cellImage(endPattern, 0x8000) + cellImage(endPattern, 0x4000) + cellImage(endPattern, 0x2000) + cellImage(endPattern, 0x1000) + "<BR>" +
			cellImage(endPattern, 0x0800) + cellImage(endPattern, 0x0400) + cellImage(endPattern, 0x0200) + cellImage(endPattern, 0x0100) + "<BR>" +
			cellImage(endPattern, 0x80) + cellImage(endPattern, 0x40) + cellImage(endPattern, 0x20) + cellImage(endPattern, 0x10) + "<BR>" +
			cellImage(endPattern, 0x08) + cellImage(endPattern, 0x04) + cellImage(endPattern, 0x02) + cellImage(endPattern, 0x01) +
			"</TD>" +
			"<TR>";			
		Log.log(src);
	} //printPattern

	//******************************************************************************
	public final String cellImage (int v, int mask) {
		String ret;
		// Chooses the set or clear cell image for the one bit under mask.
		if ((v & mask) != 0) {
			ret = "<img src=\"graphics/cell1.png\">";
			} else {
			ret = "<img src=\"graphics/cell0.png\">";
			}
		return ret;
	} //cellImage
			
	//******************************************************************************
	public final void addSymmetricPairs (int p, int r) {
		// Applies the same transform to start and result, covering the four rotations and the
		// left-right mirror of each, the eight symmetries of the square. A start pattern that is
		// itself symmetric yields several pairs with the same start, and fillTable uses the first
		// of them.
		addPair (p, r);
		addPair (rotateQuarter(p), rotateQuarter(r));
		addPair (rotateHalf(p), rotateHalf(r));
		addPair (rotateThreeQuarters(p), rotateThreeQuarters(r));
		addPair (mirrorBits16(p), mirrorBits16(r));
		addPair (mirrorBits16(rotateQuarter(p)), mirrorBits16(rotateQuarter(r)));
		addPair (mirrorBits16(rotateHalf(p)), mirrorBits16(rotateHalf(r)));
		addPair (mirrorBits16(rotateThreeQuarters(p)), mirrorBits16(rotateThreeQuarters(r)));
	} //addSymmetricPairs
			
	//******************************************************************************
	public final void addPair (int p, int r) {
		// Needs the arrays from the int constructor; with the no-argument constructor they are
		// null and this throws NullPointerException, and a 10001st pair throws
		// ArrayIndexOutOfBoundsException.
		leftValues[pairCount] = p;
		rightValues[pairCount++] = r;
	}

	//******************************************************************************
	public final void fillTable () {
		//each entry maps to the other side of its first pair; entries in no pair map to themselves
		for (int i=0; i!=65536; i++) {
			boolean foundPattern = false;
			// At each s, left is tested before right, and the scan stops at the first hit. Earlier
			// patterns therefore win any conflict. The scan is linear in pairCount for each of the
			// 65536 entries.
			for (int s=0; s<pairCount; s++) {
				// Example: a pair stored as (0x0001, 0x0003) maps entry 1 to 3 and entry 3 to 1,
				// unless an earlier pair holds either value, so each pair is used in both
				// directions.
				if (i == leftValues[s]) {
					CellularGrid.patternResults[i] = rightValues[s];
					foundPattern = true;
					break;
					} else
				if (i == rightValues[s]) {
					CellularGrid.patternResults[i] = leftValues[s];
					foundPattern = true;
					break;
					} 
				} 
			if (!foundPattern) {
				CellularGrid.patternResults[i] = i;
				}
			} //for i	
		} //fillTable
		
	//******************************************************************************
	//rotate a 16 bit grid clockwise 90 deg
	public final int rotateQuarter (int v) {
		int i = 0;
		
		// Maps cell (row, column) to (column, 3 - row) with bit 15 at the top-left: the outer ring
		// moves three steps and the four center bits move one step. Example: 0x8000 becomes
		// 0x1000, the top-right corner. Bits above the low 16 are dropped.
		if ((v & 0x8000) != 0) i |= 0x1000;
		if ((v & 0x4000) != 0) i |= 0x0100;
		if ((v & 0x2000) != 0) i |= 0x0010;
		if ((v & 0x1000) != 0) i |= 0x0001;
		
		if ((v & 0x0100) != 0) i |= 0x0002;
		if ((v & 0x0010) != 0) i |= 0x0004;
		if ((v & 0x0001) != 0) i |= 0x0008;
		if ((v & 0x0002) != 0) i |= 0x0080;
		
		if ((v & 0x0004) != 0) i |= 0x0800;
		if ((v & 0x0008) != 0) i |= 0x8000;
		if ((v & 0x0080) != 0) i |= 0x4000;
		if ((v & 0x0800) != 0) i |= 0x2000;
		
		if ((v & 0x0400) != 0) i |= 0x0200;
		if ((v & 0x0200) != 0) i |= 0x0020;
		if ((v & 0x0020) != 0) i |= 0x0040;
		if ((v & 0x0040) != 0) i |= 0x0400;
		
		return i;
	}
		
	public final int rotateHalf (int v) {
		// Four quarter turns return any 16-bit value unchanged, so these compositions give the 180
		// and 270 degree turns.
		return rotateQuarter(rotateQuarter(v));
	}
	
	public final int rotateThreeQuarters (int v) {
		return rotateQuarter(rotateQuarter(rotateQuarter(v)));
	}
	
	//******************************************************************************
	public final int mirrorBits16 (int v) {
		int i = 0;
		
		// Swaps columns 0 and 3 and columns 1 and 2 in every row, so applying it twice returns the
		// input. Example: 0x8000 becomes 0x1000 and 0x0020 becomes 0x0040.
		if ((v & 0x8000) != 0) i |= 0x1000;
		if ((v & 0x4000) != 0) i |= 0x2000;
		if ((v & 0x2000) != 0) i |= 0x4000;
		if ((v & 0x1000) != 0) i |= 0x8000;
		
		if ((v & 0x0100) != 0) i |= 0x0800;
		if ((v & 0x0010) != 0) i |= 0x0080;
		if ((v & 0x0001) != 0) i |= 0x0008;
		if ((v & 0x0002) != 0) i |= 0x0004;
		if ((v & 0x0004) != 0) i |= 0x0002;
		if ((v & 0x0008) != 0) i |= 0x0001;
		
		if ((v & 0x0080) != 0) i |= 0x0010;
		if ((v & 0x0800) != 0) i |= 0x0100;
		if ((v & 0x0400) != 0) i |= 0x0200;
		if ((v & 0x0200) != 0) i |= 0x0400;
		
		if ((v & 0x0020) != 0) i |= 0x0040;
		if ((v & 0x0040) != 0) i |= 0x0020;
		
		return i;
	}
	
	//******************************************************************************
	//move each cell of the high 16 bits one step around its ring
	public final int shiftHighRingsClockwise (int v) {
		int i = 0;
		
		// The 12 outer cells form one cycle, from 0x80000000 to 0x40000000 and round through
		// 0x08000000 back to the start, and the four inner cells form a cycle of four, so twelve
		// calls restore any value. The low 16 bits of the result are always zero.
		if ((v & 0x80000000) != 0) i |= 0x40000000;
		if ((v & 0x40000000) != 0) i |= 0x20000000;
		if ((v & 0x20000000) != 0) i |= 0x10000000;
		if ((v & 0x10000000) != 0) i |= 0x01000000;
		
		if ((v & 0x01000000) != 0) i |= 0x00100000;
		if ((v & 0x00100000) != 0) i |= 0x00010000;
		if ((v & 0x00010000) != 0) i |= 0x00020000;
		if ((v & 0x00020000) != 0) i |= 0x00040000;
		if ((v & 0x00040000) != 0) i |= 0x00080000;
		if ((v & 0x00080000) != 0) i |= 0x00800000;
		
		if ((v & 0x00800000) != 0) i |= 0x08000000;
		if ((v & 0x08000000) != 0) i |= 0x80000000;
		
		if ((v & 0x04000000) != 0) i |= 0x02000000;
		if ((v & 0x02000000) != 0) i |= 0x00200000;
		if ((v & 0x00200000) != 0) i |= 0x00400000;
		if ((v & 0x00400000) != 0) i |= 0x04000000;
		
		return i;
	}
	
	//same as shiftHighRingsClockwise, in the other direction
	public final int shiftHighRingsAnticlockwise (int v) {
		int i = 0;
		
		// Each move reverses one in shiftHighRingsClockwise, so either method undoes the other. Only
		// the high 16 bits are read or set here too.
		if ((v & 0x80000000) != 0) i |= 0x08000000;
		if ((v & 0x40000000) != 0) i |= 0x80000000;
		if ((v & 0x20000000) != 0) i |= 0x40000000;
		if ((v & 0x10000000) != 0) i |= 0x20000000;
		
		if ((v & 0x01000000) != 0) i |= 0x10000000;
		if ((v & 0x00100000) != 0) i |= 0x01000000;
		if ((v & 0x00010000) != 0) i |= 0x00100000;
		if ((v & 0x00020000) != 0) i |= 0x00010000;
		if ((v & 0x00040000) != 0) i |= 0x00020000;
		if ((v & 0x00080000) != 0) i |= 0x00040000;
		if ((v & 0x00800000) != 0) i |= 0x00080000;
		if ((v & 0x08000000) != 0) i |= 0x00800000;
		
		// Example: the inner cell 0x04000000 moves to 0x00400000, the reverse of its clockwise
		// step to 0x02000000.
		if ((v & 0x04000000) != 0) i |= 0x00400000;
		if ((v & 0x02000000) != 0) i |= 0x04000000;
		if ((v & 0x00200000) != 0) i |= 0x02000000;
		if ((v & 0x00400000) != 0) i |= 0x00200000;
		
		return i;
	}

	//******************************************************************************
	public final void prepare () {
		}
		
	//******************************************************************************
	public final int lookupIndex () {
		// The low half goes through the table only when flipped is set and the high half is empty.
		// The high half is permuted only when the low half is empty. Any other half is copied
		// unchanged. This relies on buildTable having filled CellularGrid.patternResults. Example:
		// 0x80000000 with flipped equal to reversed becomes 0x08000000.
		boolean hasHighHalf = (index & 0xffff0000) != 0;
		boolean hasLowHalf = (index & 0x0000ffff) != 0;

		int i = 0;
		if (flipped && !hasHighHalf) {
			// Example: index 0x00001234 with flipped set returns patternResults[0x1234], while
			// index 0x00010001 is returned unchanged because both halves are set.
			i = i | CellularGrid.patternResults[index & 0x0000ffff];
			} else {
			i = i | (index & 0x0000ffff);
			}
		if (hasHighHalf && !hasLowHalf) {
			// The direction is the exclusive-or of the two flags: flipped true with reversed false
			// turns clockwise, and equal flags turn anticlockwise.
			if (flipped != CellularGrid.reversed) {
				i = i | shiftHighRingsClockwise(index);
				} else {
				i = i | shiftHighRingsAnticlockwise(index);
				}
			} else {
			i = i | (index & 0xffff0000);
			}
		return i;
		}

	//******************************************************************************
	public PatternTable () {
		}

	//******************************************************************************
	public PatternTable (int i) {
		this();
		// Room for 10000 pairs, shared by every pattern added through buildTable.
		leftValues = new int[10000];
		rightValues = new int[10000];
		pairCount = 0;  //conter for the next available spot for a entry
		}
	
	//******************************************************************************
	} //PatternTable
