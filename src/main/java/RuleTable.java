//******************************************************************************
//******************************************************************************
//******************************************************************************
// The rule of one step phase, as CellularGrid.buildTables describes it: a pattern type, or ten
// parameters for the types below 0. configure sets the table length for the current bitShift.
public class RuleTable {
	public static int ruleCount;
	// entry k holds bit k of elementary rules 14, 15 and 16
	public static int[] rules14 = {0, 1, 1, 1, 0, 0, 0, 0};
	public static int[] rules15 = {1, 1, 1, 1, 0, 0, 0, 0};
	public static int[] rules16 = {0, 0};

	public int patternType;
	public int[] parameters;

	//******************************************************************************
	public static void configure (int bitShift) {
		ruleCount = 1 << bitShift;
		}

	//******************************************************************************
	public RuleTable (int patternType) {
		this.patternType = patternType;
		}

	//******************************************************************************
	public RuleTable (int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9) {
		parameters = new int[] {p0, p1, p2, p3, p4, p5, p6, p7, p8, p9};
		}
	} //RuleTable
