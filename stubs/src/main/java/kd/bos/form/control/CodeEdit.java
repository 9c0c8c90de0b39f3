// Stand-in for the platform: a code editor; it shows its text.
package kd.bos.form.control;

public class CodeEdit extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String describe() {
        return text == null ? null : "text " + text;
    }
}
