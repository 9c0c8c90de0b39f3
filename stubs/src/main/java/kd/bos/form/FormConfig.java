// Stand-in for the platform: a form's configuration.
package kd.bos.form;

public class FormConfig {

    private final String f7ListFormId;

    public FormConfig(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
