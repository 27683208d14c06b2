/*
 * Outcome of a processing step: input finished, output finished, both, neither, or failure.
 * BOTH_COMPLETE makes both isInputComplete and isOutputComplete true.
 */
package uk.ac.ox.well.t2d.async;

public enum ProcessingResult {
    INPUT_COMPLETE,
    OUTPUT_COMPLETE,
    BOTH_COMPLETE,
    NEITHER_COMPLETE,
    FAILURE;

    public boolean isInputComplete() {
        return equals(INPUT_COMPLETE) || equals(BOTH_COMPLETE);
    }

    public boolean isOutputComplete() {
        return equals(OUTPUT_COMPLETE) || equals(BOTH_COMPLETE);
    }

    public boolean isFailure() {
        return equals(FAILURE);
    }

}
