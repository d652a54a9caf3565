// Stand-in for the hosting platform: one message of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
