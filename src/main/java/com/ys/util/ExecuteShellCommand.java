package com.ys.util;

import java.io.IOException;

/**
 * 执行系统命令
 */
public class ExecuteShellCommand {
    /**
     * Runs the command without a shell and waits for it to end; its exit code is not checked.
     *
     * @param command 命令及参数
     * @throws IOException 命令无法启动或等待被中断
     */
    public static void execute(String[] command) throws IOException {
        // Merged output goes to this JVM's stdout, so no unread pipe can fill and stall the child.
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so callers still see it.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
