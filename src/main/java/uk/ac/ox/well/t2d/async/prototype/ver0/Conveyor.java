/*
 * Carries a command, a metadata map and a payload for a processor, and when run as a Runnable it
 * dispatches on the command to one of three signal hooks. All three fields start as null and are
 * filled through setters before run. The hooks have empty bodies in this class, so any effect of
 * running comes from a subclass that overrides them.
 */
package uk.ac.ox.well.t2d.async.prototype.ver0;

import java.util.Map;

import uk.ac.ox.well.t2d.async.Processor;

public class Conveyor<P> implements Runnable{

    public enum Command {
        CONSUME, COMPLETE, CANCEL
    }

    Processor<P> service;
    Command command;
    Map<String, Object> meta;
    P payload;

    public Conveyor(Processor<P> service) {
        this.service = service;
        this.command = null;
        this.meta = null;
        this.payload = null;
    }

    
    public Processor<P> getService() {
        return service;
    }

    public void setService(Processor<P> service) {
        this.service = service;
    }
    
    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }
    
    public Map<String,Object> getMetadata() {
        return meta;
    }
    
    public void setMetadata(Map<String,Object> meta) {
        this.meta = meta;
    }
    
    
    
    public P getPayload() {
        return payload;
    }

    public void setPayload(P payload) {
        this.payload = payload;
    }

    @Override
    public void run() {
        // The constant is compared first so a null command does not throw. A null command falls
        // through to signalCancel, the same as CANCEL.
        if(Command.CONSUME.equals(command)) {
            signalConsume();
        }
        else if(Command.COMPLETE.equals(command)) {
            signalComplete();
        }
        else {
            signalCancel();
        }
    }

    public void signalConsume() {
    }

    public void signalComplete() {
    }

    public void signalCancel(){
    }
}
