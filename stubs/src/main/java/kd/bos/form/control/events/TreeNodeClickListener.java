/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent e);
}
