// Stand-in for the platform: a page of a tab.
package kd.bos.form.container;

public class TabPage extends Container {
}
