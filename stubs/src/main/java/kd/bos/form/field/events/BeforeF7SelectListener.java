// Stand-in for the hosting platform.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
