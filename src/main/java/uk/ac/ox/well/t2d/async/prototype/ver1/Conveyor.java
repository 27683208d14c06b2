/*
 * Delivers one object to a service when run: the status set beforehand decides whether the object
 * is consumed or the service is told to complete or cancel. Status and object start as null and
 * are set through setters before the conveyor is given to an executor.
 */
package uk.ac.ox.well.t2d.async.prototype.ver1;

public class Conveyor<O> implements Runnable{
        
    Service<O> service;
    TaskStatus status;
    O object;

    public Conveyor(Service<O> service) {
        this.service = service;
        status = null;
        object = null;
    }

    
    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    
    
    public O getObject() {
        return object;
    }

    public void setObject(O object) {
        this.object = object;
    }

    public Service<O> getService() {
        return service;
    }

    public void setService(Service<O> service) {
        this.service = service;
    }

    

    @Override
    public void run() {
        // A null status reaches signalCancel and cancels the service, the same as CANCEL.
        if(TaskStatus.ONGOING.equals(status)) {
            convey(object);
        }
        else if(TaskStatus.COMPLETE.equals(status)) {
            signalComplete();
        }
        else {
            signalCancel();
        }
    }

    public void convey(O object) {
        service.consume(object);
    }
        
    public void signalComplete() {
        service.complete();
    }

    public void signalCancel(){
        service.cancel();
    }
}
