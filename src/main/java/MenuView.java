/*
 * Keeps a cursor, current, on a MenuNode tree and draws the cursor's siblings as a scrolling list.
 * navigate moves current among siblings or into and out of submenus, and returns the selected
 * node's type when it is an action. draw reads current and its parent, so both must be set before
 * drawing. In mode 1 only the current label is drawn.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuView {

	GameScreen screen;
	
	MenuNode current;

	MenuNode root = new MenuNode();

	int mode = 0;

	public MenuView (GameScreen screen) {
		this.screen = screen;
	}
	
	// dir: 1 = up, 0 = down, 2 = select
	final int navigate(int dir) {
		
		if (current == null) return 0;
		
		if (dir == 1) {
			MenuNode parent = current.parent;
			// Moving up from the first sibling wraps to the last: with 3 children, index 0 becomes
			// -1, then 2.
			int index = parent.children.indexOf(current);
			index--;
			if (index == -1)
				index = parent.children.size() - 1;
					
			current = (MenuNode)parent.children.elementAt(index);
		}

		if (dir == 0) {
			MenuNode parent = current.parent;
			int index = parent.children.indexOf(current);
			index++;
			// Moving down past the last sibling wraps to index 0.
			if (index == parent.children.size())
				index = 0;

			current = (MenuNode)parent.children.elementAt(index);
		}

		if (dir == 2) {
			// type -1: back to the parent menu
			if (current.type == -1) {
				
				current = current.parent;

				return 0;
			}
			
			// type 1: open the submenu
			if (current.type == 1) {
				
				// Opening a submenu lands on its first child, so a type-1 node needs at least one
				// child.
				current = (MenuNode)current.children.elementAt(0);
				return 0;
			}
			
			// type -2: plain label, not selectable
			if (current.type == -2) return 0;
			
			// Any other type is handed to the caller as an action code; 0 means nothing was
			// chosen.
			return current.type;
		}
		
		return 0;
	}
	
	final void draw (Graphics g) {
		g.setClip(0, 0, 176, 220);
		
		if (mode == 1) {
			
			g.setColor(0, 150, 150);
			
			int x = 88, y = current.parent.label.equals(screen.listStrings[0]) ? 40 : 65;

			if (current.type == -2) 
				g.setColor(0x666666);
			else 
				g.setColor(0xF7D9A5);

			screen.drawFontTextUpper(g, current.label, x, y, Graphics.TOP | Graphics.HCENTER);
			
			return;
		}
		
		Enumeration children;

		int x = 88, y = current.parent.label.equals(screen.listStrings[0]) ? 40 : 65;

		// A heading is drawn only inside submenus, never for the top menu labelled listStrings[0].
		if (!current.parent.label.equals(screen.listStrings[0]))
			screen.drawFontTextUpper(g, current.parent.label, 88, 40, Graphics.TOP | Graphics.HCENTER);
		
		// The list window spans y 40 to 190, five 30-pixel rows.
		g.setClip(0, 40, 176, 150);

		// The index is the 1-based row of current. Past the fifth row the list shifts so current
		// sits in the last visible row: at index 7, y = 40 - 60 = -20 and current is drawn at 160.
		int index = current.parent.children.indexOf(current) + 1;

		if (index * 30 > 150)
			y -= (index - 5) * 30;
		
		// When the list is taller than the window, y is clamped to the range 40 down to 40 minus
		// the overflow; with 8 items the overflow is 90, so y stays between -50 and 40.
		if (current.parent.children.size() * 30 > 150) {
			
			if (y > 40)
				y = 40;
			
			if (y < 40 - ((current.parent.children.size() * 30) - 150))
				y = 40 - ((current.parent.children.size() * 30) - 150);
		}
		
		children = current.parent.children.elements();
		
		while (children.hasMoreElements()) {
			
			MenuNode menu = (MenuNode)children.nextElement();
			
			if (menu == current) {
				g.drawImage(screen.menuImage, x, y - 2, Graphics.TOP | Graphics.HCENTER);
				screen.drawFontTextUpper(g, menu.label, x, y + 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				screen.drawFontTextUpper(g, menu.label, x, y + 2, Graphics.TOP | Graphics.HCENTER);
			}

			y += 30;
		}
	}	
	
}
