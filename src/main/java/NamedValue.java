//******************************************************************************
//******************************************************************************
//******************************************************************************
// One option of an OptionList: the label shown in its Choice and the value it stands for.
public class NamedValue {
	public int value;
	public String name;

	//******************************************************************************
	public NamedValue (int value, String name) {
		this.value = value;
		this.name = name;
		}
	} //NamedValue
