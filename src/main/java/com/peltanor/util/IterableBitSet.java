/*
 * BitSet with an optional fixed length, iterable as booleans over every position below length()
 * and as the indexes of its clear bits. Both iterators read the live set, so bits changed during
 * iteration are seen. A fixedLength of 0 falls back to BitSet's own length, the highest set bit
 * plus one.
 */
package com.peltanor.util;

import java.util.BitSet;
import java.util.Iterator;

public class IterableBitSet extends BitSet implements Iterable<Boolean> {
    private int fixedLength;

    public IterableBitSet(int length) {
        fixedLength = length;
    }

	@Override
	public int length() {
		if (fixedLength == 0) {
			return super.length();
		}

		return fixedLength;
	}
	
	@Override
	public Iterator<Boolean> iterator() {
		return new BooleanBitIterator();
	}

	public Iterator<Integer> iterateClearBits() {
	    return new BitIterator(false);
    }
	
	/**
	 * With fixed length 4 and only bit 1 set, iteration yields false, true, false, false.
	 */
	private class BooleanBitIterator implements Iterator<Boolean> {
		private int index;

		@Override
		public boolean hasNext() {
			// Runs to length(), so a fixed length also gives its trailing clear bits.
			return index < length();
		}

		@Override
		public Boolean next() {
			Boolean nextValue = get(index);
			index++;
			return nextValue;
		}
		
		public Boolean nextValue() {
			return next();
		}

		@Override
		public void remove() {
			// Clears the bit last returned by next(); before any next() call, index is 0 and
			// clear(-1) throws IndexOutOfBoundsException.
			clear(index - 1);
		}
	}

    private class BitIterator implements Iterator<Integer> {
        private final boolean setBits;
        private int position = 0;
        private Boolean cachedHasNext = null;


        private BitIterator(boolean setBits) {
            this.setBits = setBits;
            if (!setBits) {
                // For clear bits, the start skips a run of set bits at 0: with bits {0,1,3} it
                // starts at 2, and when bit 0 is clear it starts at 0.
                position = get(0) ? nextClearBit(0) : 0;
            }
        }

        @Override
        public boolean hasNext() {
            if (cachedHasNext != null) {
                return cachedHasNext;
            }
            // A position at or past length() ends iteration; with bits {0,1,3} and length 5, the
            // clear indexes returned are 2 and 4, then position 5 stops.
            cachedHasNext = position < length();
            return cachedHasNext;
        }

        @Override
        public Integer next() {
            return nextIndex();
        }

        /**
         * Call hasNext before each next: the cached flag is unboxed here, and position advances
         * only when it is true. The cache is then reset so the next hasNext rechecks.
         */
        public Integer nextIndex() {
            int theNext = setBits ? nextSetBit(position) : nextClearBit(position);
            if (cachedHasNext) {
                cachedHasNext = null;
                position = setBits ? nextSetBit(position+1) : nextClearBit(position+1);
            }
            return theNext;
        }

        @Override
        public void remove() {
            cachedHasNext = null;
            // Clears the bit at position, which after next() is the index to be returned next, not
            // the one just returned.
            clear(position);
        }
    }
}
