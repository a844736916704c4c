/*
 * Popup choice list that keeps a Vector of submitted values parallel to its entries, so getValue
 * returns the selected entry's value rather than its label; plain append stores the label itself
 * as the value.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

public final class NamedChoiceGroup
extends ChoiceGroup
implements NamedValue {
    private final Vector values = new Vector();
    private final String name;

    public NamedChoiceGroup(String name) {
        super(null, POPUP);
        this.name = name;
    }

    public final int append(String label, Image image) {
        return this.appendWithValue(label, image, label);
    }

    public final int appendWithValue(String label, Image image, String value) {
        this.values.addElement(value);
        return super.append(label, image);
    }

    @Override
    public final String getValue() {
        int sel = this.getSelectedIndex();
        // -1 means nothing is selected, which yields an empty string.
        if (sel == -1) {
            return "";
        }
        return this.values.elementAt(sel).toString();
    }

    @Override
    public final String getName() {
        return this.name;
    }
}
