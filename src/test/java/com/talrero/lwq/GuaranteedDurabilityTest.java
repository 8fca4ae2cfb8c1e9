package com.talrero.lwq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrero.lwq.ext.FifoQueue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Guaranteed messages outlive the JVM that inserted them. Each step runs in a JVM of its own, on a
 * Derby database that this JVM never opens.
 */
class GuaranteedDurabilityTest
{
    /** Step of a child JVM: "insert" puts two messages in the queue, "drain" prints and removes them. */
    public static void main(String[] args) throws Exception
    {
        QueueStore store = QueueStoreFactory.getInstance().getQueueStore("LwqConfig", Message.StorageType.Guaranteed);
        store.createQueue("durable", FifoQueue.class);
        Queue queue = store.openBasicQueue("durable");
        if (args[0].equals("insert"))
        {
            queue.insert(new Message[] {QueueTest.message(queue, "one"), QueueTest.message(queue, "two")});
        }
        else
        {
            System.out.println(QueueTest.drain(queue));
        }
        store.close();
    }

    private static String runStep(Path derbyHome, String step) throws Exception
    {
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dcom.talrero.sc.config.configRoot=" + System.getProperty("com.talrero.sc.config.configRoot"),
                "-Dderby.system.home=" + derbyHome,
                GuaranteedDurabilityTest.class.getName(), step)
            .redirectError(derbyHome.resolve(step + ".err").toFile())
            .start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, process.exitValue());
        return out;
    }

    @Test
    void messagesSurviveANewJvm(@TempDir Path derbyHome) throws Exception
    {
        runStep(derbyHome, "insert");
        assertEquals(List.of("one", "two").toString(), runStep(derbyHome, "drain"));
        assertEquals("[]", runStep(derbyHome, "drain"));
    }
}
