// Stand-in for the platform: a clickable icon.
package kd.bos.form.control;

public class Vector extends Control {
}
