/*
 * Tests Channel on its own, without the game running. It covers a sequence shown for a number of
 * ticks per frame, and a repeat count that ends playback after that many passes. It also covers a
 * repeat of 0 that keeps looping, empty or null sequences that count as ended, and copyFrom, which
 * takes another channel's position while keeping the channel's own frame values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Channel, Actor's frame-sequence player: ticks per frame, repeats, the end, and taking another's position
public class ChannelTest {
    @Test
    public void playsItsRepeatsThenEnds() {
        Channel channel = new Channel();
        channel.setSequence(new byte[] {4, 5, 6}, 2);
        channel.setRepeat(2);
        byte[] frames = new byte[12];
        for (int i = 0; i < 12; i++) {
            assertFalse("ended early, at " + i, channel.ended);
            channel.advance();
            frames[i] = (byte) channel.frame;
        }
        // With 2 ticks per frame, the first frame appears once and each later frame twice. The
        // second pass then runs 4 4, 5 5, 6 6, and the last 6 is held once the channel ends.
        assertArrayEquals(new byte[] {4, 5, 5, 6, 6, 4, 4, 5, 5, 6, 6, 6}, frames);
        assertTrue(channel.ended);
        channel.advance();
        assertEquals("an ended channel stays on its last frame", 6, channel.frame);
    }

    @Test
    public void loopsForEverWithoutARepeatCount() {
        Channel channel = new Channel();
        channel.setSequence(new byte[] {1, 2}, 1);
        channel.setRepeat(0);
        for (int i = 0; i < 100; i++) {
            channel.advance();
        }
        // A hundred advances would finish any finite repeat count; with 0 the channel is still
        // running.
        assertFalse(channel.ended);
        assertEquals(1, channel.frame);
    }

    @Test
    public void anEmptySequenceHasEnded() {
        Channel channel = new Channel();
        channel.resetSequence(new byte[0]);
        assertTrue(channel.ended);
        channel.resetSequence(null);
        assertTrue(channel.ended);
    }

    @Test
    public void takesTheOtherChannelsPosition() {
        byte[] sequence = {0, 1, 2, 3};
        Channel leader = new Channel();
        leader.setSequence(sequence, 1);
        leader.advance();
        leader.advance();
        Channel follower = new Channel();
        follower.setSequence(new byte[] {7, 8, 9, 10}, 1);
        follower.copyFrom(leader);
        // The leader has advanced twice, to position 2. The follower takes that position and shows
        // its own value there, 9.
        assertEquals(9, follower.frame);
        follower.advance();
        leader.advance();
        // Afterwards both advance in step, so the follower's value stays 7 above the leader's, as
        // its sequence is offset by 7.
        assertEquals(leader.frame + 7, follower.frame);
    }
}
