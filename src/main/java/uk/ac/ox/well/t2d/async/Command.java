/*
 * Message passed between stages, made of a type (consume, complete or cancel), the contract it
 * belongs to and the bucket carrying the payload.
 */
package uk.ac.ox.well.t2d.async;

public class Command<P> {
    public enum Type { CONSUME, COMPLETE, CANCEL }
    private Type type;
    private Contract contract;
    private Bucket<P> bucket;

    /**
     * Every field starts null, so isEndOfInput is false and the getters return null until the
     * setters are called.
     */
    public Command() {
        type = null;
        contract = null;
        bucket = null;
    }

    public Command(
            Type cc, Contract c, Bucket<P> b) {
        type = cc;
        contract = c;
        bucket = b;
    }

    public boolean isEndOfInput() {
        // Calling equals on the constant keeps this from failing when type is still null.
        return Type.COMPLETE.equals(type);
    }


    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public Bucket<P> getBucket() {
        return bucket;
    }

    public void setBucket(Bucket<P> bucket) {
        this.bucket = bucket;
    }
}
