// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.operate.result;

/** One message of an operation about one data entity (an error, a failed validation). */
public interface IOperateInfo {

    /** Primary key of the entity the message is about (null for a message about the whole operation). */
    Object getPkValue();

    String getMessage();
}
