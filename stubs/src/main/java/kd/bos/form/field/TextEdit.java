// Stand-in for the platform: a text field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
}
