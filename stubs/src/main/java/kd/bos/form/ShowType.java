// Stand-in for the hosting platform.
package kd.bos.form;

public enum ShowType {
    Modal
}
