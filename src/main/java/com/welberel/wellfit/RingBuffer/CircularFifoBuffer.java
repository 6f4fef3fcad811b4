package com.welberel.wellfit.RingBuffer;

/** Fixed-size FIFO; toArray gives the held elements oldest first, and a full buffer drops its oldest on add. */
public class CircularFifoBuffer extends org.apache.commons.collections.buffer.CircularFifoBuffer {
	public CircularFifoBuffer(int size) {
		super(size);
	}
}
