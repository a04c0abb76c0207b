/**
 * Steps a frame value through a byte sequence, one entry per ticksPerFrame calls to advance,
 * wrapping at the end or, once repeat passes are done, holding the last entry as ended.
 */
public final class Channel {
    public byte[] sequence;
    public int frame;
    public boolean ended;
    public int repeat;
    private int position;
    private int ticks;
    private int ticksPerFrame = 1;
    /**
     * Passes completed, counted only while repeat is positive.
     */
    private int plays;

    // Starts the sequence over; null or empty is no sequence, and counts as ended
    public final void resetSequence(byte[] newSequence) {
        this.sequence = newSequence;
        this.position = 0;
        this.ticks = 0;
        this.plays = 0;
        this.ended = newSequence == null || newSequence.length == 0;
        if (!this.ended) {
            this.frame = newSequence[0];
        }
    }

    public final void setSequence(byte[] newSequence, int newTicksPerFrame) {
        this.ticksPerFrame = newTicksPerFrame;
        this.resetSequence(newSequence);
    }

    // 0 loops for ever, n plays the sequence n times and then ends it
    public final void setRepeat(int count) {
        this.repeat = count;
        this.plays = 0;
    }

    public final void copyFrom(Channel other) {
        if (this.sequence == null || this.sequence.length == 0) {
            return;
        }
        // Modulo keeps the index inside this sequence when the other is longer: position 5 into a
        // length-3 sequence gives 2.
        this.position = other.position % this.sequence.length;
        this.ticks = other.ticks;
        this.frame = this.sequence[this.position];
    }

    public final void advance() {
        if (this.ended || ++this.ticks < this.ticksPerFrame) {
            return;
        }
        this.ticks = 0;
        if (++this.position >= this.sequence.length) {
            // With repeat 2 and length 3, the second wrap makes plays 2, so position stays at 2
            // and frame keeps the last entry.
            if (this.repeat > 0 && ++this.plays >= this.repeat) {
                this.position = this.sequence.length - 1;
                this.ended = true;
                return;
            }
            this.position = 0;
        }
        this.frame = this.sequence[this.position];
    }
}
