/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NewWindow, InContainer
}
