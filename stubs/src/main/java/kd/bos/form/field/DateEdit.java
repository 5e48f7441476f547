/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateEdit extends Control {
}
