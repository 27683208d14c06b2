/*
 * Drives parsing of one table through a fixed order of steps on each process call: handler flush,
 * table start, character scan, end-of-buffer finish, and, at end of stream, table end. Any step
 * reporting a full payload returns OUTPUT_COMPLETE at once, and the completion flags let the next
 * call resume there rather than repeat finished steps.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingResult;

/**
 * This class should contain the very basic parsing logic.
 */
public abstract class TableParsingLogic<PO>
	extends TableParsingBase
{

	protected boolean tableStarted = false;

	protected boolean scanCompleted = false;

	protected boolean finishCompleted = false;

	protected boolean tableEnded = false;

	protected abstract boolean isSeparatorChar(char c);

	public void clear() {
		super.clear();
		tableStarted = false;
		scanCompleted = false;
		finishCompleted = false;
		tableEnded = false;
	}

	public void tearDown() {
		super.tearDown();
		scanCompleted = false;
		finishCompleted = false;
	}

	public final ProcessingResult process(CharBuffer cb, Bucket<PO> bo, boolean endOfStream)
		throws Exception
	{
		// Setup happens only for a new buffer, so a call resuming after a full payload keeps its
		// position.
		if (!isCurrentBuffer()) {
			setup(cb, endOfStream);
		}

		if (tryFlush(bo)) {
			return ProcessingResult.OUTPUT_COMPLETE;
		}

		if (tryStartTable(bo)) {
			return ProcessingResult.OUTPUT_COMPLETE;
		}

		if (tryScan(bo)) {
			return ProcessingResult.OUTPUT_COMPLETE;
		}

		if (tryFinish(bo)) {
			return ProcessingResult.OUTPUT_COMPLETE;
		}

		// we don't need end table until the end of input
		if (!endOfStream) {
			// Between buffers the scan and finish flags are reset so the next buffer is scanned,
			// while tableStarted stays set and startTable runs once per table.
			tearDown();
		} else {
			if (tryEndTable(bo)) {
				return ProcessingResult.OUTPUT_COMPLETE;
			}
		}

		if (endOfStream) {
			return ProcessingResult.BOTH_COMPLETE;
		}
		return ProcessingResult.INPUT_COMPLETE;
	}

	//
	//  try*() methods run each step once; they return true while the payload is full.
	//

	public final boolean tryFlush(Bucket<PO> bo) {
		return getHandler().flush(bo);
	}

	public final boolean tryStartTable(Bucket<PO> bo) throws Exception {
		if (!tableStarted) {
			tableStarted = true;
			return getHandler().startTable(bo);
		}
		return false;
	}

	public final boolean tryScan(Bucket<PO> bo) throws Exception {
		if (!scanCompleted) {
			if (scan(bo)) return true;
			scanCompleted = true;
		}
		return false;
	}

	public final boolean tryFinish(Bucket<PO> bo) throws Exception {
		if (!finishCompleted) {
			if (finish(bo)) return true;
			finishCompleted = true;
		}
		return false;
	}

	public final boolean tryEndTable(Bucket<PO> bo) throws Exception {
		if (!tableEnded) {
			if (getHandler().endTable(bo)) return true;
			tableEnded = true;
		}
		return false;
	}

	//
	//  scan() does the main work
	//

	public final boolean scan(Bucket<PO> bo)
		throws Exception
	{
		boolean isPayloadFull = false;

		while (hasRemaining()) {
			isPayloadFull = handleChar(currentChar(), bo);
			setCrFlag();
			// Position advances even when the payload fills, so that character is not handled
			// again on resume.
			nextPosition();
			if (isPayloadFull) {
				break;
			}
		}
		return isPayloadFull;
	}

	protected final boolean finish(Bucket<PO> bo)
		throws Exception
	{
		// Captured text closes the final line at end of stream; otherwise it is stored as a
		// remainder to be joined with the next buffer.
		if (hasCaptured()) {
			if (isEndOfStream()) {
				return markLine(bo);
			} else {
				storeRemainder();
				return false;
			}
		} else if (isEndOfStream()) {
			// A stored remainder with nothing new captured still forms the final line at end of
			// stream.
			if (isRemainder()) {
				return markLine(bo);
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 *
	 * @return boolean representing likelihood of completeness
	 */
	public final boolean handleChar(char currentChar, Bucket<PO> bo)
		throws Exception
	{
		boolean isPayloadFull = false;
		if (CR_CHAR == currentChar) {
			isPayloadFull = markLine(bo);
		} else if (LF_CHAR == currentChar) {
			// An LF following CR only moves the chunk start, since the CR already ended the line;
			// e.g. "a\r\nb" marks one line end.
			if (!isCrFlag()) {
				isPayloadFull = markLine(bo);
			} else {
				setChunkStart();
			}
		} else if (isSeparatorChar(currentChar)) {
			isPayloadFull = markCell(bo);
		}
		return isPayloadFull;
	}

}
