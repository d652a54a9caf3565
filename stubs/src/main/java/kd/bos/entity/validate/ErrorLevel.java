// Stand-in for the hosting platform: the level of an operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
