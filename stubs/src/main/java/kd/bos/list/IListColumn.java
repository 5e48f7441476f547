/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {
    String getListFieldKey();

    boolean isHeaderField();

    void setVisible(int visible);
}
