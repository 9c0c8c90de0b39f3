// Stand-in for the platform: message box enum.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK
}
