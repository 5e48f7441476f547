/*
 * Checked exception for archive file handling that carries only a message.
 */
package kd.eafc.common.exception;

/**
 * 档案文件处理异常, 消息直接提示给用户
 */
public class EafcFileException extends Exception {
    private static final long serialVersionUID = 1L;

    public EafcFileException(String message) {
        super(message);
    }
}
