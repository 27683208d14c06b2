/*
 * Keeps one FIFO deque of commands per key contract and lets at most one command per key be out at
 * a time. poll scans the deques in the order their keys first appeared, skipping keys marked
 * executing. requeue pushes a command back in front and clears the mark; complete clears it and
 * drops the deque after a finished COMPLETE command leaves it empty. With depth above zero the key
 * is an ancestor contract, so sibling contracts share one deque and run one after another.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.Contract;

public class SerialCommandQueue<PI>
        implements CommandQueue<PI> {
    protected Set<Contract> currentlyExecuting;
    protected LinkedHashMap<Contract, Deque<Command>> qMap;
    /**
     * Number of super-contract levels climbed to find the key; 0 keys each command by its own
     * contract.
     */
    protected int depth;

    public SerialCommandQueue() {
        this.currentlyExecuting = new HashSet();

        this.qMap = new LinkedHashMap();

        this.depth = 0;
    }

    public void setDepth(int i) {
        this.depth = i;
    }

    /**
     * Example: if A is executing, B's deque is empty and C holds one command, C's head is returned
     * and C is marked executing. Null means nothing is runnable.
     */
    public synchronized Command<PI> poll() {
        for (Map.Entry<Contract, Deque<Command>> e : this.qMap.entrySet()) {
            if (this.currentlyExecuting.contains(e.getKey())) {
                continue;
            }
            if (e.getValue().isEmpty()) {
                continue;
            }

            this.currentlyExecuting.add(e.getKey());

            return e.getValue().remove();
        }

        return null;
    }

    public synchronized void queue(Command<PI> cmd) {
        Deque<Command> q = getDeque(cmd);
        q.add(cmd);
    }

    public synchronized void requeue(Command<PI> cmd) {
        Deque<Command> q = getDeque(cmd);
        q.addFirst(cmd);

        Contract c = getContract(cmd);
        this.currentlyExecuting.remove(c);
    }

    public synchronized void complete(Command<PI> cmd) {
        Contract c = getContract(cmd);
        this.currentlyExecuting.remove(c);

        // Otherwise the contract's deque stays in the map, even when empty.
        if ((Command.Type.COMPLETE.equals(cmd.getType())) &&
                (getDeque(cmd).isEmpty())) {
            removeCommand(cmd);
        }
    }

    protected void removeCommand(Command<PI> cmd) {
        this.qMap.remove(getContract(cmd));
    }

    protected Deque<Command> getDeque(Command<PI> cmd) {
        Deque<Command> q = this.qMap.get(getContract(cmd));

        if (null == q) {
            q = newDeque();
            this.qMap.put(getContract(cmd), q);
        }

        return q;
    }

    protected Deque<Command> newDeque() {
        return new LinkedList<Command>();
    }

    // Walks up 'depth' levels of super contracts to find the contract that keys the queue
    protected Contract getContract(Command<PI> cmd) {
        // Example: with depth 2, a child contract maps to its grandparent. If a level has no super
        // contract, the exception reports the level reached.
        Contract thisContract = cmd.getContract();

        for (int i = 0; i < this.depth; i++) {
            if (null == thisContract.getSuperContract()) {
                throw new RuntimeException("Queue Contract Depth set to " + this.depth + ". However" +
                        " there were not enough ancestor Contracts to " +
                        "satisfy that requirement. Failed at depth " + i + ".");
            }

            thisContract = thisContract.getSuperContract();
        }

        return thisContract;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("SerialQueue: ").append(this.currentlyExecuting).append("\n");
        for (Map.Entry<Contract, Deque<Command>> e : this.qMap.entrySet()) {
            sb.append(e.getKey()).append(" Count: ").append(e.getValue().size()).append("\n");
        }

        return sb.toString();
    }
}
