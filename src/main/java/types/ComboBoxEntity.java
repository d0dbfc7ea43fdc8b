package types;

import java.io.Serializable;

/**
 * An entry of a function list: its text, its value, and a second list (strap2), e.g. the
 * functions of a group.
 */
public class ComboBoxEntity implements Serializable {

    private static final long serialVersionUID = 1;

    public String text;
    public int value;
    public int strap1;
    public Object strap2;

    public ComboBoxEntity(String text, int value, int strap1, Object strap2) {
        this.text = text;
        this.value = value;
        this.strap1 = strap1;
        this.strap2 = strap2;
    }

    @Override
    public String toString() {
        return text;
    }
}
