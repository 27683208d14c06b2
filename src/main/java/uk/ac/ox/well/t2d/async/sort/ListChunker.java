/*
 * Splits each incoming list into sublists of at most maxChunkSize elements. Each chunk is
 * forwarded in its own bucket under the same contract. Only the last chunk carries the endOfInput
 * flag.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.Collections;
import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class ListChunker
	extends
		BasicProcessor
	{
	int maxChunkSize;

	public ListChunker()
		{
		maxChunkSize = 10000;
		}

	public ListChunker setMaxChunkSize(final int cs)
		{
		maxChunkSize = cs;

		return this;
		}

	@Override
	public void consume(Contract c, Bucket b, boolean endOfInput) {
		final List l = (List) b.getPayload();

		if (l.isEmpty())
			{
			// An empty list is still forwarded, so the endOfInput flag reaches downstream
			// processors.
			this.getProcessor().consume(c, this.newEmptyBucket(), endOfInput);
			}
		else
			{
			for (int start = 0; start < l.size(); start += maxChunkSize)
				{
				// With 25000 elements and size 10000, the chunks are [0,10000), [10000,20000) and
				// [20000,25000), and only the third is final.
				int endEx = start + maxChunkSize;
				boolean finalChunk = false;
				if (endEx >= l.size())
					{
					endEx = l.size();
					finalChunk = true;
					}

				final Bucket bnew = newBucket(l, start, endEx);
				this.getProcessor().consume(c, bnew, finalChunk && endOfInput);
				}
			}
		b.recycle();
		}
	
	public Bucket newBucket(
		final List parent,
		final int start,
		final int end
		)
		{
		final List child = subList(parent, start, end);
		final Bucket b = new BucketBase();

		b.setPayload(child);

		return b;
		}

	public Bucket newEmptyBucket()
		{
		// Shared immutable empty list.
		final List child = Collections.EMPTY_LIST;
		final Bucket b = new BucketBase();

		b.setPayload(child);

		return b;
		}

	public List subList(
		final List parent,
		final int start,
		final int end
		)
		{
		// A view backed by parent, so changes to parent show in the chunk.
		return parent.subList(start, end);
		}
	}
