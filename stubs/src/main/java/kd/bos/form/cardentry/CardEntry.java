/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setChildVisible(boolean visible, int rowIndex, String[] keys) {
        record("row " + rowIndex + " visible=" + visible + " " + Arrays.toString(keys));
    }
}
