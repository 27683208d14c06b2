/*
 * Feeds ten ASCII bytes through a channel reader service into a recording sink. It checks that the
 * sink receives every byte in order and is completed exactly once.
 */
package uk.ac.ox.well.t2d.async.prototype.ver1;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ChannelReaderServiceTest {

    @Test
    public void sinkCompletedOnceWithSeveralBuffers() {
        StringBuilder read = new StringBuilder();
        // A one-element array, so the anonymous sink can count completions.
        int[] completions = {0};
        ChannelReaderService crs = new ChannelReaderService(3, 4, false);
        crs.setChannel(Channels.newChannel(new ByteArrayInputStream("abcdefghij".getBytes(StandardCharsets.US_ASCII))));
        // Runs each task on the calling thread, so all the work is done when initialize returns
        // and the assertions can follow at once.
        crs.setExecutor(Runnable::run);
        crs.setSink(new Service<ByteBuffer>() {
            public void commence() {
            }

            public void consume(ByteBuffer bb) {
                read.append(StandardCharsets.US_ASCII.decode(bb));
            }

            public void complete() {
                completions[0]++;
            }

            public void cancel() {
            }
        });
        crs.initialize();

        assertEquals("abcdefghij", read.toString());
        assertEquals(1, completions[0]);
    }
}
