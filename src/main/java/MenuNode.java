/*
 * A menu tree node holding a label, a type code, a parent link and its children in insertion
 * order.
 */
import java.util.Vector;

public final class MenuNode {
	
	String label;

	int type;

	MenuNode parent;

	Vector children = new Vector(1,1);

	public final void addChild(int id, int type, String label) {

		MenuNode node = new MenuNode();
		node.type = type;
		node.label = label;
		node.parent = this;

		children.addElement(node);
	}
	
}
