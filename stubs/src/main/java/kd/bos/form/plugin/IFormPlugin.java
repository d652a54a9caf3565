// Stand-in for the hosting platform.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
