/*
 * GridBagConstraints placed at a given column and row, with clone kept public.
 */
package types;

import java.awt.GridBagConstraints;

public class SimpleGridBagConstraints extends GridBagConstraints {

    public SimpleGridBagConstraints(int x, int y) {
        super();
        gridx = x;
        gridy = y;
    }

    @Override
    public Object clone() {
        return super.clone();
    }
}
