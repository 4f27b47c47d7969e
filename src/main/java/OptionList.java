/*
 * Maps the labels of an AWT Choice to integer values. addOption appends to the Choice and to the
 * items vector together, and clearOptions empties both, so the two stay in the same order.
 * findValue and findName scan the vector and return the first match.
 */
import java.awt.Choice;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

//***************************************************************************
//***************************************************************************
//***************************************************************************
public class OptionList {
	public final void addOption (String name, int value) {
		choice.addItem(name);
		items.addElement(new NamedValue(value, name));
	}
	public Choice choice = new Choice();
	public final void clearOptions () {
		choice.removeAll();
		items.removeAllElements();
	}	
	/**
	 * With duplicate names the first one added wins, and a result of -99 cannot be told apart from
	 * a stored value of -99.
	 */
	public final int findValue (String name) {
		// returns -99 if name is not found
		int v = -99;
		Enumeration elements = items.elements();
		while (elements.hasMoreElements()) {
			NamedValue nv = (NamedValue)elements.nextElement();
			if (nv.name.equals(name)) {
				v = nv.value;
				break;
			}
		}
    	return v;
	} //findValue
	public final String findName (int value) {
		// returns "" if value is not found
		String n = "";
		Enumeration elements = items.elements();
		while (elements.hasMoreElements()) {
			NamedValue nv = (NamedValue)elements.nextElement();
			if (nv.value == value) {
				n = nv.name;
				break;
			}
		}
    	return n;
	} //findName
	public Vector items;
	public OptionList (ItemListener il) {
		choice.addItemListener(il);
	 	items = new Vector();
	} //constructor
} //OptionList
