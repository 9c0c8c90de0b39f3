// Stand-in for the platform: hears hyperlink clicks of a list or report.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
